/*
 * Background task that deletes the photo photoId on the server and returns whether that succeeded.
 */
package ru.telsalor.zemgo.utils.tasks;

import android.content.Context;

import com.google.gson.JsonSyntaxException;

import ru.telsalor.zemgo.utils.gson_objects.BaseBean;

public class DeletePhotoTask extends ProgressTask<Boolean> {

    private String photoId;

    public DeletePhotoTask(Context context, boolean showProgress, String photoId) {
        super(context, showProgress);
        this.photoId = photoId;
    }

    @Override
    protected Boolean doInBackground(Object... params) {
        try {
            BaseBean deletePhoto = serviceProvider.photoDelete(photoId);
            if (deletePhoto != null) {
                return deletePhoto.response.result;
            }
        } catch (JsonSyntaxException e) {
            return false;
        } catch (Exception e) {
            return false;
        }

        // Reached only when the reply is null, so every failure path gives false.
        return false;
    }
}
