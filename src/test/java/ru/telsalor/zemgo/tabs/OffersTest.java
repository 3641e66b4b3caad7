/*
 * Robolectric tests that drive the main screen's people menu and a profile photo, and check the
 * offer dialogs that the fragment manager holds under the tag "action". Each test signs a user up
 * through TestSupport, taps a menu row or a photo, and polls with TestSupport.waitFor until the
 * offer dialog is attached. It then reads the dialog's text or taps its buttons. Purchase results
 * are read from the server's own Account record, looked up by the id in Utils.getUser(), so the
 * asserts check what the server stored rather than what the screen shows.
 */
package ru.telsalor.zemgo.tabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import ru.telsalor.zemgo.R;
import ru.telsalor.zemgo.TestSupport;
import ru.telsalor.zemgo.dialogs.ActionTwoLowPriceDialog;
import ru.telsalor.zemgo.dialogs.ActionVisitorsDialog;
import ru.telsalor.zemgo.tabs.balans.BaseBalansTab;
import ru.telsalor.zemgo.tabs.balans.PaidServicesTest;
import ru.telsalor.zemgo.tabs.profile.UserProfileFragment;
import ru.telsalor.zemgo.utils.Utils;
import server.Account;
import server.Server;

/** The offers of the people screens: two services for the price of one, and the visitors offer. */
@RunWith(RobolectricTestRunner.class)
public class OffersTest {

    @Test
    public void twoForOneOfferAfterTheFirstSearchPageIsBought() {
        Server server = TestSupport.server();
        // Any search handler already registered is kept; the fallback below answers only a first
        // page with no people and no next page.
        if (server.handler("search") == null) {
            // until the search area is there: an empty first page, which is enough for the offer
            server.register("search", c -> {
                JsonObject data = new JsonObject();
                data.add("peoples", new JsonArray());
                data.addProperty("hasNextPage", false);
                return data;
            });
        }
        // The 8000 starting coins cover the 7500 price shown below, leaving 8000 - 7500 = 500,
        // which is checked after the purchase.
        MainActivity main = PaidServicesTest.signUpWithCoins("Фёдор", 8000);
        // This is the server-side record that the purchase changes, so its fields can be read
        // directly once the purchase is done.
        Account me = server.store.byId(Utils.getUser().userId);
        ((ExpandableListView) main.findViewById(R.id.listLikesMenu)).performItemClick(null, 1, 1);

        // A one-element array lets the polling lambda hand the found fragment out, since a lambda
        // cannot assign a local variable.
        DialogFragment[] offer = new DialogFragment[1];
        TestSupport.waitFor("the offer", () -> {
            Fragment f = main.getSupportFragmentManager().findFragmentByTag("action");
            // Both the fragment type and its Dialog are required, because getDialog() stays null
            // until the fragment has built its dialog; the assignment stores the fragment as a
            // side effect of the check.
            return f instanceof ActionTwoLowPriceDialog && (offer[0] = (DialogFragment) f).getDialog() != null;
        });
        Dialog dialog = offer[0].getDialog();
        assertEquals("НЕВИДИМОСТЬ", text(dialog, R.id.textActionFirst));
        assertEquals("3 дня", text(dialog, R.id.textCountActionFirst));
        assertEquals("НАВЕРХ", text(dialog, R.id.textActionSecond));
        assertEquals("7500", text(dialog, R.id.textActionPriceTwoLow));

        dialog.findViewById(R.id.buttonActionTwoLowBuy).performClick();
        // The "Куплено" toast marks the end of the purchase, so the account fields are only read
        // after it appears.
        TestSupport.waitFor("the purchase", () -> "Куплено".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(500, me.coins);
        assertEquals(3, me.countInvisibles);
        assertEquals(3, me.countUps);
        // Both time limits must lie in the future, which means each service was switched on and
        // not only counted.
        assertTrue(me.invisibleUntil > System.currentTimeMillis() && me.upUntil > System.currentTimeMillis());
    }

    @Test
    public void visitorsOfferOnAProfileLeadsToTheBalance() throws Exception {
        Server server = TestSupport.server();
        // Creates another user with a photo, so the rating screen has someone to show.
        RatingTest.person(server, "Рита", 0);
        MainActivity main = TestSupport.signUpAndOpenMain("Кирилл", 1);
        TextView name = main.findViewById(R.id.textNameUser);
        // A non-empty name means a person has loaded; only then does tapping the photo open a
        // profile.
        TestSupport.waitFor("someone to grade", () -> name.getText().length() > 0);

        main.findViewById(R.id.imageRandomUser).performClick();
        DialogFragment[] offer = new DialogFragment[1];
        TestSupport.waitFor("the visitors offer", () -> {
            Fragment f = main.getSupportFragmentManager().findFragmentByTag("action");
            return f instanceof ActionVisitorsDialog && (offer[0] = (DialogFragment) f).getDialog() != null;
        });
        // The photo tap put the profile fragment in the content frame, with the offer dialog shown
        // above it.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content) instanceof UserProfileFragment);
        // Tapping this offer button must replace the content with a balance tab, which the next
        // wait checks.
        offer[0].getDialog().findViewById(R.id.buttonActionOnInvisible).performClick();
        TestSupport.waitFor("the balance", () ->
                main.getSupportFragmentManager().findFragmentById(R.id.content) instanceof BaseBalansTab);
    }

    /**
     * Reads a TextView in the dialog as a String; the cast fails if the id points at another kind
     * of view.
     */
    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** The main screen was open and closed once before (its flags reset): the offer is still shown. */
    @Test
    public void twoForOneOfferAfterAnEarlierMainScreenClosed() {
        PaidServicesTest.signUpWithCoins("Глеб", 8000);
        // A separate MainActivity is run through setup, waited on, and then taken through pause,
        // stop and destroy, so the second launch starts after a full lifecycle.
        ActivityController<MainActivity> earlier = Robolectric.buildActivity(MainActivity.class).setup();
        TestSupport.waitForMain(earlier.get());
        earlier.pause().stop().destroy();
        // The static menu is cleared before the new launch, as the other tests do before they
        // build a fresh MainActivity.
        MainActivity.menu = null;
        MainActivity main = TestSupport.launch(MainActivity.class);
        TestSupport.waitForMain(main);
        ((ExpandableListView) main.findViewById(R.id.listLikesMenu)).performItemClick(null, 1, 1);
        // Only the dialog's type is checked here; its contents are covered by the first test.
        TestSupport.waitFor("the offer", () -> main.getSupportFragmentManager().findFragmentByTag("action")
                instanceof ActionTwoLowPriceDialog);
    }
}
