/*
 * Background task that tells the server the current user is logging out and returns its result
 * flag.
 */
package ru.telsalor.zemgo.utils.tasks;

import android.content.Context;

import com.google.gson.JsonSyntaxException;

import ru.telsalor.zemgo.utils.gson_objects.BaseBean;

public class ExitUserTask extends ProgressTask<Boolean> {

    public ExitUserTask(Context context) {
        super(context, true);

    }

    @Override
    protected Boolean doInBackground(Object... params) {
        Boolean result;
        try {
            BaseBean base = serviceProvider.exitUser();
            // A null reply throws NullPointerException here, and the catch below turns it into
            // false.
            result = base.response.result;

        } catch (JsonSyntaxException e) {
            result = false;
        } catch (Exception e) {
            result = false;
        }

        return result;
    }

}
