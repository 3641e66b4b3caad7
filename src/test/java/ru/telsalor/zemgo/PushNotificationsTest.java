/*
 * Drives pushes end to end. The server's store queues a push for the signed-up account,
 * TestSupport.deliverPushes hands the queued pushes to the app, and the posted notifications are
 * read back from the NotificationManager shadow. A tap is simulated by unwrapping a notification's
 * PendingIntent and passing it to the running MainActivity through newIntent. Between steps, the
 * tests check which fragment fills the content area and what the bar's badge shows.
 */
package ru.telsalor.zemgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ExpandableListView;

import com.google.android.gcm.GCMRegistrar;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ru.telsalor.zemgo.tabs.MainActivity;
import ru.telsalor.zemgo.tabs.PeoplesFragment;
import ru.telsalor.zemgo.tabs.message.MessagesFragment;
import ru.telsalor.zemgo.utils.Prefs;
import ru.telsalor.zemgo.utils.Utils;
import ru.telsalor.zemgo.utils.tasks.LoginTask;
import server.Account;
import server.Store;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationsTest {

    /**
     * Another user liked me while the app was closed: the start chain shows the counter, GCM then
     * delivers the push, it becomes a notification, and its tap opens "who likes me" and clears it.
     */
    @Test
    public void pushBecomesNotificationWhoseTapOpensItsScreen() {
        Store store = TestSupport.server().store;
        Account me = signUp();
        Account other = store.byId(TestSupport.otherUser("Олег", 1).get("id").getAsString());
        store.push(me, other, "LIKE", "Вы понравились пользователю Олег");
        // Raises the account's who-likes-me counter directly; once main opens, the bar badge is
        // expected to show it as "1".
        me.whoLikesMe++;
        ActivityController<MainActivity> main = openMain();
        // The start chain in openMain registered with GCM, and the same registration id must be in
        // Prefs and on the server account.
        String regId = GCMRegistrar.getRegistrationId(RuntimeEnvironment.getApplication());
        assertTrue(regId.startsWith("standin-gcm-"));
        assertEquals(regId, Prefs.getDeviceId());
        assertEquals(regId, me.deviceId);
        assertEquals("1", barNotif(main.get()));

        // The queued pushes reach the app only now, so the badge check above reflects the start
        // chain alone.
        TestSupport.deliverPushes(me.id);
        List<Notification> shown = notifications();
        assertEquals(1, shown.size());
        assertEquals("Вы понравились пользователю Олег", shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // getSavedIntent unwraps the notification's PendingIntent, and newIntent hands it to the
        // running MainActivity as a tap would.
        main.newIntent(shadowOf(shown.get(0).contentIntent).getSavedIntent());
        TestSupport.settle();
        assertEquals(MainActivity.I_LIKES, ((PeoplesFragment) content(main.get())).getOpened());
        // Opening the screen from the tap hides the badge.
        assertEquals(View.GONE, main.get().findViewById(R.id.barNotif).getVisibility());
    }

    /** A friend request while the friends screen is open refreshes it; elsewhere it notifies and the tap opens friends. */
    @Test
    public void friendRequestRefreshesOpenFriendsScreenOrNotifies() {
        Store store = TestSupport.server().store;
        Account me = signUp();
        Account other = store.byId(TestSupport.otherUser("Олег", 1).get("id").getAsString());
        ActivityController<MainActivity> main = openMain();
        // Menu group 3 opens the friends list, as the next assertion checks; group 4 opens
        // messages.
        clickMenu(main.get(), 3);
        assertEquals(MainActivity.FRIENDS, ((PeoplesFragment) content(main.get())).getOpened());

        store.push(me, other, "FRIEND_REQUEST", "Олег хочет добавить Вас в друзья");
        TestSupport.deliverPushes(me.id);
        // No notification is posted, because the friends screen was open when the request arrived.
        assertEquals(0, notifications().size());

        clickMenu(main.get(), 4);
        assertTrue(content(main.get()) instanceof MessagesFragment);
        store.push(me, other, "FRIEND_REQUEST", "Олег хочет добавить Вас в друзья");
        TestSupport.deliverPushes(me.id);
        // Exactly one notification: the first request, delivered while friends was open, posted
        // none.
        assertEquals(1, notifications().size());
        main.newIntent(shadowOf(notifications().get(0).contentIntent).getSavedIntent());
        TestSupport.settle();
        assertEquals(MainActivity.FRIENDS, ((PeoplesFragment) content(main.get())).getOpened());
    }

    /** Signs up through the app's LoginTask as RegistrationFragment does (no screen opened yet). */
    private static Account signUp() {
        Utils.setUser(null);
        // Signs up with a fresh email; the task stores the user without any screen being open.
        LoginTask task = new LoginTask(RuntimeEnvironment.getApplication(), TestSupport.email(), "secret", "Ира", 0, null);
        task.execute();
        // The wait needs both the finished task and the stored user, because the next line reads
        // the user id.
        TestSupport.waitFor("sign-up", () -> task.getStatus() == AsyncTask.Status.FINISHED && Utils.getUser() != null);
        return TestSupport.server().store.byId(Utils.getUser().userId);
    }

    private static ActivityController<MainActivity> openMain() {
        // clickMenu reads this static menu, so it is reset to keep a menu from an earlier test
        // from being used.
        MainActivity.menu = null;
        // setup takes the activity through create, start and resume until it is visible.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        TestSupport.waitForMain(c.get());
        return c;
    }

    /** Opens the left menu from the bar and taps one of its groups. */
    private static void clickMenu(MainActivity main, int group) {
        main.findViewById(R.id.settings).performClick();
        TestSupport.settle();
        ExpandableListView list = (ExpandableListView) MainActivity.menu.findViewById(R.id.listLikesMenu);
        // The flat position counts expanded children as well as groups, so it can differ from the
        // group index.
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group));
        // getChildAt indexes only the rows on screen, so the first visible position is subtracted;
        // with flat 4 and row 2 at the top, child 2 is clicked.
        list.performItemClick(list.getChildAt(flat - list.getFirstVisiblePosition()), flat, group);
        TestSupport.settle();
    }

    private static NotificationManager notificationManager() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static List<Notification> notifications() {
        return shadowOf(notificationManager()).getAllNotifications();
    }

    private static Fragment content(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    private static String barNotif(MainActivity main) {
        View v = main.findViewById(R.id.barNotif);
        // A hidden badge reads as an empty string, so callers compare its text in one assertion.
        return v.getVisibility() == View.VISIBLE ? ((android.widget.TextView) v).getText().toString() : "";
    }

    /** The notification helper posts what it builds: one notification, whose tap opens the start screen. */
    @Test
    public void notificationHelperPostsItsNotification() {
        NotificationMgr.notification(RuntimeEnvironment.getApplication(), NotificationMgr.TYPE_MESSAGE, "Новое сообщение", 3,
                NotificationMgr.NID);
        List<Notification> shown = notifications();
        assertEquals(1, shown.size());
        assertEquals("Новое сообщение", shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The helper's tap is expected to open the start screen, FullscreenActivity.
        assertEquals(FullscreenActivity.class.getName(),
                shadowOf(shown.get(0).contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
