package ru.telsalor.zemgo.utils.tasks;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import ru.telsalor.zemgo.tabs.MainActivity;
import ru.telsalor.zemgo.utils.Utils;
import ru.telsalor.zemgo.utils.gson_objects.FriendsBean;
import ru.telsalor.zemgo.utils.gson_objects.User;

public class GetUserFriendsTask extends ProgressTask<List<FriendsBean>> {

    private Context context;
    private User user;
    /**
     * May be null; null is treated like the friends mode and loads the friends page.
     */
    private Integer opened;
    private List<FriendsBean> listFriends;
    private int page;
    private int perPage;

    public GetUserFriendsTask(Context context, User user, Integer opened, int page, int perPage) {
        super(context, true);
        this.context = context;
        this.user = user;
        this.opened = opened;
        listFriends = new ArrayList<>();
        this.page = page;
        this.perPage = perPage;
    }

    @Override
    protected List<FriendsBean> doInBackground(Object... params) {
        FriendsBean userResult;
        // 35 means the friends list itself
        if (opened != null && opened != MainActivity.FRIENDS) {
            switch (opened) {
                //who liked me
                case MainActivity.I_LIKES:
                    try {
                        // Unlike the other cases, this one authenticates with the hash of the user
                        // passed in, not the current user from Utils.
                        userResult = serviceProvider.getWhoLikedMe(user.authHash, page, perPage);
                        if (userResult != null) {
                            listFriends.add(userResult);
                        } else throw new InterruptedException();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        return null;
                    }
                    break;

                //i like
                case MainActivity.LIKES:
                    try {
                        userResult = serviceProvider.getILikes(Utils.getUser().authHash, page, perPage);
                        if (userResult != null) {
                            listFriends.add(userResult);
                        } else throw new InterruptedException();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        return null;
                    }
                    break;

                //visitors
                case MainActivity.VISITORS:
                    try {
                        userResult = serviceProvider.getVisitors(Utils.getUser().authHash, page, perPage);
                        if (userResult != null) {
                            listFriends.add(userResult);
                        } else throw new InterruptedException();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        return null;
                    }
                    break;

                //mutual likes
                case MainActivity.MUTUAL:
                    try {
                        userResult = serviceProvider.getMutualLikes(Utils.getUser().authHash, page, perPage);
                        if (userResult != null) {
                            // In this case a null response is simply skipped, so the task returns
                            // an empty list instead of null; exceptions still yield null, without
                            // logging.
                            listFriends.add(userResult);
                        }
                    } catch (Exception ex) {
                        return null;
                    }
                    break;
            }
        } else {
            // Uses the incrementId of the passed user when one is given, otherwise the current
            // user's from Utils.
            if (user != null) {
                userResult = serviceProvider.getMyFriends(user.incrementId, page, perPage);
            } else {
                userResult = serviceProvider.getMyFriends(Utils.getUser().incrementId, page, perPage);
            }
            // The response is added even if it is null, and this branch catches nothing, so
            // failures here propagate instead of returning null.
            listFriends.add(userResult);
        }
        // Holds at most one bean. An opened value that matches no case returns the list empty.
        return listFriends;
    }
}
