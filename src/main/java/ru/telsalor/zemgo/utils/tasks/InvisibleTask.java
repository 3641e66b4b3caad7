/*
 * Requests a purchase of invisibility for the given number of days, with progress shown, and
 * returns the service's BaseBean. Any exception is swallowed, leaving null as the failure result.
 */
package ru.telsalor.zemgo.utils.tasks;

import android.content.Context;

import com.google.gson.JsonSyntaxException;

import ru.telsalor.zemgo.utils.gson_objects.BaseBean;

public class InvisibleTask extends ProgressTask<BaseBean> {

    private int days;

    public InvisibleTask(Context ctx, int days) {
        super(ctx, true);
        this.days = days;
    }

    @Override
    protected BaseBean doInBackground(Object... params) {
        BaseBean bean = null;
        try {
            bean = serviceProvider.buyInvisible(days);
        } catch (JsonSyntaxException jSex) {
            //ok
        } catch (Exception ex) {
            //ok
        }
        return bean;
    }
}
