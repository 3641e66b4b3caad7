/*
 * Background task that submits a numeric confirmation code for the current user's email or phone
 * and returns the raw server bean.
 */
package ru.telsalor.zemgo.utils.tasks;

import android.content.Context;

import com.google.gson.JsonSyntaxException;

import ru.telsalor.zemgo.utils.Utils;
import ru.telsalor.zemgo.utils.gson_objects.BaseBean;

public class ConfirmTask extends ProgressTask<BaseBean> {

    private int type;
    private long code;

    public ConfirmTask(Context context, long code, int type) {
        super(context, true);
        this.code = code;
        this.type = type;
    }

    @Override
    protected BaseBean doInBackground(Object... params) {
        BaseBean result = null;
        try {
            // type 0 verifies an email code and type 1 a phone code; any other value makes no call
            // and returns null.
            switch (type) {
                case 0:
                    // The auth hash comes from the global user in Utils.getUser(), not from a
                    // field of this task.
                    result = serviceProvider.verifyConfirmEmail(Utils.getUser().authHash, code);
                    break;
                case 1:
                    result = serviceProvider.verifyConfirmPhone(Utils.getUser().authHash, code);
                    break;
            }
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        } catch (Exception e) {
            // JSON parse errors are only logged, while any other failure is also shown as toast
            // text through Utils.toastText.
            Utils.toastText(context, e.toString());
            e.printStackTrace();
        }

        return result;
    }
}
