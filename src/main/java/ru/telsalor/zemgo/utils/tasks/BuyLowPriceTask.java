/*
 * Background task that sends a low-price offer purchase to the server, with a public key, a
 * signature and a message, and reports the outcome as true or false.
 */
package ru.telsalor.zemgo.utils.tasks;

import android.content.Context;

import com.google.gson.JsonSyntaxException;

import ru.telsalor.zemgo.utils.gson_objects.BaseBean;

public class BuyLowPriceTask extends ProgressTask<Boolean> {

    /**
     * The key, the signature and the message are passed unchanged to buyActionLowPrice.
     */
    private String publicKey;

    private String sign;

    private String message;

    public BuyLowPriceTask(Context context, String publicKey, String sign, String message) {
        super(context, true);
        this.publicKey = publicKey;
        this.sign = sign;
        this.message = message;
    }

    /**
     * Any failure returns false, a missing answer too.
     */
    @Override
    protected Boolean doInBackground(Object... params) {

        BaseBean bean;

        try {

            bean = serviceProvider.buyActionLowPrice(publicKey, sign, message);

        } catch (JsonSyntaxException e) {
            return false;
        } catch (Exception e) {
            return false;
        }


        // The null check comes first, so a missing reply gives false before response is read.
        return bean != null && bean.response.result;
    }

}
