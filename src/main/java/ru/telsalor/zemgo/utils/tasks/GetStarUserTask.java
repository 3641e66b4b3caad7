/*
 * Calls the reset endpoint with the current user's auth hash, read from Utils when the task runs,
 * and returns the ResetBean, or null on failure.
 */
package ru.telsalor.zemgo.utils.tasks;

import android.content.Context;

import com.google.gson.JsonSyntaxException;

import ru.telsalor.zemgo.utils.Utils;
import ru.telsalor.zemgo.utils.gson_objects.ResetBean;

public class GetStarUserTask extends ProgressTask<ResetBean> {

    public GetStarUserTask(Context context) {
        super(context, true);
    }

    @Override
    protected ResetBean doInBackground(Object... params) {
        ResetBean userResult = null;
        try {
            userResult = serviceProvider.checkItOutReset(Utils.getUser().authHash);
        } catch (JsonSyntaxException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            // Only failures other than a parse error produce a toast; a parse error is logged and
            // the task returns null.
            Utils.toastText(context, ex.toString());
            ex.printStackTrace();
        }
        return userResult;
    }
}
