/*
 * Fetches the push count from the service provider in the background. Any exception, including a
 * JSON parse failure, is swallowed and the task returns null, so callers must treat null as
 * failure.
 */
package ru.telsalor.zemgo.utils.tasks;

import android.content.Context;

import com.google.gson.JsonSyntaxException;

import ru.telsalor.zemgo.utils.gson_objects.CountPushesBean;

public class GetCountPushesTask extends ProgressTask<CountPushesBean> {

    public GetCountPushesTask(Context context) {
        super(context, true);
    }

    @Override
    protected CountPushesBean doInBackground(Object... params) {
        CountPushesBean bean = null;
        try {
            bean = serviceProvider.getCountPushes();
        } catch (JsonSyntaxException jSex) {
            //ok
        } catch (Exception ex) {
            //ok
        }
        return bean;
    }
}
