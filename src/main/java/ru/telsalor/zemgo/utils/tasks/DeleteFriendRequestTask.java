/*
 * Background task that refuses the friend request with requestId and reduces the reply to a
 * boolean.
 */
package ru.telsalor.zemgo.utils.tasks;

import android.content.Context;

import com.google.gson.JsonSyntaxException;

import ru.telsalor.zemgo.utils.Utils;
import ru.telsalor.zemgo.utils.gson_objects.BaseBean;

public class DeleteFriendRequestTask extends ProgressTask<Boolean> {

    String requestId;

    public DeleteFriendRequestTask(Context context, String requestId) {
        super(context, true);
        this.requestId = requestId;
    }

    @Override
    protected Boolean doInBackground(Object... params) {
        BaseBean result = null;
        try {
            // The server call is refuseFriendRequest; nothing is deleted locally.
            result = serviceProvider.refuseFriendRequest(requestId);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        } catch (Exception e) {
            Utils.toastText(context, e.toString());
            e.printStackTrace();
        }

        // A failed call leaves result null, and that maps to false rather than to an exception.
        if (result == null) {
            return false;
        }
        return result.response.result;
    }
}
