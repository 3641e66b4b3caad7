/*
 * Uploads an avatar from the given url using the current user's auth hash from Utils and returns
 * the AvatarBean. Exceptions are not caught here.
 */
package ru.telsalor.zemgo.utils.tasks;

import android.content.Context;

import ru.telsalor.zemgo.utils.Utils;
import ru.telsalor.zemgo.utils.gson_objects.AvatarBean;

public class SendAvatarTask extends ProgressTask<AvatarBean> {

    private String url;

    public SendAvatarTask(Context context, String url) {
        super(context, true);
        this.url = url;
    }

    @Override
    protected AvatarBean doInBackground(Object... params) {

        return serviceProvider.uploadAvatar(Utils.getUser().authHash, url);
    }
}
