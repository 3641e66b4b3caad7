package ru.telsalor.zemgo.utils.tasks;

import android.content.Context;

import com.google.gson.JsonSyntaxException;

import ru.telsalor.zemgo.models.Search;
import ru.telsalor.zemgo.utils.gson_objects.SearchBean;

public class SearchTask extends ProgressTask<SearchBean> {

    Search bean;

    public SearchTask( Context context, Search search, boolean showProgress) {
        super(context, true);
        this.bean = search;
    }

    @Override
    protected SearchBean doInBackground(Object... params) {
        SearchBean result = null;
        try {
            result = serviceProvider.search(bean.from, bean.to, bean.isOnline, bean.country,
                    bean.city, bean.page, bean.gender, bean.lightUpPerPage, bean.perPage, bean.withPhoto, bean.withVerif);
        } catch (JsonSyntaxException jSex) {
            //ok
        } catch (Exception ex) {
            //ok
        }
        return result;
    }
}
