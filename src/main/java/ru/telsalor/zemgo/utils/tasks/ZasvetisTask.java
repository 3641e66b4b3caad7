/*
 * Calls the service's buyLightUp for one photo and returns its BaseBean; any exception is caught
 * and leaves the result null.
 */
package ru.telsalor.zemgo.utils.tasks;

import android.content.Context;

import com.google.gson.JsonSyntaxException;

import ru.telsalor.zemgo.utils.gson_objects.BaseBean;

public class ZasvetisTask extends ProgressTask<BaseBean> {
    private String photoId;
    
    public ZasvetisTask(Context context, String photoId){
        super(context, true);
        this.photoId = photoId;
    }

    @Override
    protected BaseBean doInBackground(Object... args) {
        BaseBean result = null;
        try {
            result = serviceProvider.buyLightUp(photoId, "");
        } catch (JsonSyntaxException e) {
            
        } catch (Exception e) {
        }
        return result;
    }

}
