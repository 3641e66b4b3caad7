/*
 * Robolectric tests for gifts. The catalogue (GiftsFragment) is reached from a user's context
 * dialog or profile and sends a gift for coins after a price dialog. The received list
 * (UserGiftsFragment) is reached from a profile counter, a tapped gift notification or the side
 * menu's last row, and it loads further pages on a pull-up. sendGift drives the catalogue and
 * returns the toast that follows. shown waits until a fragment of a class is the content. remake
 * rebuilds the shown fragment from its class name and a parcelled copy of its arguments, the way
 * the system rebuilds a screen. Accounts are live server store records read after each call.
 */
package ru.telsalor.zemgo.tabs.gifts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ru.telsalor.zemgo.R;
import ru.telsalor.zemgo.TestSupport;
import ru.telsalor.zemgo.adapters.GiftsAdapter;
import ru.telsalor.zemgo.dialogs.ContextDialog;
import ru.telsalor.zemgo.models.Push;
import ru.telsalor.zemgo.models.PushType;
import ru.telsalor.zemgo.tabs.MainActivity;
import ru.telsalor.zemgo.tabs.balans.PaidServicesTest;
import ru.telsalor.zemgo.tabs.profile.UserProfileFragment;
import ru.telsalor.zemgo.utils.Utils;
import ru.telsalor.zemgo.utils.gson_objects.GiftsBean;
import ru.telsalor.zemgo.utils.gson_objects.User;
import ru.telsalor.zemgo.utils.gson_objects.UserGiftsBean;
import server.Account;

/** Sending gifts for coins and seeing a user's received gifts, as a user runs them. */
@RunWith(RobolectricTestRunner.class)
public class GiftsTest {

    @Test
    public void sendGiftsFromContextMenuAndProfileForCoins() {
        // 70 coins cover a 10-coin rose and a 50-coin bear, which leaves 10, too few for a second
        // bear.
        MainActivity main = PaidServicesTest.signUpWithCoins("Олег", 70);
        Account me = TestSupport.server().store.byId(Utils.getUser().userId);
        Account ira = account(TestSupport.otherUser("Ира", 0));
        Account ksenia = account(TestSupport.otherUser("Ксения", 0));

        // "send a gift" in a user's context menu
        ContextDialog menu = new ContextDialog(user(me, ksenia), MainActivity.PEOPLES, null);
        menu.show(main.getSupportFragmentManager(), "context");
        // Settling lets the dialog build its view before its gift entry is looked up.
        TestSupport.settle();
        menu.getView().findViewById(R.id.contextGifts).performClick();
        assertEquals("Подарок отправлен!", sendGift(main, "rose", "Стоимость 10 монет."));
        assertEquals(1, ksenia.giftsCount);
        assertEquals(60, me.coins);
        // The app's own copy of the user money must follow the charge too: 70 - 10 = 60.
        assertEquals("60", Utils.getUser().getUserMoney());

        // "gifts" on another user's profile
        main.openOtherUser(user(me, ira), null);
        UserProfileFragment profile = shown(main, UserProfileFragment.class);
        TestSupport.waitForTasks();
        // The profile's gift counter starts at 0 for a user who has received nothing yet.
        assertEquals("0", text(profile, R.id.textProfileCountGifts));
        profile.getView().findViewById(R.id.buttonProfileGifts).performClick();
        assertEquals("Подарок отправлен!", sendGift(main, "bear", "Стоимость 50 монет."));
        assertEquals(1, ira.giftsCount);
        assertEquals(10, me.coins);
        assertEquals(1, ksenia.giftsCount);
        // giftsCount and gifts both stand at 1 here. The second test shows gifts dropping to 0
        // once the receiver opens the list, while giftsCount is the total.
        assertEquals(1, ira.gifts);
        // takePushes empties the user's queued pushes, and exactly one of them must be of type
        // GIFT.
        List<String> pushes = TestSupport.server().store.takePushes(ira.id);
        assertEquals(1, pushes.stream().filter(p -> p.contains("\"type\":\"GIFT\"")).count());

        // not enough coins: refused by the stand-in, nothing charged
        assertEquals("Не удалось отправить подарок.", sendGift(main, "bear", "Стоимость 50 монет."));
        assertEquals(10, me.coins);
        assertEquals(1, ira.giftsCount);
        assertEquals("10", Utils.getUser().getUserMoney());

        // back on the profile, its gift counter opens her gifts
        main.onBackPressed();
        UserProfileFragment again = shown(main, UserProfileFragment.class);
        // Going back makes the profile ask for its count again, so the wait ends only when the new
        // value 1 arrives.
        TestSupport.waitFor("the new count", () -> "1".equals(text(again, R.id.textProfileCountGifts)));
        again.getView().findViewById(R.id.buttonProfileCountGifts).performClick();
        UserGiftsFragment received = shown(main, UserGiftsFragment.class);
        GridView grid = grid(received);
        TestSupport.waitFor("her gifts", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1);
        // The one received gift names its sender's first name.
        assertEquals("Олег", ((UserGiftsBean.UserGift) grid.getAdapter().getItem(0)).from.firstName);
    }

