/*
 * Fetches the verification status bean in the background with progress shown, and returns null on
 * failure. A JSON parse error is only logged, while any other exception is also shown as a toast
 * with the exception text.
 */
package ru.telsalor.zemgo.utils.tasks;

import android.content.Context;

import com.google.gson.JsonSyntaxException;

import ru.telsalor.zemgo.utils.Utils;
import ru.telsalor.zemgo.utils.gson_objects.VerifBean;

public class GetVerifTask extends ProgressTask<VerifBean> {

    public GetVerifTask(Context context) {
        super(context, true);
    }

    @Override
    protected VerifBean doInBackground(Object... params) {
        VerifBean result = null;
        try {
            result = serviceProvider.getVerifStatus();
        } catch (JsonSyntaxException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            Utils.toastText(context, ex.toString());
            ex.printStackTrace();
        }
        return result;
    }
}
