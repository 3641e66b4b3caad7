/*
 * Requests a password restore for the given email in the background and returns the service's
 * BaseBean, or null when any exception occurs.
 */
package ru.telsalor.zemgo.utils.tasks;

import android.content.Context;

import com.google.gson.JsonSyntaxException;

import ru.telsalor.zemgo.utils.gson_objects.BaseBean;

public class RestorePassTask extends ProgressTask<BaseBean> {

    private Context context;

    private String email;

    public RestorePassTask(Context cntxt, String email) {
        super(cntxt, true);
        context = cntxt;
        this.email = email;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected BaseBean doInBackground(Object... params) {
        BaseBean bean = null;
        try {
            bean = serviceProvider.restorePass(email);
        } catch (JsonSyntaxException jSex) {
            //ok
        } catch (Exception ex) {
            //ok
        }
        return bean;
    }
}
