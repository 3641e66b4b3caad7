/*
 * Requests the last message for the id taken from the constructor's incrementId argument and
 * returns the bean directly. The caller chooses whether progress is shown. Every exception is
 * swallowed, so null is the only failure signal.
 */
package ru.telsalor.zemgo.utils.tasks;

import android.content.Context;

import com.google.gson.JsonSyntaxException;

import ru.telsalor.zemgo.utils.gson_objects.LastMessageBean;

public class GetLastMessageTask extends ProgressTask<LastMessageBean> {

    private String fromId;

    public GetLastMessageTask(Context context, boolean showProgress, String incrementId) {
        super(context, showProgress);
        fromId = incrementId;
    }

    @Override
    protected LastMessageBean doInBackground(Object... params) {
        try {
            return serviceProvider.getLastMessage(fromId);
        } catch (JsonSyntaxException jSex) {
            //ok
        } catch (Exception ex) {
            //ok
        }
        return null;
    }
}
