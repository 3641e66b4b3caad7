/*
 * Fetches the photos of the user with the given increment id, or of the signed-in user when the id
 * is null, and returns the PhotosBean, or null on any exception.
 */
package ru.telsalor.zemgo.utils.tasks;

import android.content.Context;

import com.google.gson.JsonSyntaxException;

import ru.telsalor.zemgo.utils.Utils;
import ru.telsalor.zemgo.utils.gson_objects.PhotosBean;

public class UserPhotoTask extends ProgressTask<PhotosBean> {
    private Integer incrementId;
    
    public UserPhotoTask(Context context, Integer incrementId){
        super(context, true);
        this.incrementId = incrementId;
    }

    @Override
    protected PhotosBean doInBackground(Object... args) {
        PhotosBean result = null;
    
        try {
            // The field is an Integer so that null can stand for the current user.
            result = serviceProvider.getPhotosByUserId(incrementId != null ? incrementId : Utils.getUser().incrementId);
        } catch (JsonSyntaxException e) {
            
        } catch (Exception e) {
        }
        return result;
    }

}
