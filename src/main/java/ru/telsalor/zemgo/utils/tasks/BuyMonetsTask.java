/*
 * Background task that buys count units of money through buyMoney, passing the public key, the
 * signature and the message, and hands back the raw server bean.
 */
package ru.telsalor.zemgo.utils.tasks;

import android.content.Context;

import com.google.gson.JsonSyntaxException;

import ru.telsalor.zemgo.utils.gson_objects.BaseBean;

public class BuyMonetsTask extends ProgressTask<BaseBean> {

    private int count;

    private String publicKey;

    private String sign;

    private String message;

    public BuyMonetsTask(Context context, int count, String publicKey, String sign, String message) {
        super(context, true);
        this.count = count;
        this.publicKey = publicKey;
        this.sign = sign;
        this.message = message;
    }

    @Override
    protected BaseBean doInBackground(Object... params) {
        // Stays null when the call throws, so the caller must check for null before it reads the
        // response.
        BaseBean bean = null;
            try {
                bean = serviceProvider.buyMoney(count, publicKey, sign, message);
            } catch (JsonSyntaxException e) {
            } catch (Exception e) {}


        return bean;
    }
}
