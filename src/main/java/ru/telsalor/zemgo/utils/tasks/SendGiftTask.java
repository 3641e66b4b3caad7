/*
 * Sends a gift of the given type to the user id supplied as sendTo and returns the service's
 * BaseBean, or null if any exception is thrown. The constructor takes the type before the
 * recipient.
 */
package ru.telsalor.zemgo.utils.tasks;

import android.content.Context;

import com.google.gson.JsonSyntaxException;

import ru.telsalor.zemgo.utils.gson_objects.BaseBean;

public class SendGiftTask extends ProgressTask<BaseBean> {

    private String userId, type;

    public SendGiftTask(Context ctx, String type, String sendTo) {
        super(ctx, true);
        userId = sendTo;
        this.type = type;
    }

    @Override
    protected BaseBean doInBackground(Object... params) {
        BaseBean result = null;
        try {
            result = serviceProvider.sendGift(userId, type);
        } catch (JsonSyntaxException jSex) {
            //ok
        } catch (Exception ex) {
            //ok
        }
        return result;
    }
}
