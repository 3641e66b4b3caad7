/*
 * Background task that reports one photo, identified by photoId, to the server and returns whether
 * the complaint was accepted.
 */
package ru.telsalor.zemgo.utils.tasks;

import android.content.Context;

import com.google.gson.JsonSyntaxException;

import ru.telsalor.zemgo.utils.gson_objects.BaseBean;

public class ComplainUserPhotoTask extends ProgressTask<Boolean> {

    private String photoId;

    public ComplainUserPhotoTask(Context context, boolean showProgress, String photoId) {
        super(context, showProgress);
        this.photoId = photoId;
    }

    @Override
    protected Boolean doInBackground(Object... params) {
        try {
            BaseBean complainUser = serviceProvider.complainUserPhoto(photoId);
            if (complainUser != null) {
                return complainUser.response.result;
            }
        } catch (JsonSyntaxException e) {
            return false;
        } catch (Exception e) {
            return false;
        }

        // Reached only for a null reply, so every failure path gives false.
        return false;
    }
}