    @Test
    public void receivedGiftsOpenFromPushNewestFirstPaged() {
        MainActivity main = signUp("Ника", 0);
        Account me = TestSupport.server().store.byId(Utils.getUser().userId);
        String[] senders = {"Артём", "Борис", "Глеб"};
        for (String name : senders) {
            JsonObject sender = TestSupport.otherUser(name, 1);
            // Each sender gets 1000 coins, more than the 5 × 10 = 50 that five roses cost.
            account(sender).coins = 1000;
            for (int i = 0; i < 5; i++) {
                JsonObject r = TestSupport.call(sender.get("authHash").getAsString(), "sendGift", "userId", me.id, "type", "rose");
                assertTrue(r.getAsJsonObject("response").get("result").getAsBoolean());
            }
        }
        // Three senders times five roses each gives 15 unseen gifts.
        assertEquals(15, me.gifts);

        TestSupport.deliverPushes(me.id);
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(nm).getAllNotifications();
        // All 15 gift pushes end in a single shown notification.
        assertEquals(1, shown.size());
        // The intent saved in the notification's PendingIntent is what a tap would start. It is
        // launched below as a fresh main screen.
        Intent tap = shadowOf(shown.get(0).contentIntent).getSavedIntent();

        // tapping the notification opens the main screen on my received gifts
        MainActivity.menu = null;
        MainActivity opened = TestSupport.launch(tap);
        TestSupport.waitForMain(opened);
        UserGiftsFragment gifts = shown(opened, UserGiftsFragment.class);
        GridView grid = grid(gifts);
        // The first page holds 14 gifts, newest first. The last sender's gifts lead, so item 0 is
        // from the third name.
        TestSupport.waitFor("the first page", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 14);
        assertEquals("Глеб", gift(grid, 0).from.firstName);
        // Opening the list clears the server's unseen count and the app's GIFT push count.
        assertEquals(0, me.gifts);
        assertEquals(0, Push.getPushByType(PushType.GIFT));

        // pulling up at the end of the grid loads the next page
        grid.setSelection(13);
        TestSupport.settle();
        pullUp((PullToRefreshGridView) gifts.getView().findViewById(R.id.gridGifts));
        TestSupport.waitFor("the second page", () -> grid.getAdapter().getCount() == 15);
        // The 15th gift, at index 14, is the oldest one, so it comes from the first sender.
        assertEquals("Артём", gift(grid, 14).from.firstName);

        // the side menu's last row shows the newest gift, and "see all" opens the list again
        ExpandableListView menu = opened.getWindow().getDecorView().findViewById(R.id.listLikesMenu);
        // The adapter builds the last group's row directly, with no layout needed. That row is the
        // newest-gift card.
        View card = menu.getExpandableListAdapter().getGroupView(menu.getExpandableListAdapter().getGroupCount() - 1, false, null, menu);
        assertEquals("Глеб", ((TextView) card.findViewById(R.id.giftMenuUserName)).getText().toString());
        card.findViewById(R.id.giftMenuUserSeeAll).performClick();
        // The content must become a different fragment than the one shown, since "see all"
        // replaces the list with a new one.
        TestSupport.waitFor("the list again", () -> opened.getSupportFragmentManager().findFragmentById(R.id.content) != gifts);
        GridView again = grid(shown(opened, UserGiftsFragment.class));
        TestSupport.waitFor("the first page", () -> again.getAdapter() != null && again.getAdapter().getCount() == 14);
    }

