/*
 * Fetches the combined last-events payload once and returns just one of its three user lists,
 * picked by the opened mode passed in; the other two lists are discarded.
 */
package ru.telsalor.zemgo.utils.tasks;

import android.content.Context;

import com.google.gson.JsonSyntaxException;

import java.util.List;

import ru.telsalor.zemgo.tabs.MainActivity;
import ru.telsalor.zemgo.utils.gson_objects.LastEventsBean;
import ru.telsalor.zemgo.utils.gson_objects.User;

public class GetLastUsersTask extends ProgressTask<List<User>> {

    /**
     * Selects which list to return and is compared against the MainActivity mode constants.
     */
    private int opened;

    public GetLastUsersTask(Context context, boolean showProgress, int opened) {
        super(context, showProgress);
        this.opened = opened;
    }

    @Override
    protected List<User> doInBackground(Object... params) {
        LastEventsBean bean;
        try {
            bean = serviceProvider.getLastUsers();
            // A mode that matches none of the cases falls out of the switch to the final null. Any
            // exception ends there too, including the one thrown when a null bean is dereferenced.
            switch (opened) {
                //mutual likes
                case MainActivity.MUTUAL:
                    return bean.response.data.mutualLikes;
                //who liked me
                case MainActivity.I_LIKES:
                    return bean.response.data.whoLikesMe;
                //visitors
                case MainActivity.VISITORS:
                    return bean.response.data.visitors;
            }
        } catch (JsonSyntaxException jSex) {
            //ok
        } catch (Exception ex) {
            //ok
        }
        return null;
    }
}
