/*
 * Uploads the photos at the given locations for the signed-in user, passing that user's auth hash,
 * and returns the PhotosBean the service sends back.
 */
package ru.telsalor.zemgo.utils.tasks;

import android.content.Context;

import ru.telsalor.zemgo.utils.Utils;
import ru.telsalor.zemgo.utils.gson_objects.PhotosBean;

public class SendPhotoTask extends ProgressTask<PhotosBean> {
    private String[] url;
    public SendPhotoTask(Context context, String[] url){
        super(context, true);
        this.url = url;
    }

    @Override
    protected PhotosBean doInBackground(Object... args) {
        return serviceProvider.uploadPhoto(Utils.getUser().authHash, url);
    }

}