    /** Picks the gift in the catalogue, confirms its price and returns the toast that follows. */
    private static String sendGift(MainActivity main, String type, String price) {
        GiftsFragment gifts = shown(main, GiftsFragment.class);
        GridView grid = grid(gifts);
        // The catalogue loads asynchronously, so the search waits for at least one item.
        TestSupport.waitFor("the catalogue", () -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        ListAdapter items = grid.getAdapter();
        int position = -1;
        // The loop keeps the last position whose type matches. If none matches, position stays -1.
        for (int i = 0; i < items.getCount(); i++) {
            if (type.equals(((GiftsBean.Gift) items.getItem(i)).type)) {
                position = i;
            }
        }
        grid.performItemClick(null, position, position);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(price, shadowOf(confirm).getMessage().toString());
        // The toast count before the press lets the wait end on the first new toast, whether it
        // reports success or failure.
        int toasts = ShadowToast.shownToastCount();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor("the answer", () -> ShadowToast.shownToastCount() > toasts);
        return ShadowToast.getTextOfLatestToast();
    }

    private static void pullUp(PullToRefreshGridView view) {
        // A finger goes down at y 300 and moves up to y 100 over 150 ms, which pulls the grid's
        // bottom end and asks for the next page.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 300, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 200, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 100, 100, 0));
    }

    /**
     * TestSupport.signUpAndOpenMain, with the user of an earlier test in this sandbox dropped first:
     * its wait for the signed-in user would otherwise pass at once on the stale one.
     */
    private static MainActivity signUp(String name, int gender) {
        Utils.setUser(null);
        return TestSupport.signUpAndOpenMain(name, gender);
    }

    private static <T extends Fragment> T shown(MainActivity main, Class<T> cls) {
        // A one-element array lets the lambda hand back the fragment it saw on its last check.
        Fragment[] found = new Fragment[1];
        TestSupport.waitFor(cls.getSimpleName(), () -> {
            Fragment f = main.getSupportFragmentManager().findFragmentById(R.id.content);
            found[0] = f;
            return cls.isInstance(f) && f.getView() != null;
        });
        return cls.cast(found[0]);
    }

    private static GridView grid(Fragment f) {
        // The pull-to-refresh view wraps the real GridView, whose adapter holds the items.
        return ((PullToRefreshGridView) f.getView().findViewById(R.id.gridGifts)).getRefreshableView();
    }

    private static UserGiftsBean.UserGift gift(GridView grid, int position) {
        return (UserGiftsBean.UserGift) grid.getAdapter().getItem(position);
    }

    private static String text(Fragment f, int id) {
        return ((TextView) f.getView().findViewById(id)).getText().toString();
    }

    private static Account account(JsonObject json) {
        return TestSupport.server().store.byId(json.get("id").getAsString());
    }

    /** The user as the app's lists get it from the stand-in. */
    private static User user(Account viewer, Account target) {
        // The user is fetched by increment id under the viewer's authHash, and response.data is
        // parsed into the app's User class.
        JsonObject r = TestSupport.call(viewer.authHash, "getUserInfoByIncrementId", "incrementId", String.valueOf(target.incrementId));
        return new Gson().fromJson(r.getAsJsonObject("response").get("data"), User.class);
    }

    @Test
    public void catalogueAdapterMadeWithoutAListLaysOutEmpty() {
        // The adapter is given a null list. After measure and layout the grid must have no child
        // views, which shows the null list counts as empty.
        GridView grid = new GridView(RuntimeEnvironment.getApplication());
        grid.setAdapter(new GiftsAdapter(RuntimeEnvironment.getApplication(), null));
        // Plain ints used as measure specs carry the UNSPECIFIED mode, with sizes 480 and 800.
        grid.measure(480, 800);
        grid.layout(0, 0, 480, 800);
        assertEquals(0, grid.getChildCount());
    }

    @Test
    public void cataloguePullUpKeepsOneCopyAndScreensMadeAgainKeepTheirUser() {
        MainActivity main = PaidServicesTest.signUpWithCoins("Марк", 100);
        Account me = TestSupport.server().store.byId(Utils.getUser().userId);
        Account ksenia = account(TestSupport.otherUser("Ксения", 0));
        ContextDialog menu = new ContextDialog(user(me, ksenia), MainActivity.PEOPLES, null);
        menu.show(main.getSupportFragmentManager(), "context");
        TestSupport.settle();
        menu.getView().findViewById(R.id.contextGifts).performClick();
        GiftsFragment catalogue = shown(main, GiftsFragment.class);
        GridView grid = grid(catalogue);
        TestSupport.waitFor("the catalogue", () -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        // The catalogue's size before the pull-up. A pull-up must not add a second copy of the
        // same items.
        int size = grid.getAdapter().getCount();
        pullUp((PullToRefreshGridView) catalogue.getView().findViewById(R.id.gridGifts));
        TestSupport.waitForTasks();
        assertEquals(size, grid.getAdapter().getCount());

        // The catalogue is rebuilt from its arguments alone. The rose still reaching the same
        // recipient shows that the recipient travels in those arguments.
        remake(main, catalogue);
        assertEquals("Подарок отправлен!", sendGift(main, "rose", "Стоимость 10 монет."));
        assertEquals(1, ksenia.giftsCount);

        main.openUserGifts(String.valueOf(ksenia.incrementId));
        // The received list, opened by increment id and then rebuilt, must still load that user's
        // single gift.
        GridView received = grid(remake(main, shown(main, UserGiftsFragment.class)));
        TestSupport.waitFor("her gift", () -> received.getAdapter() != null && received.getAdapter().getCount() == 1);
    }

    @Test
    public void giftScreenOpenedTwiceStillSendsAfterBack() {
        MainActivity main = PaidServicesTest.signUpWithCoins("Савва", 100);
        Account me = TestSupport.server().store.byId(Utils.getUser().userId);
        Account ira = account(TestSupport.otherUser("Ира", 0));
        main.openOtherUser(user(me, ira), null);
        UserProfileFragment profile = shown(main, UserProfileFragment.class);
        TestSupport.waitForTasks();
        View gifts = profile.getView().findViewById(R.id.buttonProfileGifts);
        // The gifts button is tapped twice in a row before anything settles.
        gifts.performClick();
        gifts.performClick();
        shown(main, GiftsFragment.class);
        TestSupport.waitForTasks();
        // After one back press a catalogue must still be the content and must still send to the
        // profile's user.
        main.onBackPressed();
        assertEquals("Подарок отправлен!", sendGift(main, "rose", "Стоимость 10 монет."));
        assertEquals(1, ira.giftsCount);
    }

    /**
     * What the system does with the fragment shown when it makes the screen again, done for that
     * fragment alone: the shown one goes, and a new one is made from its class name and its
     * arguments, kept in a parcel.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T remake(MainActivity main, T shown) {
        // Writing the arguments to a parcel and reading them back gives a separate copy, as after
        // a process restart. A null arguments bundle reads back as null.
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(shown.getArguments());
        parcel.setDataPosition(0);
        // The fragment's class loader is passed so any parcelable values in the bundle can be read
        // back.
        Bundle args = parcel.readBundle(shown.getClass().getClassLoader());
        parcel.recycle();
        FragmentManager fm = main.getSupportFragmentManager();
        // This pops the top back stack entry, so the shown fragment must have been added as the
        // last back stack transaction.
        fm.popBackStackImmediate();
        T again = (T) Fragment.instantiate(main, shown.getClass().getName(), args);
        fm.beginTransaction().replace(R.id.content, again).addToBackStack(null).commit();
        // Pending work is run at once, so the returned fragment is attached and has its view when
        // the caller uses it.
        fm.executePendingTransactions();
        return again;
    }
}
