/*
 * Background task that buys the visitors feature on the server and reports whether it succeeded.
 */
package ru.telsalor.zemgo.utils.tasks;

import android.content.Context;

import com.google.gson.JsonSyntaxException;

import ru.telsalor.zemgo.utils.gson_objects.BaseBean;

public class BuyVisitorsTask extends ProgressTask<Boolean> {

    public BuyVisitorsTask(Context context, boolean showProgress) {
        super(context, showProgress);
    }

    @Override
    protected Boolean doInBackground(Object... params) {
        // Starts false rather than null, so a missing reply reads the same as a refusal.
        Boolean result = false;
        try {
            BaseBean bean = serviceProvider.buyVisitors();
            if (bean != null) {
                result = bean.response.result;
            }
        } catch (JsonSyntaxException e) {
            return false;
        } catch (Exception e) {
            return false;
        }


        return result;
    }

}
