/*
 * Saves profile edits in two server calls, general info first and then personal info. The result
 * is true when both succeed and false when the second reports failure. It is null when the first
 * fails, when a response is null or when anything throws.
 */
package ru.telsalor.zemgo.utils.tasks;

import android.content.Context;

import com.google.gson.JsonSyntaxException;

import ru.telsalor.zemgo.utils.Utils;
import ru.telsalor.zemgo.utils.gson_objects.BaseBean;
import ru.telsalor.zemgo.utils.gson_objects.User;

public class SaveUserInfoTask extends ProgressTask<Boolean> {

    private User settings;

    public SaveUserInfoTask(Context context, User settings) {
        super(context, true);
        this.settings = settings;
    }

    @Override
    protected Boolean doInBackground(Object... params) {
        BaseBean bean;
        try {
            bean = serviceProvider.saveGeneralInfo(settings.info.interest.lookingFor, settings.info.interest.drinking,
                    settings.info.interest.smoking, settings.info.interest.searchFor, settings.info.height,
                    settings.info.about);
            if (bean != null && bean.response.result) {
                // The cached user gets the new info as soon as the first save succeeds, so it
                // stays updated even if the personal-info save fails later.
                Utils.getUser().setUserInfo(settings.getUserInfo());
                bean = serviceProvider.savePersonalInfo(settings.firstName, settings.lastName, settings.gender, settings.city, settings.country, settings.getUserInfo().bdate);
                if (bean != null && bean.response.result) {
                    // Only the birth date is copied back to the local user here.
                    Utils.getUser().getUserInfo().bdate = settings.getUserInfo().bdate;
                } else if (bean == null) {
                    return null;
                }

                return bean.response.result;
            }
        } catch (JsonSyntaxException jSex) {
            //ok
        } catch (Exception ex) {
            //ok
        }
        return null;
    }
}
