/*
 * Background task that deletes the dialog with userId for the current user and returns the raw
 * server bean, or null on failure.
 */
package ru.telsalor.zemgo.utils.tasks;

import android.content.Context;

import com.google.gson.JsonSyntaxException;

import ru.telsalor.zemgo.utils.Utils;
import ru.telsalor.zemgo.utils.gson_objects.BaseBean;

public class DeleteDialogTask extends ProgressTask<BaseBean> {

    private String userId;

    public DeleteDialogTask(Context context, String userId) {
        super(context, true);
        this.userId = userId;
    }

    @Override
    protected BaseBean doInBackground(Object... params) {
        BaseBean result = null;
        try {
            // The call is authorised with the global user's authHash, so Utils.getUser() must
            // already hold a signed-in user.
            result = serviceProvider.deleteDialog(Utils.getUser().authHash, userId);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        } catch (Exception e) {
            // Only non-JSON failures reach the toast; parse errors are just logged.
            Utils.toastText(context, e.toString());
            e.printStackTrace();
        }

        return result;
    }
}
