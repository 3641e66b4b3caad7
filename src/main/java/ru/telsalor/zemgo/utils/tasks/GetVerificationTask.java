/*
 * A progress-showing task whose background step makes no service call and returns null to the
 * caller.
 */
package ru.telsalor.zemgo.utils.tasks;

import android.content.Context;

import ru.telsalor.zemgo.utils.gson_objects.BaseBean;

public class GetVerificationTask extends ProgressTask<BaseBean> {
    public GetVerificationTask(Context context) {
        super(context, true);
    }

    @Override
    protected BaseBean doInBackground(Object... params) {
        return null;
    }
}
