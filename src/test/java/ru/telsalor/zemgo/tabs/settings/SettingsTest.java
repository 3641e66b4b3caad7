/*
 * Robolectric tests that drive the settings and feedback screens by clicks, as a user would, then
 * check both the views and the accounts that the in-process server keeps. Each test signs up a
 * fresh user with TestSupport.signUpAndOpenMain. It opens a left-menu group with openMenu, picks a
 * settings tab with selectTab, and gets the fragment on screen with shown, which polls both
 * content containers. Asynchronous work is awaited by polling with TestSupport.waitFor, settle or
 * waitForTasks. Two tests replace a server handler with a delayed or altered one and put the
 * original back in finally, so later tests see the normal handler.
 */
package ru.telsalor.zemgo.tabs.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.telsalor.zemgo.R;
import ru.telsalor.zemgo.TestSupport;
import ru.telsalor.zemgo.enter.EnterActivity;
import ru.telsalor.zemgo.tabs.MainActivity;
import ru.telsalor.zemgo.tabs.profile.AvatarFragment;
import ru.telsalor.zemgo.utils.Utils;
import ru.telsalor.zemgo.utils.db.HelperFactory;
import server.Account;
import server.Server;
import server.Settings;

/** Settings (general, profile, verification) and feedback, as a user runs them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Covers the general tab: the push and sound switches decide whether a delivered push makes a
     * notification and a vibration, and clearing the cache and signing out follow.
     */
    @Test
    public void generalSettingsPushSoundAndExit() throws Exception {
        MainActivity main = TestSupport.signUpAndOpenMain("Олег", 1);
        Account me = TestSupport.server().store.byId(Utils.getUser().userId);
        // A second account is needed only as the sender of the pushes below.
        Account other = TestSupport.server().store.byId(TestSupport.otherUser("Ира", 0).get("id").getAsString());
        openMenu(main, 8);
        selectTab(main, 2);
        GeneralSettingsFragment general = shown(main, GeneralSettingsFragment.class);
        TextView push = general.getView().findViewById(R.id.generalSettingsPush);
        // A newly signed-up user starts with pushes enabled.
        assertTrue(push.isSelected());

        // push off: a push arrives and no notification is shown; the switch is stored
        push.performClick();
        assertFalse(push.isSelected());
        // The switch is checked in the local user row as well as on the view, so it persists
        // beyond the screen.
        assertFalse(HelperFactory.getHelper().getUserDao().getMyUser().push);
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        TestSupport.server().store.push(me, other, "LIKE", "Ира оценила вас");
        // Delivering right after queueing lets the notification count be checked at once; zero
        // here shows the disabled switch suppressed it.
        TestSupport.deliverPushes(me.id);
        assertEquals(0, shadowOf(notifications).size());
        // push on, sound off: the next one is shown without vibration; with sound on it vibrates
        push.performClick();
        general.getView().findViewById(R.id.generalSettingsSound).performClick();
        assertFalse(HelperFactory.getHelper().getUserDao().getMyUser().sound);
        Vibrator vibrator = (Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE);
        TestSupport.server().store.push(me, other, "LIKE", "Ира оценила вас снова");
        TestSupport.deliverPushes(me.id);
        // The count is 1, not 2, because the push sent while pushes were off left no notification.
        assertEquals(1, shadowOf(notifications).size());
        assertFalse(shadowOf(vibrator).isVibrating());
        // Sound goes back on, so the third push is expected to vibrate.
        general.getView().findViewById(R.id.generalSettingsSound).performClick();
        TestSupport.server().store.push(me, other, "LIKE", "Ира пишет вам");
        TestSupport.deliverPushes(me.id);
        assertTrue(shadowOf(vibrator).isVibrating());

        general.getView().findViewById(R.id.buttonClearCash).performClick();
        assertEquals("Кэш очищен", ShadowToast.getTextOfLatestToast());

        general.getView().findViewById(R.id.buttonExitProfile).performClick();
        Intent[] next = new Intent[1];
        // The one-slot array lets the lambda store the intent, since a lambda may only capture
        // effectively final locals; the condition assigns and tests in one step.
        TestSupport.waitFor("the sign-in screen", () -> (next[0] = shadowOf(main).getNextStartedActivity()) != null);
        assertEquals(EnterActivity.class.getName(), next[0].getComponent().getClassName());
        // Signing out clears the in-memory user, the local database row and the server-side auth
        // hash.
        assertNull(Utils.getUser());
        assertNull(HelperFactory.getHelper().getUserDao().getMyUser());
        assertNull(me.authHash);
        assertTrue(main.isFinishing());
    }

    @Test
    public void profileSettingsSavedAndShownAgain() {
        // Fills every field of the profile form, saves, and checks the stored account, the own
        // profile screen, the reopened form and a fresh app start.
        MainActivity main = TestSupport.signUpAndOpenMain("Саша", 1);
        Account me = TestSupport.server().store.byId(Utils.getUser().userId);
        openMenu(main, 8);
        ProfileSettingsFragment settings = shown(main, ProfileSettingsFragment.class);
        View v = settings.getView();
        EditText name = v.findViewById(R.id.textProfileSettingsName);
        // The form is filled asynchronously from the server; editing before this point could have
        // the loaded values overwrite the edits.
        TestSupport.waitFor("the form", () -> "Саша".equals(name.getText().toString()));

        // an empty name is refused by the screen
        name.setText("");
        v.findViewById(R.id.buttonSaveProfileSettings).performClick();
        // The empty-name check runs before any request, so the toast is there without waiting.
        assertEquals("Поле с именем не может быть пуcтым", ShadowToast.getTextOfLatestToast());

        name.setText("Аня");
        v.findViewById(R.id.radioButtonWoman).performClick();
        ((EditText) v.findViewById(R.id.textProfileSettingsLastName)).setText("Петрова");
        ((EditText) v.findViewById(R.id.textProfileSettingsCity)).setText("Казань");
        ((EditText) v.findViewById(R.id.textProfileSettingsHeight)).setText("170");
        ((EditText) v.findViewById(R.id.textProfileSettingsAbout)).setText("Люблю горы");
        // Spinner positions map to the server values asserted below: lookingFor 0 gives 1,
        // searchFor 2 gives "SERIOUS", alcohol 2 gives "NEGATIVE", smoke 1 gives "POSITIVE".
        select(v, R.id.spinnerProfileSettingsLookingFor, 0);
        select(v, R.id.spinnerProfileSettingsSearchFor, 2);
        select(v, R.id.spinnerProfileSettingsAlcohol, 2);
        select(v, R.id.spinnerProfileSettingsSmoke, 1);
        v.findViewById(R.id.textProfileSettingsBirthday).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(1965, Calendar.APRIL, 12); // before 1970: a negative time
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Settling lets the dialog's date callback write the birthday into the form before the
        // save reads it.
        TestSupport.settle();
        v.findViewById(R.id.buttonSaveProfileSettings).performClick();
        TestSupport.waitFor("saved", () -> "Сохранено".equals(ShadowToast.getTextOfLatestToast()));

        assertEquals("Аня", me.firstName);
        assertEquals("Петрова", me.lastName);
        // Checking the woman radio button is stored as gender 0.
        assertEquals(0, me.gender);
        assertEquals("Казань", me.city);
        assertEquals(170, me.height);
        assertEquals("Люблю горы", me.about);
        assertEquals(1, me.lookingFor);
        assertEquals("SERIOUS", me.searchFor);
        assertEquals("NEGATIVE", me.drinking);
        assertEquals("POSITIVE", me.smoking);
        // The stored millis are read back in the default time zone, the same calendar the picker
        // used, so year, month and day should match exactly.
        Calendar birth = Calendar.getInstance();
        birth.setTimeInMillis(me.bdate);
        assertEquals(1965, birth.get(Calendar.YEAR));
        assertEquals(Calendar.APRIL, birth.get(Calendar.MONTH));
        assertEquals(12, birth.get(Calendar.DAY_OF_MONTH));
        Calendar now = Calendar.getInstance();
        // Age in whole years: month*100+day compares dates within a year. On 3 March (month 2) the
        // left side is 203, below APRIL*100+12 = 312, so the birthday has not come yet and one
        // year is taken off.
        int years = now.get(Calendar.YEAR) - 1965 - (now.get(Calendar.MONTH) * 100 + now.get(Calendar.DAY_OF_MONTH) < Calendar.APRIL * 100 + 12 ? 1 : 0);

        // the own profile screen shows the saved fields
        openMenu(main, 0);
        AvatarFragment profile = shown(main, AvatarFragment.class);
        TextView height = profile.getView().findViewById(R.id.textProfileHeightText);
        TestSupport.waitFor("the profile data", () -> "170".equals(height.getText().toString()));
        // Both sides are upper-cased so the check holds whatever letter case the profile view
        // displays.
        assertEquals("АНЯ ПЕТРОВА", text(profile.getView(), R.id.textProfileName).toUpperCase());
        assertEquals("КАЗАНЬ", text(profile.getView(), R.id.textProfileCity).toUpperCase());
        assertEquals("Люблю горы", text(profile.getView(), R.id.textProfileAboutText));

        // reopening the settings shows them again
        openMenu(main, 8);
        ProfileSettingsFragment again = shown(main, ProfileSettingsFragment.class);
        TestSupport.waitFor("the form", () -> "170".equals(text(again.getView(), R.id.textProfileSettingsHeight)));
        assertEquals("Аня", text(again.getView(), R.id.textProfileSettingsName));
        assertEquals("Казань", text(again.getView(), R.id.textProfileSettingsCity));
        assertEquals(2, ((Spinner) again.getView().findViewById(R.id.spinnerProfileSettingsSearchFor)).getSelectedItemPosition());
        assertTrue(((RadioButton) again.getView().findViewById(R.id.radioButtonWoman)).isChecked());
        // The expected birthday text is formatted from the stored millis with the same
        // Utils.getDate call, so the check does not depend on the date format.
        assertEquals(Utils.getDate(String.valueOf(me.bdate), true), text(again.getView(), R.id.textProfileSettingsBirthday));

        // the app started again reads the user anew: the own profile shows the age of that birthday
        MainActivity.menu = null;
        MainActivity next = TestSupport.launch(MainActivity.class);
        TestSupport.waitForMain(next);
        openMenu(next, 0);
        // The age text starts with the number and a space, so "years " avoids matching for example
        // 6 against 60.
        assertTrue(text(shown(next, AvatarFragment.class).getView(), R.id.textProfileAge).startsWith(years + " "));
    }

    @Test
    public void verificationByEmailPhoneAndPhoto() throws Exception {
        // Walks the verification tab through email, phone and photo, then checks the status the
        // server reports and the screen shown on reopening.
        MainActivity main = TestSupport.signUpAndOpenMain("Вера", 0);
        Account me = TestSupport.server().store.byId(Utils.getUser().userId);
        openMenu(main, 8);
        View tab = ((TabHost) main.getWindow().getDecorView().findViewById(android.R.id.tabhost)).getTabWidget()
                .getChildTabViewAt(1).findViewById(R.id.imageTabButton);
        // The background's current drawable is captured before selection, so a change in the
        // selected state shows up as a different object.
        Drawable unselected = tab.getBackground().getCurrent();
        selectTab(main, 1);
        assertNotSame(unselected, tab.getBackground().getCurrent()); // the selected tab looks different
        VerificationFragment verification = shown(main, VerificationFragment.class);
        View v = verification.getView();
        EditText input = v.findViewById(R.id.textVerify);
        // The test relies on these indices: 0 is the email step, 1 phone, 2 photo, 4 waiting for
        // the moderator.
        String[] steps = main.getResources().getStringArray(R.array.verif_text);
        TestSupport.waitFor("the email step", () -> steps[0].equals(text(v, R.id.textEnterVerify)));

        input.setText("vera@example.com");
        // The server prints the code instead of sending it; codeSentBy captures standard output
        // while the click runs.
        String emailCode = codeSentBy(() -> v.findViewById(R.id.sendVerif).performClick(), "vera@example.com");
        TestSupport.waitFor("the code entry", () -> "Введите код активации".equals(String.valueOf(input.getHint())));

        // a wrong code is refused, the right one passes
        input.setText(emailCode.equals("123456") ? "654321" : "123456");
        v.findViewById(R.id.sendVerif).performClick();
        TestSupport.waitFor("the refusal", () -> "Ошибка отправки, попробуйте еще раз".equals(ShadowToast.getTextOfLatestToast()));
        input.setText(emailCode);
        v.findViewById(R.id.sendVerif).performClick();
        TestSupport.waitFor("the phone step", () -> steps[1].equals(text(v, R.id.textEnterVerify)));

        input.setText("+79123456789");
        String phoneCode = codeSentBy(() -> v.findViewById(R.id.sendVerif).performClick(), "+79123456789");
        TestSupport.waitFor("the code entry", () -> "Введите код активации".equals(String.valueOf(input.getHint())));
        input.setText(phoneCode);
        v.findViewById(R.id.sendVerif).performClick();
        TestSupport.waitFor("the photo step", () -> steps[2].equals(text(v, R.id.textEnterVerify)));

        // the photo is picked in DialogPhoto, which hands its path to the screen
        v.findViewById(R.id.sendVerif).performClick();
        // The photo is written under the app's cache directory, where the app can read it.
        File photo = File.createTempFile("verif", ".png", RuntimeEnvironment.getApplication().getCacheDir());
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3});
        }
        // Calling dialogDismiss directly gives the fragment the path as the photo dialog would,
        // tagged as the verification-image request.
        verification.dialogDismiss(photo.getPath(), VerificationFragment.LOAD_VERIF_IMAGE);
        TestSupport.waitFor("waiting for the moderator", () -> steps[4].equals(text(v, R.id.textEnterVerify)));
        JsonObject status = TestSupport.call(me.authHash, "getVerifStatus").getAsJsonObject("response").getAsJsonObject("data");
        // All three steps are recorded, but the photo is not yet approved, so the account stays
        // unverified.
        assertTrue(status.get("email").getAsBoolean() && status.get("phone").getAsBoolean() && status.get("photo").getAsBoolean());
        assertFalse(status.get("photoApproved").getAsBoolean());
        assertFalse(me.verified);

        // the state the server reports is what the screen shows on reopening
        selectTab(main, 0);
        selectTab(main, 1);
        TestSupport.waitFor("waiting for the moderator", () -> {
            VerificationFragment f = (VerificationFragment) main.getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
            return f != null && f.getView() != null && steps[4].equals(text(f.getView(), R.id.textEnterVerify));
        });
    }

    @Test
    public void feedbackSentAndRatePrompt() {
        // Sends feedback through the form and checks the refusal of empty text, the stored record
        // and the rating prompt.
        MainActivity main = TestSupport.signUpAndOpenMain("Лев", 1);
        String myId = Utils.getUser().userId;
        openMenu(main, 7);
        FeedbackFragment feedback = shown(main, FeedbackFragment.class);
        View v = feedback.getView();
        ((EditText) v.findViewById(R.id.feedbackTitle)).setText("Отзыв о поиске");
        ((RatingBar) v.findViewById(R.id.feedbackRating)).setRating(5);
        // Title and rating are set, but an empty text is still refused.
        v.findViewById(R.id.feedbackSend).performClick();
        assertEquals("Текст не может быть пустым", ShadowToast.getTextOfLatestToast());

        ((EditText) v.findViewById(R.id.feedbackText)).setText("Удобно искать людей рядом");
        v.findViewById(R.id.feedbackSend).performClick();
        TestSupport.waitFor("the feedback sent", () -> "Сообщение отправлено".equals(ShadowToast.getTextOfLatestToast()));
        List<Settings.Feedback> stored = Settings.feedback(TestSupport.server());
        // The new feedback is the last entry, since the list is read right after sending.
        Settings.Feedback last = stored.get(stored.size() - 1);
        assertEquals(myId, last.userId);
        assertEquals("Удобно искать людей рядом", last.text);
        // A delta of 0 demands the exact rating of 5 stars.
        assertEquals(5f, last.point, 0f);
        // five stars lead to the rate-the-app prompt
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(rate);
        assertTrue(rate.isShowing());
        assertTrue(shadowOf(rate).getTitle().toString().startsWith("Оцените"));
    }

    /** Waits until a fragment of this class is shown (main content or settings tab). */
    private static <T extends Fragment> T shown(MainActivity main, Class<T> cls) {
        // The one-slot array carries the match out of the polling lambda.
        Fragment[] found = new Fragment[1];
        TestSupport.waitFor(cls.getSimpleName(), () -> {
            // R.id.content holds the screens opened from the menu, R.id.realtabcontent holds the
            // settings tabs; checking both lets callers wait for either kind.
            for (int id : new int[] {R.id.content, R.id.realtabcontent}) {
                Fragment f = main.getSupportFragmentManager().findFragmentById(id);
                // A non-null view is required, so callers can use getView immediately after the
                // wait.
                if (cls.isInstance(f) && f.getView() != null) {
                    found[0] = f;
                    return true;
                }
            }
            return false;
        });
        // If the wait times out, waitFor is expected to fail before this line, so found[0] is set
        // whenever the cast is reached.
        return cls.cast(found[0]);
    }

    /** Clicks a group of the left menu, as the user does. */
    private static void openMenu(MainActivity main, int group) {
        // The left menu is found in the decor view because it may not be inside any fragment on
        // screen.
        ExpandableListView list = main.getWindow().getDecorView().findViewById(R.id.listLikesMenu);
        // the row view is not used by the menu's listener (the hidden menu has laid out no rows)
        list.performItemClick(null, group, group);
        // Settling runs the fragment transaction the click starts, so shown can find the new
        // screen.
        TestSupport.settle();
    }

    /** Clicks a tab of the settings screen. */
    private static void selectTab(MainActivity main, int index) {
        TabHost tabs = main.getWindow().getDecorView().findViewById(android.R.id.tabhost);
        // Clicking the tab view goes through the TabHost's own listener, as a user tap would.
        tabs.getTabWidget().getChildTabViewAt(index).performClick();
        TestSupport.settle();
    }

    private static void select(View root, int spinner, int position) {
        Spinner s = root.findViewById(spinner);
        // Settling after setSelection lets the spinner's selection listener run before the form is
        // read or saved.
        s.setSelection(position);
        TestSupport.settle();
    }

    private static String text(View root, int id) {
        // Throws ClassCastException if the id names a view that is not a TextView.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Runs the action and returns the code the stand-in prints as mailed or texted to the address. */
    private static String codeSentBy(Runnable action, String address) {
        PrintStream old = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush makes each println reach the buffer at once, so the polling below can see it.
        System.setOut(new PrintStream(printed, true));
        // Pattern.quote is needed because addresses contain regex metacharacters such as + and the
        // dots of an email.
        Pattern code = Pattern.compile(Pattern.quote(address) + ": код подтверждения (\\d+)");
        try {
            action.run();
            Matcher[] m = new Matcher[1];
            // The buffer is decoded as UTF-8 because the printed message contains Cyrillic text.
            TestSupport.waitFor("the code", () -> (m[0] = code.matcher(printed.toString(StandardCharsets.UTF_8))).find());
            return m[0].group(1);
        } finally {
            // Standard output is restored even when the wait times out, so later tests still print
            // normally.
            System.setOut(old);
        }
    }

    @Test
    public void profileSettingsTakeClicksBeforeTheLoadAnUnsetBirthdayAndABadHeight() throws Exception {
        // Clicks on the profile form before its data arrives must not change the account; the
        // delayed answer also has no birthday, and an empty height is refused.
        MainActivity main = TestSupport.signUpAndOpenMain("Гриша", 1);
        Account me = TestSupport.server().store.byId(Utils.getUser().userId);
        // The original handler is kept so the replacement can build its answer from it and so it
        // can be put back afterwards.
        Server.Handler info = TestSupport.server().handler("getUserGeneralInfo");
        CountDownLatch loaded = new CountDownLatch(1);
        // The replacement blocks on the latch for up to 20 seconds, then removes bdate from the
        // normal answer, so the form loads with no birthday.
        TestSupport.server().register("getUserGeneralInfo", c -> { // answers late, with no birthday
            try {
                loaded.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            JsonObject data = (JsonObject) info.handle(c);
            data.remove("bdate");
            return data;
        });
        try {
            openMenu(main, 8);
            View v = shown(main, ProfileSettingsFragment.class).getView();
            // Gender, birthday and save are clicked while the server answer is still held back by
            // the latch.
            for (int id : new int[] {R.id.radioButtonWoman, R.id.textProfileSettingsBirthday, R.id.buttonSaveProfileSettings}) {
                v.findViewById(id).performClick();
            }
            // Releasing the latch lets the delayed answer arrive after the early clicks.
            loaded.countDown();
            TestSupport.waitFor("the form", () -> "Гриша".equals(text(v, R.id.textProfileSettingsName)));
            // Gender is still 1 (a man), so the early save did not send the woman radio choice.
            assertEquals(1, me.gender);
            assertEquals("не указана", text(v, R.id.textProfileSettingsBirthday));
            v.findViewById(R.id.textProfileSettingsBirthday).performClick();
            DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
            // With no birthday set, the picker opens at the current year.
            assertEquals(Calendar.getInstance().get(Calendar.YEAR), picker.getDatePicker().getYear());
            picker.dismiss();

            ((EditText) v.findViewById(R.id.textProfileSettingsName)).setText("Гоша");
            ((EditText) v.findViewById(R.id.textProfileSettingsHeight)).setText("");
            v.findViewById(R.id.buttonSaveProfileSettings).performClick();
            assertEquals("Рост указан неверно", ShadowToast.getTextOfLatestToast());
            // After pending tasks finish the name is still unchanged, so the refused save sent
            // nothing.
            TestSupport.waitForTasks();
            assertEquals("Гриша", me.firstName);
        } finally {
            // Counting down again releases the handler if the test failed before the first
            // release; on a count already at zero it has no effect.
            loaded.countDown();
            TestSupport.server().register("getUserGeneralInfo", info);
        }
    }

    @Test
    public void verificationPhotoRejectedByTheModeratorCanBeSentAgain() {
        // A status that reports the photo as turned down by the moderator brings the screen back
        // to the photo step, with a button for sending another.
        MainActivity main = TestSupport.signUpAndOpenMain("Даша", 0);
        Server.Handler status = TestSupport.server().handler("getVerifStatus");
        TestSupport.server().register("getVerifStatus", c -> { // a moderator turned the photo down
            @SuppressWarnings("unchecked")
            Map<String, Object> data = (Map<String, Object>) status.handle(c);
            // Marks every step as done and adds photoModeratorCanceled, so the status reads as a
            // rejected photo.
            for (String done : new String[] {"email", "waitForEmailConfirm", "phone", "photo", "photoModeratorCanceled"}) {
                data.put(done, true);
            }
            return data;
        });
        try {
            openMenu(main, 8);
            selectTab(main, 1);
            View v = shown(main, VerificationFragment.class).getView();
            String[] steps = main.getResources().getStringArray(R.array.verif_text);
            TestSupport.waitFor("the photo step", () -> steps[2].equals(text(v, R.id.textEnterVerify)));
            // The send button must be visible again so the user can send a new photo.
            assertEquals(View.VISIBLE, v.findViewById(R.id.sendVerif).getVisibility());
            assertEquals("Ваше фото не прошло верификацию, отправте другое.", text(v, R.id.sendVerif));
            v.findViewById(R.id.sendVerif).performClick();
            TestSupport.settle();
            // The click opens a fragment tagged "avatar"; its presence shows the photo picker
            // started.
            assertNotNull(main.getSupportFragmentManager().findFragmentByTag("avatar"));
        } finally {
            TestSupport.server().register("getVerifStatus", status);
        }
    }
}
