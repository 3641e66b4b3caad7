/*
 * Fetches one page of gifts for the user with the given incrementId, showing progress only if
 * asked. The bean is returned directly from the try block, and any exception leaves the method to
 * return null.
 */
package ru.telsalor.zemgo.utils.tasks;

import android.content.Context;

import com.google.gson.JsonSyntaxException;

import ru.telsalor.zemgo.utils.gson_objects.UserGiftsBean;

public class GetUserGiftsTask extends ProgressTask<UserGiftsBean> {

    private String incrementId;
    /**
     * The page and perPage values are passed to the service unchanged; no bounds are checked here.
     */
    private int page;
    private int perPage;

    public GetUserGiftsTask(Context context, boolean showProgress, String incrementId, int page, int perPage) {
        super(context, showProgress);
        this.incrementId = incrementId;
        this.page = page;
        this.perPage = perPage;
    }

    @Override
    protected UserGiftsBean doInBackground(Object... params) {
        try {
            return serviceProvider.getUserGifts(incrementId, page, perPage);
        } catch (JsonSyntaxException jSex) {
            //ok
        } catch (Exception ex) {
            //ok
        }
        return null;
    }
}
