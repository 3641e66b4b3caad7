/*
 * Loads one page of the dialog between the current user, identified by the auth hash from Utils,
 * and the user with the given id. Returns the bean, or null when anything throws.
 */
package ru.telsalor.zemgo.utils.tasks;

import android.content.Context;

import com.google.gson.JsonSyntaxException;

import ru.telsalor.zemgo.utils.Utils;
import ru.telsalor.zemgo.utils.gson_objects.MessageBean;

public class GetUserMessagesTask extends ProgressTask<MessageBean> {

    private String userId;
    private int page;
    private int perPage;

    public GetUserMessagesTask(Context context, String userID, int page, int perPage) {
        super(context, true);
        userId = userID;
        this.page = page;
        this.perPage = perPage;
    }

    @Override
    protected MessageBean doInBackground(Object... params) {
        MessageBean bean = null;
        try {
            // Nothing is logged or toasted here, so a null result is the only sign of failure.
            bean = serviceProvider.getDialogWith(Utils.getUser().authHash, userId, page, perPage);
        } catch (JsonSyntaxException jSex) {
            //ok
        } catch (Exception ex) {
            //ok
        }
        return bean;
    }
}
