/*
 * Sends a titled message from the current user, identified by the auth hash in Utils, to the given
 * user id. Reports true only when a response arrives and its result flag is positive.
 */
package ru.telsalor.zemgo.utils.tasks;

import android.content.Context;

import com.google.gson.JsonSyntaxException;

import ru.telsalor.zemgo.utils.Utils;
import ru.telsalor.zemgo.utils.gson_objects.BaseBean;

public class SendMessageTask extends ProgressTask<Boolean> {

    String text, userId, title;

    public SendMessageTask(Context context, String text, String userId, String title) {
        super(context, true);
        this.text = text;
        this.userId = userId;
        this.title = title;
    }

    @Override
    protected Boolean doInBackground(Object... params) {
        BaseBean result = null;
        try {
            result = serviceProvider.sendMessage(Utils.getUser().authHash, text, userId, title);
        } catch (JsonSyntaxException ex) {
            // A parse error leaves the result null, which the final check turns into false without
            // a toast.
            ex.printStackTrace();
        } catch (Exception ex) {
            Utils.toastText(context, ex.toString());
            ex.printStackTrace();
            return false;
        }
        return result != null && result.response.result;
    }
}
