/*
 * Robolectric tests for paid services bought from the store tab of the balance screen. Each test
 * signs a user up, sets that account's coins directly in the server store, and walks the left menu
 * to the store tab to open one service tile. It then presses buy and accepts the price dialog. It
 * checks the toast, the money bar and the live Account record that me() returns. signUpWithCoins
 * must run before me(), because me() reads the signed-in user. openTile, confirm and bar are the
 * steps all tests share, and GiftsTest reuses signUpWithCoins.
 */
package ru.telsalor.zemgo.tabs.balans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.telsalor.zemgo.R;
import ru.telsalor.zemgo.TestSupport;
import ru.telsalor.zemgo.tabs.MainActivity;
import ru.telsalor.zemgo.tabs.photo.PhotoGalleryActivity;
import ru.telsalor.zemgo.tabs.profile.MyProfileTest;
import ru.telsalor.zemgo.utils.Utils;
import ru.telsalor.zemgo.utils.tasks.LoginTask;
import server.Account;
import server.Server;

/** Paid services bought for coins from the balance screen's store tab. */
@RunWith(RobolectricTestRunner.class)
public class PaidServicesTest {

    /**
     * One day in milliseconds, which is 86,400,000. The expiry checks compare an until-time with
     * now plus whole days and allow a one-minute tolerance.
     */
    private static final long DAY = 24L * 3600 * 1000;

