/*
 * Authenticates with name, email, password and gender. On success it records the credentials in
 * Prefs, loads the coin balance, marks the account as the current user and saves it to the local
 * database. The task's result is the coin bean, not the auth bean, and null means failure.
 */
package ru.telsalor.zemgo.utils.tasks;

import android.content.Context;

import java.sql.SQLException;

import ru.telsalor.zemgo.interfaces.OnLoginCompleteListener;
import ru.telsalor.zemgo.models.TypeSoc;
import ru.telsalor.zemgo.utils.Prefs;
import ru.telsalor.zemgo.utils.Utils;
import ru.telsalor.zemgo.utils.db.HelperFactory;
import ru.telsalor.zemgo.utils.gson_objects.AuthBean;
import ru.telsalor.zemgo.utils.gson_objects.MoneyBean;

public class LoginTask extends ProgressTask<MoneyBean> {

    private Context context;
    String emailText, passText, name;

    OnLoginCompleteListener listener;
    int gender;

    public LoginTask(Context ctx, String email, String pass, String name, int gender, OnLoginCompleteListener listener) {
        super(ctx, true);
        context = ctx;
        emailText = email;
        passText = pass;
        this.name = name;
        this.gender = gender;
        this.listener = listener;
    }

    @Override
    protected MoneyBean doInBackground(Object... params) {
        AuthBean bean;
        try {
            bean = serviceProvider.authUser(name, emailText, passText, gender);
            // Prefs are written before the money call, so a later failure still leaves the
            // credentials and user id stored.
            if (bean != null && bean.response.result) {
                Prefs.setSocType(TypeSoc.ZEMGO);
                Prefs.setUserEmail(emailText);
                Prefs.setUserPass(passText);
                Prefs.setUserID(bean.response.data.account.incrementId);
                MoneyBean money = serviceProvider.getUserMoney(bean.response.data.account.authHash);
                // If the money call returns null, this line throws and the outer catch makes the
                // task return null.
                bean.response.data.account.setUserMoney(money.response.data.coins);
                bean.response.data.account.me = true;
                try {
                    // The in-memory user is set before the database write, so it stays in place
                    // even if a SQLException follows.
                    Utils.setUser(bean.response.data.account);
                    HelperFactory.getHelper().getUserDao().createOrUpdate(bean.response.data.account);
                } catch (SQLException e) {
                    //ok
                }

                return money;
            }
        } catch (Exception ex) {
            //ok
        }
        return null;
    }
}
