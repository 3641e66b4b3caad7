/*
 * Decides at startup which screen the app opens. An AsyncTask asks the server for a new access
 * token, and any failure on the background thread comes back as null. On the main thread, a
 * successful response stores the token and opens MainActivity if a local user is saved, or
 * EnterActivity if none is. A null result falls back to the stored token, which is used only if it
 * has not expired and a local user exists. A response marked as failed, or no usable stored token,
 * shows a toast and closes the screen.
 */
package ru.telsalor.zemgo;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import java.sql.SQLException;

import ru.telsalor.zemgo.enter.EnterActivity;
import ru.telsalor.zemgo.tabs.MainActivity;
import ru.telsalor.zemgo.utils.Prefs;
import ru.telsalor.zemgo.utils.ServiceProvider;
import ru.telsalor.zemgo.utils.Utils;
import ru.telsalor.zemgo.utils.db.HelperFactory;
import ru.telsalor.zemgo.utils.gson_objects.AccessTokenBean;
import ru.telsalor.zemgo.utils.gson_objects.User;

/**
 * Стартовый экран: получает токен доступа и переходит в главную активити
 * или на экран входа.
 */
public class FullscreenActivity extends Activity {

    /**
     * Ключ флага в интенте, является ли пользователь пользователем.
     */
    public final static String IS_USER = "isUser";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fullscreen);

        // The token request runs off the main thread, and onPostExecute below makes every
        // navigation decision.
        new AccessTokenTask().execute();

    }

    public class AccessTokenTask extends AsyncTask<Void, Void, AccessTokenBean> {

        @Override
        protected AccessTokenBean doInBackground(Void... params) {
            // Each path out of this method on failure returns null, whether createAppKeys throws
            // or the local user lookup returns null or throws, so onPostExecute cannot tell a
            // network error from a missing user.
            ServiceProvider sp = ServiceProvider.getInstance(FullscreenActivity.this);
            try {
                return sp.createAppKeys();
            } catch (Exception e) {
                try {
                    if (HelperFactory.getHelper().getUserDao().getMyUser() == null) {
                        return null;
                    }
                } catch (SQLException e1) {

                } catch (IndexOutOfBoundsException e1) {
                    return null;
                } catch (Exception e1) {
                    return null;
                }
            }
            return null;
        }

        @Override
        protected void onCancelled() {

            super.onCancelled();
        }

        @Override
        protected void onPostExecute(AccessTokenBean result) {

            super.onPostExecute(result);

            if (result != null) {
                // A non-null bean can still hold a failed server result, which is handled in the
                // else branch with a toast.
                if (result.response.result) {
                    try {
                        Intent intent = new Intent();
                        // The flag is read from Prefs before the new token is saved, so the extra
                        // carries the value stored before this launch.
                        intent.putExtra(IS_USER, Prefs.getIsUser());
                        // The expiry is stored with the token and read back later by the fallback
                        // branch as seconds since the epoch.
                        Prefs.setAccessToken(result.response.data.accessToken, result.response.data.expires);
                        User u = HelperFactory.getHelper().getUserDao().getMyUser();
                        if (u != null) {
                            Utils.setUser(HelperFactory.getHelper().getUserDao().getMyUser());
                            intent.setClass(FullscreenActivity.this, MainActivity.class);
                            finish();
                            startActivity(intent);

                            return;
                        } else {
                            // A missing local user is turned into this exception so that it shares
                            // the catch path below that opens EnterActivity.
                            throw new IndexOutOfBoundsException();
                        }

                    } catch (SQLException e1) {
                        startActivity(new Intent(FullscreenActivity.this, EnterActivity.class));
                        finish();
                    } catch (IndexOutOfBoundsException e1) {
                        startActivity(new Intent(FullscreenActivity.this, EnterActivity.class));
                        finish();
                    } catch (Exception e) {
                        startActivity(new Intent(FullscreenActivity.this, EnterActivity.class));
                        finish();
                    }

                } else {
                    // The server answered but reported failure, so the activity closes without
                    // opening another screen.
                    Toast.makeText(FullscreenActivity.this, "Не удалось получить данные, попробуйте позже.",
                            Toast.LENGTH_SHORT).show();
                    finish();
                }
            } else {
                try {
                    // Fallback for a failed request. It needs a non-empty stored token whose
                    // expiry in seconds is later than now; for example, at 1,700,000,000,500 ms
                    // the expiry must be above 1,700,000,000. A local user must also exist. This
                    // intent carries no IS_USER extra.
                    if (!(Prefs.getAccessToken().equals("")) && Prefs.getAccessTokenTime() > (System.currentTimeMillis() / 1000)
                            && HelperFactory.getHelper().getUserDao().getMyUser() != null) {
                        finish();
                        startActivity(new Intent(FullscreenActivity.this, MainActivity.class));
                    } else {
                        Toast.makeText(FullscreenActivity.this, "Не удалось получить данные, попробуйте позже.",
                                Toast.LENGTH_SHORT).show();
                        finish();
                    }
                } catch (SQLException e) {
                    Toast.makeText(FullscreenActivity.this, "Не удалось получить данные, попробуйте позже.",
                            Toast.LENGTH_SHORT).show();
                    finish();
                }

            }
        }

    }

}
