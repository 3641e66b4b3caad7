/*
 * Loads one page of incoming friend requests through the same getIncomingFriend call that
 * GetIncomingFriendsTask uses. Failures are only logged, never shown as a toast, and yield a null
 * result.
 */
package ru.telsalor.zemgo.utils.tasks;

import android.content.Context;

import com.google.gson.JsonSyntaxException;

import ru.telsalor.zemgo.utils.gson_objects.RequestFriendBean;

public class GetUserRequestFriendTask extends ProgressTask<RequestFriendBean> {
    private int page;
    private int perPage;

    public GetUserRequestFriendTask(Context context, int page, int perPage) {
        super(context, true);
        this.page = page;
        this.perPage = perPage;
    }

    @Override
    protected RequestFriendBean doInBackground(Object... params) {
        RequestFriendBean bean = null;
        try {
            // Both paging values come from the constructor and are sent unchanged.
            bean = serviceProvider.getIncomingFriend(page, perPage);
        } catch (JsonSyntaxException jsEx) {
            jsEx.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return bean;
    }
}
