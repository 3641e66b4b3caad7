/*
 * Fetches a fixed count of 20 light users in the background with progress shown. Exceptions from
 * the service call are not caught here and propagate.
 */
package ru.telsalor.zemgo.utils.tasks;

import android.content.Context;

import ru.telsalor.zemgo.utils.gson_objects.FriendsBean;

public class GetLightUserTask extends ProgressTask<FriendsBean> {

    public GetLightUserTask(Context context, boolean showProgress) {
        super(context, true);
    }

    @Override
    protected FriendsBean doInBackground(Object... objects) {
        return serviceProvider.getLightUsers(20);
    }
}
