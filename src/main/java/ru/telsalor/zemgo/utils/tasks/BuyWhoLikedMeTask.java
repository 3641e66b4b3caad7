/*
 * Background task that buys the who-liked-me feature on the server and reports whether it
 * succeeded.
 */
package ru.telsalor.zemgo.utils.tasks;

import android.content.Context;

import com.google.gson.JsonSyntaxException;

import ru.telsalor.zemgo.utils.gson_objects.BaseBean;

public class BuyWhoLikedMeTask extends ProgressTask<Boolean> {

    public BuyWhoLikedMeTask(Context context, boolean showProgress) {
        super(context, showProgress);
    }

    @Override
    protected Boolean doInBackground(Object... params) {
        // Starts false, so a null reply, a parse error and any other exception all give false.
        Boolean result = false;
        try {
            BaseBean bean = serviceProvider.buyWhoLikedMe();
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
