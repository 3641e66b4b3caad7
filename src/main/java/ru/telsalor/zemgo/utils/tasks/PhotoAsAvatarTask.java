/*
 * Asks the service to make the given photo the avatar and reports success as a Boolean. The value
 * is the response's result flag, or false when the response is null or any exception occurs.
 */
package ru.telsalor.zemgo.utils.tasks;

import android.content.Context;

import com.google.gson.JsonSyntaxException;

import ru.telsalor.zemgo.utils.gson_objects.BaseBean;

public class PhotoAsAvatarTask extends ProgressTask<Boolean> {

    private String photoId;

    public PhotoAsAvatarTask(Context context, boolean showProgress, String photoId) {
        super(context, showProgress);
        this.photoId = photoId;
    }

    @Override
    protected Boolean doInBackground(Object... params) {
        try {
            BaseBean result = serviceProvider.photoAsAvatar(photoId);
            // Only a non-null bean reaches its flag; a null response falls through to the final
            // false.
            if (result != null) return result.response.result;
        } catch (JsonSyntaxException ex) {
            return false;
        } catch (Exception ex) {
            return false;
        }
        return false;
    }
}
