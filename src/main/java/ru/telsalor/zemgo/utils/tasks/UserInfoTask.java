/*
 * Loads a user's profile by increment id. When that id is the signed-in user's own, it also
 * refreshes the coin balance, marks the profile as the current user and stores it in the local
 * database. In that case, if the push count for gifts is nonzero, it also fetches the user's
 * gifts.
 */
package ru.telsalor.zemgo.utils.tasks;

import android.content.Context;

import com.google.gson.JsonSyntaxException;

import ru.telsalor.zemgo.models.Push;
import ru.telsalor.zemgo.models.PushType;
import ru.telsalor.zemgo.utils.Utils;
import ru.telsalor.zemgo.utils.db.HelperFactory;
import ru.telsalor.zemgo.utils.gson_objects.MoneyBean;
import ru.telsalor.zemgo.utils.gson_objects.UserByAuthHashBean;
import ru.telsalor.zemgo.utils.gson_objects.UserGiftsBean;

public class UserInfoTask extends ProgressTask<UserByAuthHashBean> {
    /**
     * The -1 default is always replaced, because the only constructor sets this field.
     */
    private int incrementId = -1;
    
    public UserInfoTask(Context context, int incrementId){
        super(context, true);
        this.incrementId = incrementId;
    }

    @Override
    protected UserByAuthHashBean doInBackground(Object... args) {
        UserByAuthHashBean result = null;
    
        // If a step after the first fetch throws, result is still returned, and the steps before
        // it stay applied.
        try {
            result = serviceProvider.getUserInfoByIncrementId(incrementId);
            if (result != null && Utils.getUser().incrementId == incrementId){
                MoneyBean moneyBean = serviceProvider.getUserMoney(Utils.getUser().authHash);
                result.response.data.setUserMoney(moneyBean.response.data.coins);
                result.response.data.me = true;
                // The auth hash is copied from the stored user onto the fresh profile before that
                // profile becomes the current user, so later calls that read
                // Utils.getUser().authHash still find it.
                result.response.data.authHash = Utils.getUser().authHash;
                Utils.setUser(result.response.data);
                HelperFactory.getHelper().getUserDao().createOrUpdate(result.response.data);
                // The gift list is attached to the user read again after setUser, which is the
                // profile just stored.
                if (Push.getPushByType(PushType.GIFT) != 0) {
                    UserGiftsBean gifts = serviceProvider.getUserGifts(String.valueOf(Utils.getUser().incrementId), 1, 1);
                    Utils.getUser().setUserGifts(gifts.response.data);
                }
            }
        } catch (JsonSyntaxException e) {
            
        } catch (Exception e) {
        }
        return result;
    }

}
