/*
 * Sends a wink to the given user on behalf of the signed-in user and reports the outcome as a
 * Boolean.
 */
package ru.telsalor.zemgo.utils.tasks;

import android.content.Context;

import com.google.gson.JsonSyntaxException;

import ru.telsalor.zemgo.utils.Utils;
import ru.telsalor.zemgo.utils.gson_objects.User;

public class WinkTask extends ProgressTask<Boolean> {
    private User user;
    
    public WinkTask(Context context, User user){
        super(context, true);
        this.user = user;
    }

    @Override
    protected Boolean doInBackground(Object... args) {
        // A JSON parse error is only logged and still yields true; any other exception is toasted
        // and yields false.
        try {
            serviceProvider.sendWinkSmile(Utils.getUser().authHash, user.userId);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        } catch (Exception e) {
            Utils.toastText(context, e.toString());
            e.printStackTrace();
            return false;
        }
        return true;
    }
}
