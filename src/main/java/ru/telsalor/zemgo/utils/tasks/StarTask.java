/*
 * Calls the service's buyStar with a count and a photo id in the background and returns its
 * BaseBean.
 */
package ru.telsalor.zemgo.utils.tasks;

import android.content.Context;

import com.google.gson.JsonSyntaxException;

import ru.telsalor.zemgo.utils.gson_objects.BaseBean;

public class StarTask extends ProgressTask<BaseBean> {
    private String photoId;
    private int count;
    
    public StarTask(Context context, int count, String photoId){
        super(context, true);
        this.count = count;
        this.photoId = photoId;
    }

    @Override
    protected BaseBean doInBackground(Object... args) {
        BaseBean result = null;
        // Any exception is caught and leaves result null, so null is the caller's only sign that
        // the call did not succeed.
        try {
            result = serviceProvider.buyStar(count, photoId);
        } catch (JsonSyntaxException e) {
            
        } catch (Exception e) {
        }
        return result;
    }

}
