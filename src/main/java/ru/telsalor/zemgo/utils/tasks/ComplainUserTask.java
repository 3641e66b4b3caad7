/*
 * Background task that files a complaint of the given ComplainUserType against the user with
 * incrementId and returns the server's result flag.
 */
package ru.telsalor.zemgo.utils.tasks;

import android.content.Context;

import com.google.gson.JsonSyntaxException;

import ru.telsalor.zemgo.models.ComplainUserType;
import ru.telsalor.zemgo.utils.gson_objects.BaseBean;

public class ComplainUserTask extends ProgressTask<Boolean> {

    private ComplainUserType type;

    private int incrementId;

    public ComplainUserTask(Context context, boolean showProgress, ComplainUserType type, int incrementId) {
        super(context, showProgress);
        this.type = type;
        this.incrementId = incrementId;
    }

    @Override
    protected Boolean doInBackground(Object... params) {
        try {
            // The type and the id go to the server together in one call; there is no separate
            // check of type here.
            BaseBean complainUser = serviceProvider.complainUser(type, incrementId);
            if (complainUser != null) {
                return complainUser.response.result;
            }
        } catch (JsonSyntaxException e) {
            return false;
        } catch (Exception e) {
            return false;
        }

        // Only a null reply reaches this line; exceptions return false above.
        return false;
    }
}
