/*
 * Exercises MainActivity after sign-up: the start chain that fills the top bar and menus from
 * server counters, navigation from each left-menu entry, the back button, filling a missing city
 * from a location, sized image loading in ImageLoader, and recreation by the system. Screens are
 * opened through openMain, which signs up a new user, or openMain(null), which launches again for
 * the stored user and waits with waitForMain. clickMenu opens the left menu when needed and clicks
 * a group or child row by its flat position; check then compares the fragment in R.id.content with
 * the expected class and, for PeoplesFragment, with the list it reports as opened. The
 * PlaceGeocoder shadow answers every reverse lookup with one place.
 */
package ru.telsalor.zemgo.tabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import ru.telsalor.zemgo.R;
import ru.telsalor.zemgo.TestSupport;
import ru.telsalor.zemgo.tabs.balans.BaseBalansTab;
import ru.telsalor.zemgo.tabs.balans.NevidimostFragment;
import ru.telsalor.zemgo.tabs.menu.FriendsFragment;
import ru.telsalor.zemgo.tabs.message.MessagesFragment;
import ru.telsalor.zemgo.tabs.profile.AvatarFragment;
import ru.telsalor.zemgo.tabs.settings.FeedbackFragment;
import ru.telsalor.zemgo.tabs.settings.SettingsFragment;
import ru.telsalor.zemgo.utils.ImageLoader;
import ru.telsalor.zemgo.utils.LocationUser;
import ru.telsalor.zemgo.utils.Utils;
import server.Account;
import server.Server;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /** After a sign-up the app is opened again: the start chain reads the stand-in's counters and coins. */
    @Test
    public void startChainFillsBarMenusAndDefaultScreen() {
        // The first sign-up only makes the account; the counters are then set on the server and
        // read when the screen is opened again.
        openMain();
        Account me = TestSupport.server().store.byId(Utils.getUser().userId);
        me.coins = 120;
        me.friendsRequests = 2;
        me.unreadedDialogs = 1;
        me.visitors = 3;
        MainActivity main = openMain(null);

        assertTrue(content(main) instanceof StarsFragment);
        assertEquals("120", text(main, R.id.barMoney));
        // barNotif shows the sum of friend requests, unread dialogs and visitors: 2 + 1 + 3 = 6.
        assertEquals("6", text(main, R.id.barNotif));
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.friend_list) instanceof FriendsFragment);
        main.findViewById(R.id.settings).performClick();
        TestSupport.settle();
        assertTrue(MainActivity.menu.isMenuShowing());
        // Group rows 3, 4 and 5 show the friend request, unread dialog and visitor counts
        // respectively.
        assertEquals("2", badge(3));
        assertEquals("1", badge(4));
        assertEquals("3", badge(5));
    }

    @Test
    public void everyMenuEntryOpensItsScreen() {
        MainActivity main = openMain();
        // Each row gives the menu group, the expected fragment class and, for PeoplesFragment, the
        // list getOpened must report (0 where unused); group 5 only expands, so its children are
        // checked below.
        Object[][] groups = {{1, PeoplesFragment.class, MainActivity.PEOPLES}, {2, StarsFragment.class, 0},
                {3, PeoplesFragment.class, MainActivity.FRIENDS}, {4, MessagesFragment.class, 0},
                {6, BaseBalansTab.class, 0}, {7, FeedbackFragment.class, 0}, {8, SettingsFragment.class, 0},
                {0, AvatarFragment.class, 0}};
        for (Object[] g : groups) {
            clickMenu(main, (Integer) g[0], -1);
            check(main, g);
        }
        // a screen of the balance's store, left through the menu
        clickMenu(main, 6, -1);
        // Tab 1 of the balance screen's TabHost shows a fragment in R.id.realtabcontent whose
        // imageNevidimost opens NevidimostFragment in R.id.content.
        TabHost tabs = content(main).getView().findViewById(android.R.id.tabhost);
        tabs.getTabWidget().getChildTabViewAt(1).performClick();
        TestSupport.settle();
        main.getSupportFragmentManager().findFragmentById(R.id.realtabcontent).getView()
                .findViewById(R.id.imageNevidimost).performClick();
        TestSupport.settle();
        check(main, new Object[] {"store", NevidimostFragment.class, 0});
        // Leaving the store screen through the menu must replace it with StarsFragment.
        clickMenu(main, 2, -1);
        check(main, new Object[] {2, StarsFragment.class, 0});
        int[] likes = {MainActivity.LIKES, MainActivity.I_LIKES, MainActivity.MUTUAL, MainActivity.VISITORS};
        for (int child = 0; child < likes.length; child++) {
            // Group 5 is clicked first to expand it so its child rows exist in the list, then the
            // child; clickMenu reopens the left menu each time, since each navigation closes it.
            clickMenu(main, 5, -1);
            clickMenu(main, 5, child);
            check(main, new Object[] {"5/" + child, PeoplesFragment.class, likes[child]});
        }
    }

    @Test
    public void backClosesMenusPopsScreenAndTwoBacksLeave() {
        MainActivity main = openMain();
        main.findViewById(R.id.settings).performClick();
        // The first back press closes the open left menu instead of leaving the screen.
        main.onBackPressed();
        assertFalse(MainActivity.menu.isMenuShowing());

        clickMenu(main, 4, -1);
        // On the messages screen the message button opens the other side menu, menuFriends, which
        // back must close as well.
        main.findViewById(R.id.message).performClick();
        assertTrue(MainActivity.menuFriends.isMenuShowing());
        main.onBackPressed();
        assertFalse(MainActivity.menuFriends.isMenuShowing());

        clickMenu(main, 0, -1);
        // From the profile screen the friends-count button opens the friends list; back must pop
        // it and show AvatarFragment again, so the list was put on the back stack.
        main.findViewById(R.id.buttonProfileCountFriends).performClick();
        TestSupport.settle();
        assertEquals(MainActivity.FRIENDS, ((PeoplesFragment) content(main)).getOpened());
        main.onBackPressed();
        TestSupport.settle();
        assertTrue(content(main) instanceof AvatarFragment);

        // With nothing left to pop, the first back only shows the exit toast and the second one
        // finishes the activity.
        main.onBackPressed();
        assertEquals(main.getString(R.string.exit_app), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    /** A fresh user signed up and the main screen opened on that device. */
    private static MainActivity openMain() {
        Utils.setUser(null); // a user left by another test would end TestSupport's wait at once
        return TestSupport.signUpAndOpenMain("Ира", 0);
    }

    /** The main screen opened again for the stored user. */
    private static MainActivity openMain(Void relaunch) {
        // The earlier screen's menu is cleared before the new activity is launched for the stored
        // user.
        MainActivity.menu = null;
        MainActivity main = TestSupport.launch(MainActivity.class);
        TestSupport.waitForMain(main);
        return main;
    }

    /** Opens the left menu from the bar and taps a group (child -1) or a child of it. */
    private static void clickMenu(MainActivity main, int group, int child) {
        if (!MainActivity.menu.isMenuShowing()) {
            main.findViewById(R.id.settings).performClick();
            TestSupport.settle();
        }
        ExpandableListView list = (ExpandableListView) MainActivity.menu.findViewById(R.id.listLikesMenu);
        // Packed positions name a group alone or a group and child; getFlatListPosition turns that
        // into a row index that also counts the expanded children of earlier groups.
        long packed = child < 0 ? ExpandableListView.getPackedPositionForGroup(group)
                : ExpandableListView.getPackedPositionForChild(group, child);
        int flat = list.getFlatListPosition(packed);
        // getChildAt takes an index among the visible rows, hence the first visible position is
        // subtracted; a row scrolled off screen would give null.
        View row = list.getChildAt(flat - list.getFirstVisiblePosition());
        // performItemClick with the row and its id goes through the list's own click handling, so
        // a group click expands or collapses it and a child click opens its screen.
        list.performItemClick(row, flat, list.getItemIdAtPosition(flat));
        TestSupport.settle();
    }

    private static void check(MainActivity main, Object[] entry) {
        Fragment f = content(main);
        // The entry label in the message shows which menu row failed.
        assertEquals("menu entry " + entry[0], entry[1], f.getClass());
        if (f instanceof PeoplesFragment) {
            assertEquals("menu entry " + entry[0], entry[2], ((PeoplesFragment) f).getOpened());
        }
        // Every navigation from the menu is expected to close it.
        assertFalse(MainActivity.menu.isMenuShowing());
    }

    private static Fragment content(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** The count badge of a left-menu group row. */
    private static String badge(int group) {
        ExpandableListView list = (ExpandableListView) MainActivity.menu.findViewById(R.id.listLikesMenu);
        // The same flat-position arithmetic as in clickMenu picks the group's row among the
        // visible ones.
        View row = list.getChildAt(list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group))
                - list.getFirstVisiblePosition());
        TextView count = (TextView) row.findViewById(R.id.countSettings);
        // A hidden badge reads as the empty string.
        return count.getVisibility() == View.VISIBLE ? count.getText().toString() : "";
    }

    /** A place found for the first location fills the city of a user the server sent without one. */
    @Test
    @Config(shadows = PlaceGeocoder.class)
    public void locationFillsAMissingCity() {
        openMain();
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Both the user's city and geoCity are cleared, so only the location update can fill them
        // in.
        Utils.getUser().city = null;
        LocationUser.geoCity = null;
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(57.04);
        here.setLongitude(34.96);
        // simulateLocation delivers the fix to the listeners registered with the LocationManager;
        // settle then lets the geocoder lookup run.
        shadowOf(lm).simulateLocation(here);
        TestSupport.settle();
        // The expected city is the locality that PlaceGeocoder returns.
        assertEquals("Торжок", Utils.getUser().city);
    }

    /** An image asked for at a size is decoded from the whole download, scaled down. */
    @Test
    public void sizedImageLoads() throws Exception {
        Server server = TestSupport.server();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 400 by 300 image is asked for at 100 by 100; the expected width 133 matches scaling
        // the height 300 to 100 and the width by the same factor, 400 × 100 / 300 = 133 after
        // truncation.
        ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", png);
        // putFile stores the bytes on the server, and fileUrl gives the address they are
        // downloaded from.
        String url = server.store.fileUrl(server.store.putFile(png.toByteArray()));
        Object[] result = new Object[1];
        // Both callbacks set result, so the wait ends on an error too; the cast below then fails
        // with ClassCastException on the "error" string.
        new ImageLoader(RuntimeEnvironment.getApplication()).getImage(url, new ImageLoader.LazyListener() {
            @Override
            public void load(Bitmap b) {
                result[0] = b;
            }

            @Override
            public void error(Exception ex) {
                result[0] = "error";
            }
        }, new ImageLoader.Size(100, 100));
        TestSupport.waitFor("the image", () -> result[0] != null);
        assertEquals(133, ((Bitmap) result[0]).getWidth());
    }

    /** The main screen made again by the system (process restore): its menus and screen come back. */
    @Test
    public void mainScreenMadeAgainBySystemKeepsItsMenus() {
        openMain();
        MainActivity.menu = null;
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        TestSupport.waitForMain(controller.get());
        // recreate destroys the activity and builds a new one from its saved state;
        // controller.get() returns the new instance, so waitForMain runs again on it.
        controller.recreate();
        MainActivity main = controller.get();
        TestSupport.waitForMain(main);
        assertTrue(content(main) instanceof StarsFragment);
        // The fragment in the left menu frame must have its list again after the recreation.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.menu_frame).getView().findViewById(R.id.listLikesMenu) != null);
    }

    /** The geocoder's answer for any location: one place. */
    @Implements(Geocoder.class)
    public static class PlaceGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address a = new Address(Locale.getDefault());
            a.setLocality("Торжок");
            a.setCountryName("Россия");
            return Collections.singletonList(a);
        }
    }
}
