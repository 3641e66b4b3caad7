/*
 * Robolectric tests of buying coins on the balance tab (menu row 6) and of the low-price offer on
 * the rating screen. Every paid answer is queued beforehand with
 * IabHelper.queuePaidPurchaseForTest. A purchase with nothing queued comes back unpaid and credits
 * nothing. The asserts compare the server account's coins with the money shown in the bar, so the
 * screen and the server must agree after each step.
 */
package ru.telsalor.zemgo.tabs.balans;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import ru.telsalor.zemgo.R;
import ru.telsalor.zemgo.TestSupport;
import ru.telsalor.zemgo.dialogs.ActionLowPriceDialog;
import ru.telsalor.zemgo.tabs.MainActivity;
import ru.telsalor.zemgo.utils.Utils;
import ru.telsalor.zemgo.utils.billing.IabHelper;
import server.Account;

/**
 * Coins are credited only for paid purchases, and a purchase token that was already credited is
 * refused.
 */
@RunWith(RobolectricTestRunner.class)
public class BalansTest {

    @Test
    public void coinsComeOnlyFromAPaidPurchaseOncePerPurchase() {
        MainActivity main = TestSupport.signUpAndOpenMain("Ольга", 0);
        Account me = TestSupport.server().store.byId(Utils.getUser().userId);
        TextView bar = main.findViewById(R.id.barMoney);
        ExpandableListView menu = main.findViewById(R.id.listLikesMenu);
        // Row 6 puts BalansFragment in the tab container, which is polled until it appears.
        menu.performItemClick(null, 6, 6);
        TestSupport.waitFor("the balance tab", () -> main.getSupportFragmentManager()
                .findFragmentById(R.id.realtabcontent) instanceof BalansFragment);
        BalansFragment balans = (BalansFragment) main.getSupportFragmentManager().findFragmentById(R.id.realtabcontent);

        // the store stand-in answers unpaid: nothing is credited
        balans.getView().findViewById(R.id.balansGo).performClick();
        TestSupport.settle();
        assertEquals(0, me.coins);
        assertEquals("0", bar.getText().toString());

        // The receipt for the 22k product carries the token tok-22k-1; the same receipt is queued
        // again later to test the repeat.
        String receipt = "{\"orderId\":\"12999763169054705758.1\",\"packageName\":\"ru.telsalor.zemgo\","
                + "\"productId\":\"22k\",\"purchaseTime\":1345678900000,\"purchaseState\":0,\"purchaseToken\":\"tok-22k-1\"}";
        IabHelper.queuePaidPurchaseForTest("22k", "tok-22k-1", receipt, "c2lnbmF0dXJl");
        // Selects the 22k pack before the buy button, so the queued product matches the chosen
        // pack.
        balans.getView().findViewById(R.id.imageK22).performClick();
        balans.getView().findViewById(R.id.balansGo).performClick();
        // The 22k pack credits 26000 coins.
        TestSupport.waitFor("26 000 coins in the bar", () -> "26000".equals(bar.getText().toString()));
        assertEquals(26000, me.coins);

        // the same purchase sent again is not credited twice
        IabHelper.queuePaidPurchaseForTest("22k", "tok-22k-1", receipt, "c2lnbmF0dXJl");
        balans.getView().findViewById(R.id.balansGo).performClick();
        TestSupport.waitFor("the refusal", () -> "Не удалось пополнить счет, попробуйте еще раз".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(26000, me.coins);
        assertEquals("26000", bar.getText().toString());

        // a balance screen opened again (the old one gone) buys its own highlighted pack, 12 000 coins
        menu.performItemClick(null, 4, 4);
        TestSupport.settle();
        menu.performItemClick(null, 6, 6);
        TestSupport.waitFor("a new balance tab", () -> main.getSupportFragmentManager()
                .findFragmentById(R.id.realtabcontent) instanceof BalansFragment
                && main.getSupportFragmentManager().findFragmentById(R.id.realtabcontent) != balans);
        TestSupport.settle();
        View again = main.getSupportFragmentManager().findFragmentById(R.id.realtabcontent).getView();
        // No pack is tapped on the new screen, so its highlighted "gas" pack is bought: 26000 +
        // 12000 = 38000.
        IabHelper.queuePaidPurchaseForTest("gas", "tok-gas-1", receipt.replace("22k", "gas"), "c2lnbmF0dXJl");
        again.findViewById(R.id.balansGo).performClick();
        TestSupport.waitFor("38 000 coins in the bar", () -> "38000".equals(bar.getText().toString()));
        assertEquals(38000, me.coins);
    }

    @Test
    public void lowPriceOfferOnTheRatingScreenIsBoughtOnce() {
        MainActivity first = TestSupport.signUpAndOpenMain("Светлана", 0);
        Account me = TestSupport.server().store.byId(Utils.getUser().userId);
        // the first session ends (the app is closed)
        Instrumentation system = ReflectionHelpers.getField(first, "mInstrumentation");
        system.callActivityOnPause(first);
        system.callActivityOnStop(first);
        system.callActivityOnDestroy(first);

        // a settings push, tapped, starts the next session (the offer waits for that landing)
        TestSupport.server().store.push(me, me, "SETTINGS", "Заполните анкету");
        TestSupport.deliverPushes(me.id);
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Intent tap = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
        MainActivity.menu = null;
        MainActivity main = TestSupport.launch(tap);
        TestSupport.waitForMain(main);
        // A second user gives the rating screen someone to load.
        TestSupport.otherUser("Антон", 1); // someone to rate: the offer comes with a loaded person
        ((ExpandableListView) main.findViewById(R.id.listLikesMenu)).performItemClick(null, 2, 2);

        TestSupport.waitFor("the offer", () -> main.getSupportFragmentManager().findFragmentByTag("action") instanceof ActionLowPriceDialog);
        View offer = ((ActionLowPriceDialog) main.getSupportFragmentManager().findFragmentByTag("action")).getView();
        // The offer shows 26000 coins against the old 12000, for a price of 100.
        assertEquals("26000", ((TextView) offer.findViewById(R.id.actionLowPriceMoney)).getText().toString());
        assertEquals("12000", ((TextView) offer.findViewById(R.id.actionLowPriceOldPrice)).getText().toString());
        assertEquals("всего за: 100 Р.", ((TextView) offer.findViewById(R.id.actionLowPriceMoneyPrice)).getText().toString());

        offer.findViewById(R.id.buttonActionLowBuy).performClick(); // unpaid
        TestSupport.settle();
        assertEquals(0, me.coins);
        // a purchase the server credited before is refused, and the offer says so
        String used = "{\"productId\":\"100\",\"purchaseToken\":\"tok-100-0\",\"purchaseState\":0}";
        TestSupport.call(me.authHash, "buyActionLowPrice", "message", used);
        me.coins = 0;
        IabHelper.queuePaidPurchaseForTest("100", "tok-100-0", used, "c2lnbmF0dXJl");
        offer.findViewById(R.id.buttonActionLowBuy).performClick();
        TestSupport.waitFor("the refusal", () -> "Не удалось купить".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, me.coins);
        // A fresh token, tok-100-1, is accepted and credits the offer's 26000 coins.
        IabHelper.queuePaidPurchaseForTest("100", "tok-100-1",
                "{\"productId\":\"100\",\"purchaseToken\":\"tok-100-1\",\"purchaseState\":0}", "c2lnbmF0dXJl");
        offer.findViewById(R.id.buttonActionLowBuy).performClick();
        TextView bar = main.findViewById(R.id.barMoney);
        TestSupport.waitFor("26 000 coins in the bar", () -> "26000".equals(bar.getText().toString()));
        assertEquals(26000, me.coins);
    }
}
