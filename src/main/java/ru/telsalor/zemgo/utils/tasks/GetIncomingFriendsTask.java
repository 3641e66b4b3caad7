/*
 * Loads one page of incoming friend requests in the background, passing the page and page size
 * straight to the service provider, and returns the parsed bean or null.
 */
package ru.telsalor.zemgo.utils.tasks;

import android.content.Context;

import com.google.gson.JsonSyntaxException;

import ru.telsalor.zemgo.utils.Utils;
import ru.telsalor.zemgo.utils.gson_objects.RequestFriendBean;

public class GetIncomingFriendsTask extends ProgressTask<RequestFriendBean> {

    private int page;
    private int perPage;

    public GetIncomingFriendsTask(Context context, int page, int perPage) {
        super(context, true);
        this.page = page;
        this.perPage = perPage;
    }

    @Override
    protected RequestFriendBean doInBackground(Object... params) {
        RequestFriendBean result = null;
        try {
            result = serviceProvider.getIncomingFriend(page, perPage);
        } catch (JsonSyntaxException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            // Failures other than a parse error are shown to the user as a toast built from the
            // exception text, and are also logged.
            Utils.toastText(context, ex.toString());
            ex.printStackTrace();
        }
        return result;
    }
}
