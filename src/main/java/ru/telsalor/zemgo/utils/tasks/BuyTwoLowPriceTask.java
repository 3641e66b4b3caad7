/*
 * Background task that asks the server to buy the two-at-low-price offer and yields its result
 * flag.
 */
package ru.telsalor.zemgo.utils.tasks;

import android.content.Context;

import com.google.gson.JsonSyntaxException;

import ru.telsalor.zemgo.utils.gson_objects.BaseBean;

public class BuyTwoLowPriceTask extends ProgressTask<Boolean> {

    public BuyTwoLowPriceTask(Context context, boolean showProgress) {
        super(context, showProgress);
    }

    @Override
    protected Boolean doInBackground(Object... params) {
        // null means that no reply came or an exception occurred; otherwise the value is the
        // server's flag.
        Boolean result = null;
        try {
            BaseBean bean = serviceProvider.buyActionTwoLowPrice();
            if (bean != null) {
                result = bean.response.result;
            }
        } catch (JsonSyntaxException e) {
        } catch (Exception e) {}


        return result;
    }
}
