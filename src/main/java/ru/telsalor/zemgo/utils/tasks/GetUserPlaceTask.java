/*
 * Requests the user place ranking as a CityRankBean, with progress shown and no arguments. Returns
 * the bean, or null, because every exception is swallowed.
 */
package ru.telsalor.zemgo.utils.tasks;

import android.content.Context;

import com.google.gson.JsonSyntaxException;

import ru.telsalor.zemgo.utils.gson_objects.CityRankBean;

public class GetUserPlaceTask extends ProgressTask<CityRankBean> {

    public GetUserPlaceTask(Context ctx) {
        super(ctx, true);
    }

    @Override
    protected CityRankBean doInBackground(Object... params) {
        CityRankBean bean = null;
        try {
            bean = serviceProvider.getUserPlace();
        } catch (JsonSyntaxException jSex) {
            //ok
        } catch (Exception ex) {
            //ok
        }
        return bean;
    }
}