    @Test
    public void lightUpChargesOnTheServerOnly() {
        MainActivity main = signUpWithCoins("Антон", 6000);
        Account me = me();
        Fragment screen = openTile(main, R.id.imageZasvetis, ZasvetisFragment.class);
        TextView buy = screen.getView().findViewById(R.id.onZasvetis);
        assertEquals("Засветиться", buy.getText().toString());

        // the server checks the balance itself: the app's copy is out of date here
        me.coins = 4000;
        // The toast count is taken before the click, so the equal count at the later assert proves
        // the refusal showed no toast at all.
        int toasts = ShadowToast.shownToastCount();
        buy.performClick();
        confirm("Стоимость 5000 монет.");
        // There is no toast to wait for here, so the wait ends when the confirm dialog has closed
        // and the request has been answered.
        TestSupport.waitFor("the refusal", () -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertEquals(4000, me.coins);
        // A refused purchase must leave the expiry untouched at zero as well as leave the coins
        // unchanged.
        assertEquals(0, me.lightUpUntil);

        // With 6000 coins the same 5000-coin purchase goes through: 6000 - 5000 = 1000, which both
        // the bar and the server record must show.
        me.coins = 6000;
        buy.performClick();
        confirm("Стоимость 5000 монет.");
        TestSupport.waitFor("the light up", () -> "Запрос отправлен!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("1000", bar(main));
        assertEquals(1000, me.coins);
        // The light-up must end about one day from now, within 60 seconds either way.
        assertTrue(Math.abs(me.lightUpUntil - System.currentTimeMillis() - DAY) < 60_000);
    }

    @Test
    public void upLiftsThePlaceInTheOwnCity() throws Exception {
        Server server = TestSupport.server();
        // The viewer whose search result is checked. searchPlace asks the server as this user, so
        // the place is the one another user of the same city sees.
        JsonObject petr = TestSupport.otherUser("Пётр", 1);
        server.store.byId(petr.get("id").getAsString()).city = "Торжок";
        MainActivity main = signUpWithCoins("Семён", 10000);
        Account me = me();
        me.city = "Торжок";
        // newer than Семён, so above him in the city's search
        server.store.byId(TestSupport.otherUser("Оля", 0).get("id").getAsString()).city = "Торжок";
        server.store.byId(TestSupport.otherUser("Вера", 0).get("id").getAsString()).city = "Торжок";
        Fragment screen = openTile(main, R.id.imageUp, UpFragment.class);
        TextView title = screen.getView().findViewById(R.id.textTitle);
        // The place is counted from 1. The two later-made users stand above the buyer, so the
        // title starts with place 3.
        TestSupport.waitFor("the place", () -> title.getText().toString().startsWith("Ваша анкета занимает 3 место"));
        assertEquals(3, searchPlace(petr, me));

        // Choosing three days sets the price shown to 6000, and 10000 - 6000 = 4000 is what the
        // bar and server hold afterwards.
        screen.getView().findViewById(R.id.day3).performClick();
        assertEquals("6000", ((TextView) screen.getView().findViewById(R.id.textMoneyBalans)).getText().toString());
        screen.getView().findViewById(R.id.onInvisible).performClick();
        confirm("Стоимость 6000 монет.");
        TestSupport.waitFor("the up", () -> "Запрос отпрален удачно".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("4000", bar(main));
        assertEquals(4000, me.coins);
        // After a three-day purchase the server counts 3 ups, and upUntil lies three days ahead.
        assertEquals(3, me.countUps);
        assertTrue(Math.abs(me.upUntil - System.currentTimeMillis() - 3 * DAY) < 60_000);

        // Going back and opening the tile again makes a new UpFragment, which asks for the place
        // afresh. Only then can the title show place 1.
        main.onBackPressed();
        TestSupport.waitFor("the balance", () -> content(main) instanceof BaseBalansTab && content(main).getView() != null);
        TextView again = openTile(main, R.id.imageUp, UpFragment.class).getView().findViewById(R.id.textTitle);
        TestSupport.waitFor("the new place", () -> again.getText().toString().startsWith("Ваша анкета занимает 1 место"));
        assertEquals(1, searchPlace(petr, me));
    }

    /** The place (from 1) of who in the search of Торжок that viewer sees. */
    private static int searchPlace(JsonObject viewer, Account who) {
        // The search runs under the viewer's authHash, and the array of people comes from
        // response.data.peoples.
        JsonArray found = TestSupport.call(viewer.get("authHash").getAsString(), "search", "city", "Торжок")
                .getAsJsonObject("response").getAsJsonObject("data").getAsJsonArray("peoples");
        for (int i = 0; i < found.size(); i++) {
            // The index is 0-based, so a match at index 2 returns place 3. If no entry matches,
            // the loop ends and 0 is returned.
            if (who.id.equals(found.get(i).getAsJsonObject().get("id").getAsString())) return i + 1;
        }
        return 0;
    }

    @Test
    public void invisibilityIsRefusedWithoutCoinsThenBought() {
        MainActivity main = signUpWithCoins("Глеб", 3000);
        Account me = me();
        Fragment screen = openTile(main, R.id.imageNevidimost, NevidimostFragment.class);
        TextView buy = screen.getView().findViewById(R.id.onInvisible);
        // Three days cost 7500, which is more than the 3000 coins held. The buy button turns into
        // a top-up offer instead of a purchase.
        screen.getView().findViewById(R.id.day3).performClick();
        assertEquals("7500", ((TextView) screen.getView().findViewById(R.id.textMoneyBalans)).getText().toString());
        assertEquals("Не хватает монет. Пополнить?", buy.getText().toString());

        // One day costs 2500, which fits in 3000. The label switches back to the purchase text,
        // and after buying 3000 - 2500 = 500 remains.
        screen.getView().findViewById(R.id.day1).performClick();
        assertEquals("Включить невидимость", buy.getText().toString());
        buy.performClick();
        confirm("Стоимость 2500 монет.");
        TestSupport.waitFor("invisibility", () -> "Запрос отпрален удачно".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("500", bar(main));
        assertEquals(500, me.coins);
        assertEquals(1, me.countInvisibles);
        assertTrue(Math.abs(me.invisibleUntil - System.currentTimeMillis() - DAY) < 60_000);
    }

    @Test
    public void starsAreBoughtForAHundredCoinsEach() {
        MainActivity main = signUpWithCoins("Денис", 1000);
        Account me = me();
        Fragment screen = openTile(main, R.id.imageStar, StarsFragment.class);
        TextView buy = screen.getView().findViewById(R.id.firstPlace);
        assertEquals("Занять первое место", buy.getText().toString());
        buy.performClick();
        // The whole 1000-coin balance buys the first-place offer. At 100 coins a star that gives
        // the 10 stars checked below, and the bar shows 0.
        confirm("Стоимость 1000 монет.");
        TestSupport.waitFor("the stars", () -> "Запрос отправлен!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("0", bar(main));
        assertEquals(0, me.coins);
        assertEquals(10, me.countStars);
    }

    /** Signs up through LoginTask, gives the account coins on the stand-in, then opens the main screen. */
    public static MainActivity signUpWithCoins(String name, int coins) {
        Server server = TestSupport.server();
        // The static menu is cleared before a new main screen starts, as every launch of
        // MainActivity in these tests does.
        MainActivity.menu = null;
        // The signed-in user is dropped first, so the wait for a non-null user passes only on the
        // account made by this task.
        Utils.setUser(null);
        LoginTask task = new LoginTask(RuntimeEnvironment.getApplication(), TestSupport.email(), "secret", name, 1, null);
        task.execute();
        TestSupport.waitFor("sign-up", () -> task.getStatus() == AsyncTask.Status.FINISHED && Utils.getUser() != null);
        // The coins are set after sign-up but before the main screen is launched, so the balance
        // it loads already holds the given amount.
        server.store.byId(Utils.getUser().userId).coins = coins;
        MainActivity main = TestSupport.launch(MainActivity.class);
        TestSupport.waitForMain(main);
        return main;
    }

    private static Account me() {
        // This is the store's own record, so its fields change as the server handles later calls.
        // It needs a signed-in user.
        return TestSupport.server().store.byId(Utils.getUser().userId);
    }

    private static Fragment content(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    /** "Баланс" in the left menu (unless it is open), the store tab, then one of its tiles. */
    private static Fragment openTile(MainActivity main, int tile, Class<?> screen) {
        // The left menu is used only if the balance screen is not already the content. After a
        // back press it is already shown and is reused.
        if (!(content(main) instanceof BaseBalansTab)) {
            ((ExpandableListView) main.findViewById(R.id.listLikesMenu)).performItemClick(null, 6, 6);
            TestSupport.waitFor("the balance", () -> content(main) instanceof BaseBalansTab && content(main).getView() != null);
        }
        TabHost tabs = content(main).getView().findViewById(android.R.id.tabhost);
        // a tap on the store tab (Robolectric's TabHost keeps no tab buttons to click)
        tabs.setCurrentTab(1);
        // Idling the main looper runs the tab switch's pending fragment work, so the store
        // fragment exists when it is looked up below.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment store = main.getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
        assertTrue(store instanceof StoreTabFragment);
        store.getView().findViewById(tile).performClick();
        // Waiting for a view as well as the class means the returned fragment's views can be
        // searched at once.
        TestSupport.waitFor(screen.getSimpleName(), () -> screen.isInstance(content(main)) && content(main).getView() != null);
        return content(main);
    }

    private static void confirm(String message) {
        // This needs a confirm dialog shown by the last click. The message is matched exactly,
        // price text included, before the positive button is pressed.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static String bar(MainActivity main) {
        // The coin count shown in the main screen's top bar, read as text.
        return ((TextView) main.findViewById(R.id.barMoney)).getText().toString();
    }

    @Test
    public void starsGoToAPhotoPickedInTheGallery() throws Exception {
        MainActivity main = signUpWithCoins("Ефим", 1000);
        // One photo is uploaded through the server call before the screen opens, so the gallery
        // has exactly one item to pick.
        TestSupport.call(Utils.getUser().authHash, "uploadPhoto", "file", MyProfileTest.base64(MyProfileTest.png()));
        Fragment screen = openTile(main, R.id.imageStar, StarsFragment.class);
        // Pending tasks are finished so the stars screen has loaded what it needs before its
        // avatar is tapped.
        TestSupport.waitForTasks();
        screen.getView().findViewById(R.id.avatarZasvetis).performClick();
        // The tap starts the gallery by intent. That intent is taken from the activity's started
        // list and launched by hand.
        Intent open = shadowOf(main).getNextStartedActivity();
        PhotoGalleryActivity gallery = TestSupport.launch(open);
        GridView grid = gallery.findViewById(R.id.gridPhoto);
        TestSupport.waitFor("the gallery", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1);
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.imageSearchItem).performClick();
        // The gallery's result intent is handed back to the main activity as the answer to the
        // same request, as the system would deliver it.
        shadowOf(main).receiveResult(open, Activity.RESULT_OK, shadowOf(gallery).getResultIntent());

        screen.getView().findViewById(R.id.firstPlace).performClick();
        confirm("Стоимость 1000 монет.");
        TestSupport.waitFor("the stars", () -> "Запрос отправлен!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(10, me().countStars);
    }
}
