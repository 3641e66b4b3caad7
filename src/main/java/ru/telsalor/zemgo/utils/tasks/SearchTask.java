/*
 * Runs a user search in the background and returns the result, or null on any exception. The
 * search spreads the filters of the Search model across the service call: the from and to bounds,
 * online status, location, gender, paging, and the photo and verification flags.
 */
package ru.telsalor.zemgo.utils.tasks;

import android.content.Context;

import com.google.gson.JsonSyntaxException;

import ru.telsalor.zemgo.models.Search;
import ru.telsalor.zemgo.utils.gson_objects.SearchBean;

public class SearchTask extends ProgressTask<SearchBean> {

    Search search;

    public SearchTask( Context context, Search search, boolean showProgress) {
        super(context, true);
        this.search = search;
    }

    @Override
    protected SearchBean doInBackground(Object... params) {
        SearchBean result = null;
        try {
            // Both page sizes, lightUpPerPage and perPage, are sent with the page exactly as the
            // caller set them.
            result = serviceProvider.search(search.from, search.to, search.isOnline, search.country,
                    search.city, search.page, search.gender, search.lightUpPerPage, search.perPage, search.withPhoto, search.withVerif);
        } catch (JsonSyntaxException jSex) {
            //ok
        } catch (Exception ex) {
            //ok
        }
        return result;
    }
}
