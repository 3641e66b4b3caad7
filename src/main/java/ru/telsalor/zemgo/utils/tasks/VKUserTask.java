/*
 * Signs in through a social provider by sending the token and id to the service. On a successful
 * reply it stores the provider type and token in Prefs and saves the account id. It then fetches
 * the coin balance, marks the account as the current user and persists it. The coin reply is
 * returned; null means the reply was not a success or some step threw.
 */
package ru.telsalor.zemgo.utils.tasks;

import android.content.Context;

import ru.telsalor.zemgo.models.TypeSoc;
import ru.telsalor.zemgo.utils.Prefs;
import ru.telsalor.zemgo.utils.Utils;
import ru.telsalor.zemgo.utils.db.HelperFactory;
import ru.telsalor.zemgo.utils.gson_objects.AuthBean;
import ru.telsalor.zemgo.utils.gson_objects.MoneyBean;

public class VKUserTask extends ProgressTask<MoneyBean> {
    private String provider, token;
    private long id;
    
    public VKUserTask(Context context, String provider, String token, long id){
        super(context, true);
        this.provider = provider;
        this.token = token;
        this.id = id;
    }

    @Override
    protected MoneyBean doInBackground(Object... args) {
        try {
            AuthBean authBean = serviceProvider.getSocName(token, id, provider);
            if (authBean.response != null && authBean.response.result ){
                // Provider names other than "facebook", "mailru" and "vkontakte" skip the Prefs
                // social settings but still complete the sign-in; only the vkontakte branch also
                // stores the numeric id.
                if (provider.equals("facebook")){
                    Prefs.setSocType(TypeSoc.FB);
                    Prefs.setSocToken(token);
                }else if (provider.equals("mailru")) {
                    Prefs.setSocType(TypeSoc.MAIL);
                    Prefs.setSocToken(token);
                }else if (provider.equals("vkontakte")) {
                    Prefs.setSocType(TypeSoc.VK);
                    Prefs.setSocUserId(id);
                    Prefs.setSocToken(token);
                }
                Prefs.setUserID(authBean.response.data.account.incrementId);
                MoneyBean moneyBean = serviceProvider.getUserMoney(authBean.response.data.account.authHash);
                authBean.response.data.account.setUserMoney(moneyBean.response.data.coins);
                authBean.response.data.account.me = true;
                HelperFactory.getHelper().getUserDao().createOrUpdate(authBean.response.data.account);
                Utils.setUser(authBean.response.data.account);
                return moneyBean;
            }
        } catch (Exception e) {
            
        }
        return null;
    }
}
