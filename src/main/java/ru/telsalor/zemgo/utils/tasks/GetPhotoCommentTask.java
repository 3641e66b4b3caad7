/*
 * Loads the comments for one photo, identified by the id given to the constructor, and returns the
 * bean, or null when the call throws.
 */
package ru.telsalor.zemgo.utils.tasks;

import android.content.Context;

import com.google.gson.JsonSyntaxException;

import ru.telsalor.zemgo.utils.Utils;
import ru.telsalor.zemgo.utils.gson_objects.PhotoCommentsBean;

public class GetPhotoCommentTask extends ProgressTask<PhotoCommentsBean> {

    /**
     * Keeps the context passed to this constructor, and the toast in the error path uses it.
     */
    private Context context;
    private String id;

    public GetPhotoCommentTask(Context context, String photoId) {
        super(context, true);
        this.context = context;
        this.id = photoId;
    }

    @Override
    protected PhotoCommentsBean doInBackground(Object... params) {
        PhotoCommentsBean bean = null;
        try {
            bean = serviceProvider.getPhotoComments(id);
        } catch (JsonSyntaxException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            Utils.toastText(context, ex.toString());
            ex.printStackTrace();
        }
        return bean;
    }
}
