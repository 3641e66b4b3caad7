/*
 * Drives the sign-in screen EnterActivity under Robolectric against the local test server reached
 * through TestSupport. It covers registration, e-mail and password log-in, password recovery, and
 * social sign-in through VK, Mail.ru and Facebook. Screens are opened with openEnter, which
 * records their controllers in opened so that closeScreens destroys any a test leaves alive, while
 * assertMainOpens removes and destroys a screen once it has started MainActivity. Success is
 * checked in three places: the account in the server's Store, the current user from Utils.getUser,
 * and the user row read through HelperFactory's user DAO.
 */
package ru.telsalor.zemgo.enter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.telsalor.zemgo.R;
import ru.telsalor.zemgo.TestSupport;
import ru.telsalor.zemgo.tabs.MainActivity;
import ru.telsalor.zemgo.utils.Prefs;
import ru.telsalor.zemgo.utils.Utils;
import ru.telsalor.zemgo.utils.db.HelperFactory;
import server.Account;
import server.Store;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /** Sign-in screens opened by a test, destroyed after it (the Facebook stand-in serves live screens). */
    private final List<ActivityController<EnterActivity>> opened = new ArrayList<>();

    /**
     * Runs after each test; screens already handed off by assertMainOpens were taken out of
     * opened, so each controller is destroyed here at most once.
     */
    @After
    public void closeScreens() {
        for (ActivityController<EnterActivity> c : opened) {
            // Pause, stop and destroy follow the activity lifecycle order; without destroy the
            // screen would stay attached while the next test runs.
            c.pause().stop().destroy();
        }
    }

    @Test
    public void signUpOnRegistrationScreen() throws Exception {
        // The first registration click is made without a name, so the screen's own check refuses
        // it with a toast; only the second click, after the name is typed, reaches the server.
        EnterActivity enter = openEnter();
        enter.findViewById(R.id.regEnter).performClick();
        TestSupport.settle();
        String email = email();
        type(enter, R.id.regEmail, email);
        type(enter, R.id.regPass, "secret1");
        // The woman option is expected to be stored as gender 0 in the server's account, as
        // asserted below.
        enter.findViewById(R.id.radioButtonWoman).performClick();
        enter.findViewById(R.id.regRegistration).performClick();
        assertEquals("Введите имя", ShadowToast.getTextOfLatestToast());

        type(enter, R.id.regName, "Анна");
        enter.findViewById(R.id.regRegistration).performClick();
        // follow waits until EnterActivity starts a screen and then launches it, so the account
        // lookup below runs only after the sign-up request has answered.
        MainActivity main = TestSupport.follow(enter);
        Account a = TestSupport.server().store.byEmail(email);
        assertEquals("Анна", a.firstName);
        assertEquals(0, a.gender);
        // Checked straight after follow, so the local user row must already be saved when
        // MainActivity is started, and its id must be the server's account id.
        assertEquals(a.id, HelperFactory.getHelper().getUserDao().getMyUser().userId);
        TestSupport.waitForMain(main);
        // The current user's authHash is compared only after waitForMain, once MainActivity's
        // start chain has run.
        assertEquals(a.authHash, Utils.getUser().authHash);
    }

    @Test
    public void logInWithEmailAndPassword() {
        String email = email();
        // The account is made directly through the server's authUser call, so only the log-in goes
        // through the screen.
        TestSupport.call(null, "authUser", "name", "Олег", "email", email, "pass", "secret", "gender", "1");
        Account a = TestSupport.server().store.byEmail(email);
        // The first session hash is kept; the test expects a wrong password to leave authHash
        // unchanged and a right one to replace it.
        String firstSession = a.authHash;
        EnterActivity enter = openEnter();
        type(enter, R.id.authEmail, email);
        enter.findViewById(R.id.authEnter).performClick();
        // An empty password is refused on the screen with a toast, before any request is made.
        assertEquals("Введите пароль", ShadowToast.getTextOfLatestToast());

        type(enter, R.id.authPass, "wrong");
        enter.findViewById(R.id.authEnter).performClick();
        // waitForTask waits for the progress dialog to close, so the null check on the next
        // activity happens after the server's refusal and not before the answer.
        waitForTask();
        assertNull(shadowOf(enter).getNextStartedActivity());
        assertEquals(firstSession, a.authHash);

        type(enter, R.id.authPass, "secret");
        enter.findViewById(R.id.authEnter).performClick();
        assertMainOpens(enter);
        assertNotEquals(firstSession, a.authHash);
        assertEquals(a.authHash, Utils.getUser().authHash);
        // containsValue looks for the exact string "secret" among all shared preference values, so
        // the password must not be kept there in plain form.
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences(Prefs.PREFS_NAME, 0).getAll().containsValue("secret"));
    }

    @Test
    public void restorePassword() {
        String email = email();
        TestSupport.call(null, "authUser", "name", "Олег", "email", email, "pass", "secret", "gender", "1");
        EnterActivity enter = openEnter();
        enter.findViewById(R.id.forgotPass).performClick();
        // settle lets the screen switch to the recovery form before its e-mail field is looked up.
        TestSupport.settle();
        type(enter, R.id.forgotEmail, email);
        enter.findViewById(R.id.forgotRecovery).performClick();
        // The toast is polled because recovery runs as a background request; afterwards the stored
        // password must differ from the original one.
        TestSupport.waitFor("the answer", () -> "Новый пароль был выслан Вам на почту".equals(ShadowToast.getTextOfLatestToast()));
        assertNotEquals("secret", TestSupport.server().store.byEmail(email).password);

        // A fresh address that the server does not know must produce the not-found toast.
        type(enter, R.id.forgotEmail, email());
        enter.findViewById(R.id.forgotRecovery).performClick();
        TestSupport.waitFor("the failure", () -> "Пользователь с таким email не найден".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** VK's page reaches the stand-in's redirect; for Mail.ru the test, as the host, supplies it. Twice each. */
    @Test
    public void signInWithVkAndMailRu() {
        Store store = TestSupport.server().store;
        // nanoTime modulo one billion gives a nine-digit-or-shorter id, e.g. 12345678901234 gives
        // 678901234; the same id is used in both rounds, so the second round signs in to the
        // account the first one created.
        String mailId = String.valueOf(System.nanoTime() % 1000000000L);
        for (int round = 0; round < 2; round++) {
            EnterActivity enter = openEnter();
            enter.findViewById(R.id.vkButton).performClick();
            TestSupport.settle();
            WebView web = (WebView) enter.findViewById(R.id.vkWeb);
            // The URL the web view was told to load is handed back to its WebViewClient as a
            // started page, so the app's own redirect handling runs on it.
            String url = shadowOf(web).getLastLoadedUrl();
            shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
            assertMainOpens(enter);
            // Everything after "user_id=" up to the end of the URL is taken, e.g. "...&user_id=42"
            // gives "42", so user_id must be the last parameter.
            String vkId = url.substring(url.indexOf("user_id=") + "user_id=".length());
            assertSignedInAs(store.bySocialId("vkontakte", vkId));

            enter = openEnter();
            enter.findViewById(R.id.mailButton).performClick();
            TestSupport.settle();
            web = (WebView) enter.findViewById(R.id.vkWeb);
            // The Mail.ru button loads its authorization page into the same vkWeb view; only the
            // URL prefix is checked.
            assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("https://connect.mail.ru/oauth/authorize"));
            // The success URL carries access_token and x_mailru_vid in its fragment; finding the
            // account by mailId afterwards shows the app passed that id on to the server.
            shadowOf(web).getWebViewClient().onPageStarted(web, "http://connect.mail.ru/oauth/success.html#access_token=standin-mailru-"
                    + mailId + "&token_type=bearer&expires_in=86400&x_mailru_vid=" + mailId, null);
            assertMainOpens(enter);
            assertSignedInAs(store.bySocialId("mailru", mailId));
        }
    }

    @Test
    public void signInWithFacebook() {
        Store store = TestSupport.server().store;
        // The account count taken before the loop lets the final check show that two Facebook
        // sign-ins made exactly one new account.
        int before = store.accounts().size();
        Account first = null;
        for (int round = 0; round < 2; round++) {
            EnterActivity enter = openEnter();
            enter.findViewById(R.id.facebookButton).performClick();
            assertMainOpens(enter);
            // The account is looked up by the current user's id, and the second round's account
            // must equal the first one's.
            Account a = store.byId(Utils.getUser().userId);
            assertNotNull(a.socialIds.get("facebook"));
            if (first == null) first = a;
            assertEquals(first, a);
        }
        assertEquals(before + 1, store.accounts().size());
    }

    private EnterActivity openEnter() {
        // The server is started and its address set before the screen is built, since the screen
        // may contact it while it is created.
        TestSupport.server();
        ActivityController<EnterActivity> c = Robolectric.buildActivity(EnterActivity.class).setup();
        opened.add(c);
        // settle lets the screen's startup work on the looper and on background threads finish
        // before the test touches its views.
        TestSupport.settle();
        return c.get();
    }

    /** An address the app's e-mail check accepts (its top-level domain has 2 to 4 letters). */
    private static String email() {
        return UUID.randomUUID().toString().substring(0, 8) + "@mail.test";
    }

    private static void type(EnterActivity enter, int id, String text) {
        ((EditText) enter.findViewById(id)).setText(text);
    }

    /** Waits until the screen's server task is over (its progress dialog is gone). */
    private static void waitForTask() {
        // Before any dialog has appeared getLatestDialog returns null, which keeps the wait going;
        // the wait ends once the latest dialog exists and is hidden.
        TestSupport.waitFor("the task", () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && !d.isShowing();
        });
    }

    /** The sign-in screen starts MainActivity and closes (destroyed, as the system does). */
    private void assertMainOpens(EnterActivity enter) {
        // A one-element array lets the lambda keep the intent it polled, because
        // getNextStartedActivity hands each started intent out only once.
        Intent[] next = new Intent[1];
        TestSupport.waitFor("the main screen", () -> (next[0] = shadowOf(enter).getNextStartedActivity()) != null);
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        // isFinishing shows that the sign-in screen called finish after starting MainActivity.
        assertTrue(enter.isFinishing());
        // The matching controller is removed from opened before it is destroyed, so closeScreens
        // skips it; the loop returns right after the removal and so never goes on over the changed
        // list.
        for (ActivityController<EnterActivity> c : opened) {
            if (c.get() == enter) {
                opened.remove(c);
                c.pause().stop().destroy();
                return;
            }
        }
    }

    /** The stored and current user is this account. */
    private static void assertSignedInAs(Account a) {
        // A null account means the server has none for that social network and id.
        assertNotNull(a);
        assertEquals(a.id, Utils.getUser().userId);
        assertEquals(a.authHash, Utils.getUser().authHash);
        try {
            // getMyUser can throw SQLException, which is wrapped in AssertionError so the helper
            // needs no throws clause.
            assertEquals(a.id, HelperFactory.getHelper().getUserDao().getMyUser().userId);
        } catch (java.sql.SQLException e) {
            throw new AssertionError(e);
        }
    }

    /** The social sign-in screen is made again with its activity; a sign-in the server refuses keeps the screen. */
    @Test
    public void socialScreenOutlivesRecreateAndRefusalKeepsIt() {
        EnterActivity enter = openEnter();
        enter.findViewById(R.id.mailButton).performClick();
        TestSupport.settle();
        // The last controller in opened is the one openEnter has just added.
        ActivityController<EnterActivity> c = opened.get(opened.size() - 1);
        // recreate destroys the activity and builds a new one from saved state; c.get() then
        // returns the new instance, on which authEnter is looked up.
        c.recreate();
        TestSupport.settle();
        enter = c.get();
        assertNotNull(enter.findViewById(R.id.authEnter));

        enter.findViewById(R.id.mailButton).performClick();
        TestSupport.settle();
        WebView web = (WebView) enter.findViewById(R.id.vkWeb);
        // This URL has the token "expired" and no x_mailru_vid; the server is expected to refuse
        // it, which shows up as the toast below.
        shadowOf(web).getWebViewClient().onPageStarted(web,
                "http://connect.mail.ru/oauth/success.html#access_token=expired&token_type=bearer", null);
        TestSupport.waitFor("the refusal", () -> "Не удалось получить данные, попробуйте позже.".equals(ShadowToast.getTextOfLatestToast()));
        // A refused sign-in starts no screen and leaves the sign-in screen open.
        assertNull(shadowOf(enter).getNextStartedActivity());
        assertFalse(enter.isFinishing());
    }
}
