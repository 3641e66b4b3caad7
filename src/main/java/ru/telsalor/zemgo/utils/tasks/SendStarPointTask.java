/*
 * Sends a grade of the given TypeGrade for another user, signed with the current user's auth hash,
 * and returns the ResetBean the service gives back.
 */
package ru.telsalor.zemgo.utils.tasks;

import android.content.Context;

import com.google.gson.JsonSyntaxException;

import ru.telsalor.zemgo.models.TypeGrade;
import ru.telsalor.zemgo.utils.Utils;
import ru.telsalor.zemgo.utils.gson_objects.ResetBean;

public class SendStarPointTask extends ProgressTask<ResetBean> {
    private TypeGrade point;
    private String userId;
    
    public SendStarPointTask(Context context, TypeGrade point, String userid){
        super(context, true);
        this.point = point;
        this.userId = userid;
    }

    @Override
    protected ResetBean doInBackground(Object... args) {
        ResetBean userResult = null;
        // No exception leaves this method: a JSON parse error is only logged, any other one is
        // also toasted, and null is returned for both.
        try {
            userResult = serviceProvider.checkItOutGrade(Utils.getUser().authHash, point, userId);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        } catch (Exception e) {
            Utils.toastText(context, e.toString());
            e.printStackTrace();
        }
        return userResult;
    }
}
