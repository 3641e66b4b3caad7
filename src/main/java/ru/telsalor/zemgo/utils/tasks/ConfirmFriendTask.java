/*
 * Background task that confirms a friend request for userId and returns the server's result flag.
 */
package ru.telsalor.zemgo.utils.tasks;

import android.content.Context;

import com.google.gson.JsonSyntaxException;

public class ConfirmFriendTask extends ProgressTask<Boolean> {

    private String userId;

    public ConfirmFriendTask(Context context, boolean showProgress, String userId) {
        super(context, showProgress);
        this.userId = userId;
    }

    @Override
    protected Boolean doInBackground(Object... params) {
        try {
            // A null reply or response throws NullPointerException here, which the Exception catch
            // turns into false.
            return serviceProvider.getConfirmFriend(userId).response.result;
        } catch (JsonSyntaxException e) {
        } catch (Exception e) {}
        return false;
    }
}
