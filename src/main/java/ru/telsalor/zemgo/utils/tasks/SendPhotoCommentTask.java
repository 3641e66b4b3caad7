/*
 * Posts a comment with the given text on a photo in the background and hands back the parsed
 * SendPhotoCommentBean, or null if the call throws.
 */
package ru.telsalor.zemgo.utils.tasks;

import android.content.Context;

import com.google.gson.JsonSyntaxException;

import ru.telsalor.zemgo.utils.Utils;
import ru.telsalor.zemgo.utils.gson_objects.SendPhotoCommentBean;

public class SendPhotoCommentTask extends ProgressTask<SendPhotoCommentBean> {
    private String photoId;
    private String text;
    
    public SendPhotoCommentTask(Context context, String photoId, String text){
        super(context, true);
        this.photoId = photoId;
        this.text = text;
    }

    @Override
    protected SendPhotoCommentBean doInBackground(Object... args) {
        SendPhotoCommentBean result = null;
        // A JSON parse error is only logged, and any other exception is also shown as a toast with
        // its text; in both cases result stays null.
        try {
            result = serviceProvider.sendPhotoComment(photoId, text);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        } catch (Exception e) {
            Utils.toastText(context, e.toString());
            e.printStackTrace();
        }
        return result;
    }
}
