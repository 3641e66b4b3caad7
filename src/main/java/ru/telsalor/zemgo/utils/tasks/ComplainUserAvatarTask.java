/*
 * Background task that reports a user's avatar to the server by incrementId and returns whether
 * the complaint was accepted.
 */
package ru.telsalor.zemgo.utils.tasks;

import android.content.Context;

import com.google.gson.JsonSyntaxException;

import ru.telsalor.zemgo.utils.gson_objects.BaseBean;

public class ComplainUserAvatarTask extends ProgressTask<Boolean> {

    private int incrementId;

    public ComplainUserAvatarTask(Context context, boolean showProgress, int incrementId) {
        super(context, showProgress);
        this.incrementId = incrementId;
    }

    @Override
    protected Boolean doInBackground(Object... params) {
        try {
            BaseBean complainUser = serviceProvider.complainUserAvatar(incrementId);
            if (complainUser != null) {
                return complainUser.response.result;
            }
        } catch (JsonSyntaxException e) {
            return false;
        } catch (Exception e) {
            return false;
        }

        // Reached only when the reply is null; exceptions return false earlier.
        return false;
    }
}
