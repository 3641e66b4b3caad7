/*
 * Fetches general info for a user id in the background and returns the bean, or null if the call
 * throws.
 */
package ru.telsalor.zemgo.utils.tasks;

import android.content.Context;

import com.google.gson.JsonSyntaxException;

import ru.telsalor.zemgo.utils.Utils;
import ru.telsalor.zemgo.utils.gson_objects.GeneralUserInfoBean;

public class GetUserInfoTask extends ProgressTask<GeneralUserInfoBean> {

    private String userId;

    public GetUserInfoTask(Context context, String userID) {
        super(context, true);
        userId = userID;
    }

    @Override
    protected GeneralUserInfoBean doInBackground(Object... params) {
        GeneralUserInfoBean bean = null;
        try {
            bean = serviceProvider.getUserGeneralInfo(userId);
            // With a null id, the returned data is also stored on the user held by Utils. This
            // happens on the background thread, before the result is delivered.
            if (userId == null && bean != null) {
                Utils.getUser().setUserInfo(bean.response.data);
            }
        } catch (JsonSyntaxException jSex) {
            //ok
        } catch (Exception ex) {
            //ok
        }
        return bean;
    }
}
