/*
 * Sends a feedback entry (title, text and a numeric point value) through the inherited service
 * provider on a background thread, and returns the response bean, or null when the call fails.
 */
package ru.telsalor.zemgo.utils.tasks;

import android.content.Context;

import com.google.gson.JsonSyntaxException;

import ru.telsalor.zemgo.utils.Utils;
import ru.telsalor.zemgo.utils.gson_objects.BaseBean;

public class FeedbackTask extends ProgressTask<BaseBean> {

    String title, text;
    float point;

    public FeedbackTask(Context context, String title, String text, float point) {
        super(context, true);
        this.title = title;
        this.text = text;
        this.point = point;
    }

    @Override
    protected BaseBean doInBackground(Object... params) {
        BaseBean result = null;
        try {
            result = serviceProvider.sendFeedback(title, text, point);
        } catch (JsonSyntaxException ex) {
            // A malformed JSON response is only logged, so the task yields null without showing a
            // toast.
            ex.printStackTrace();
        } catch (Exception ex) {
            Utils.toastText(context, ex.toString());
            ex.printStackTrace();
        }
        return result;
    }
}
