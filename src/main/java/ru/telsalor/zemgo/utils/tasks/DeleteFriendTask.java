/*
 * Background task that removes the friend userId on the server and reduces the reply to a boolean.
 */
package ru.telsalor.zemgo.utils.tasks;

import android.content.Context;

import com.google.gson.JsonSyntaxException;

import ru.telsalor.zemgo.utils.gson_objects.BaseBean;

public class DeleteFriendTask extends ProgressTask<Boolean> {

    private String userId;

    public DeleteFriendTask(Context context, String userId) {
        super(context, true);
        this.userId = userId;
    }

    @Override
    protected Boolean doInBackground(Object... params) {
        BaseBean result = null;
        try {
            result = serviceProvider.deleteFriend(userId);
        } catch (JsonSyntaxException e) {
        } catch (Exception e) {}

        // Exceptions are swallowed above, so a failed call shows up only as null here and becomes
        // false.
        if (result == null) {
            return false;
        }
        return result.response.result;
    }
}
