/*
 * Background task that asks the server to add a friend by the given user's userId and yields the
 * server's result flag.
 */
package ru.telsalor.zemgo.utils.tasks;

import android.content.Context;

import com.google.gson.JsonSyntaxException;

import ru.telsalor.zemgo.utils.gson_objects.BaseBean;
import ru.telsalor.zemgo.utils.gson_objects.User;

public class AddUserInFriendTask extends ProgressTask<Boolean> {

    private User user;

    public AddUserInFriendTask(Context context, User user) {
        super(context, true);
        this.user = user;
    }

    @Override
    protected Boolean doInBackground(Object... params) {
        // Stays null when the reply is missing or any exception occurs, so callers can get true,
        // false or null.
        Boolean result = null;
        try {

            BaseBean bean = serviceProvider.addUserInFriend(user.userId);
            if (bean != null){
                result = bean.response.result;
            }
        } catch (JsonSyntaxException e) {
        } catch (Exception e) {}

        return result;
    }
}
