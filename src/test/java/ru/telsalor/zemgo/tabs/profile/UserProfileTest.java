/*
 * Robolectric tests of another user's profile, the visits and actions it sends to the fake server,
 * and the long-press dialog in people search. They reuse MyProfileTest's sign-in, menu, text and
 * image helpers. Targets get a random town through person, so a town search finds them. The viewer
 * then opens them by a grid tap or long-press, and the asserts check both the screen and the
 * server store (visits, pushes, winks, complaints). Screens replace each other in main's content
 * container, which content and waitForContent read. remade mimics the system re-creating a shown
 * dialog.
 */
package ru.telsalor.zemgo.tabs.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.telsalor.zemgo.tabs.profile.MyProfileTest.base64;
import static ru.telsalor.zemgo.tabs.profile.MyProfileTest.openMainAs;
import static ru.telsalor.zemgo.tabs.profile.MyProfileTest.openMenu;
import static ru.telsalor.zemgo.tabs.profile.MyProfileTest.png;
import static ru.telsalor.zemgo.tabs.profile.MyProfileTest.text;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import ru.telsalor.zemgo.R;
import ru.telsalor.zemgo.TestSupport;
import ru.telsalor.zemgo.tabs.MainActivity;
import ru.telsalor.zemgo.tabs.PeoplesFragment;
import ru.telsalor.zemgo.tabs.gifts.GiftsFragment;
import ru.telsalor.zemgo.tabs.gifts.UserGiftsFragment;
import ru.telsalor.zemgo.tabs.message.MessageFragment;
import ru.telsalor.zemgo.tabs.message.MessagesFragment;
import ru.telsalor.zemgo.tabs.photo.PhotoActivity;
import ru.telsalor.zemgo.tabs.photo.PhotoGalleryActivity;
import ru.telsalor.zemgo.utils.Utils;
import ru.telsalor.zemgo.utils.gson_objects.User;
import server.Account;
import server.People;

/** Issue 8: another user's profile, its visit and its actions, and the list's ContextDialog. */
@RunWith(RobolectricTestRunner.class)
public class UserProfileTest {

    @Test
    public void profileShowsInfoRecordsTheVisitAndTakesWinkAndComplaints() throws Exception {
        // A fresh random town keeps the search from matching accounts that other tests created in
        // the shared store.
        String town = town();
        JsonObject json = TestSupport.otherUser("Соня", 0);
        Account her = person(json, town);
        her.verified = true;
        her.giftsCount = 3;
        // One friend id makes the friends counter read 1.
        her.friendIds.add(TestSupport.otherUser("Рита", 0).get("id").getAsString());
        TestSupport.call(json.get("authHash").getAsString(), "uploadPhoto", "file", base64(png()));
        MainActivity main = openMainAs(TestSupport.otherUser("Макс", 1));
        String me = Utils.getUser().userId;
        UserProfileFragment profile = openFromSearch(main, town, her);
        View v = profile.getView();
        TestSupport.waitFor("her info", () -> text(v, R.id.textProfileCountGifts).equals("3"));
        assertEquals("Соня", text(v, R.id.textProfileName));
        assertEquals("1", text(v, R.id.textProfileCountPhotos));
        assertEquals("1", text(v, R.id.textProfileCountFriends));
        assertEquals("да", text(v, R.id.textVerificationText));
        // Opening the profile recorded a visit: the viewer is the first visitor id, the count is
        // 1, and exactly one push names VISITOR and the viewer.
        assertEquals(me, her.visitorIds.get(0));
        assertEquals(1, her.visitors);
        List<String> pushes = TestSupport.server().store.takePushes(her.id);
        assertTrue(pushes.size() == 1 && pushes.get(0).contains("\"VISITOR\"") && pushes.get(0).contains(me));

        v.findViewById(R.id.buttonProfileWink).performClick();
        // The toast text includes a trailing space and must match exactly.
        TestSupport.waitFor("the wink", () -> "Вы подмигнули ".equals(ShadowToast.getTextOfLatestToast()));
        People people = People.of(TestSupport.server().store);
        assertTrue(people.winks.stream().anyMatch(w -> w.fromId.equals(me) && w.toId.equals(her.id)));
        assertEquals(1, her.whoLikesMe);
        // The earlier takePushes call drained the visit push, so the like push is now first.
        assertTrue(TestSupport.server().store.takePushes(her.id).get(0).contains("\"LIKE\""));

        complain(main, v, R.id.complain_spam_user);
        complain(main, v, R.id.complain_user_avatar);
        // Both complaints go through the same dialog; the filter counts only those from this
        // viewer about this target with one of the two kinds.
        TestSupport.waitFor("the complaints", () -> people.complaints.stream().filter(c -> her.id.equals(c.targetId)
                && me.equals(c.fromId) && ("SPAM".equals(c.kind) || "AVATAR".equals(c.kind))).count() == 2);

        v.findViewById(R.id.buttonProfileCountFriends).performClick();
        main.getSupportFragmentManager().executePendingTransactions();
        PeoplesFragment friends = (PeoplesFragment) content(main);
        // The friends counter opens the people screen in FRIENDS mode.
        assertEquals(MainActivity.FRIENDS, friends.getOpened());
    }

    @Test
    public void messageGiftAndGiftsScreensOpenForThatUserAndAnInvisibleViewerLeavesNoVisit() throws Exception {
        String town = town();
        Account her = person(TestSupport.otherUser("Таня", 0), town);
        Account other = person(TestSupport.otherUser("Уля", 0), town);
        her.giftsCount = 1;
        MainActivity main = openMainAs(TestSupport.otherUser("Федя", 1));
        // The viewer is made invisible for an hour, and the test then expects no visit to be
        // recorded.
        TestSupport.server().store.byId(Utils.getUser().userId).invisibleUntil = System.currentTimeMillis() + 3600_000;
        PeoplesFragment search = search(main, town);

        contextDialog(main, search, her).findViewById(R.id.contextMessage).performClick();
        main.getSupportFragmentManager().executePendingTransactions();
        assertTrue(content(main) instanceof MessageFragment);
        // The message screen takes its user from a static field, checked here.
        assertEquals(her.id, MessagesFragment.user.userId);
        main.onBackPressed();
        // After back, the search screen is read again from the container instead of reusing the
        // earlier reference.
        search = (PeoplesFragment) waitForContent(main, PeoplesFragment.class);
        contextDialog(main, search, other).findViewById(R.id.contextGifts).performClick();
        main.getSupportFragmentManager().executePendingTransactions();
        assertTrue(content(main) instanceof GiftsFragment);
        assertEquals(other.id, GiftsFragment.toUser.userId);
        main.onBackPressed();
        search = (PeoplesFragment) waitForContent(main, PeoplesFragment.class);

        UserProfileFragment profile = open(main, search, her);
        View v = profile.getView();
        TestSupport.waitFor("her info", () -> text(v, R.id.textProfileCountGifts).equals("1"));
        assertEquals(0, her.visitors);
        assertTrue(her.visitorIds.isEmpty());
        v.findViewById(R.id.buttonProfileGifts).performClick();
        main.getSupportFragmentManager().executePendingTransactions();
        assertTrue(content(main) instanceof GiftsFragment);
        assertEquals(her.id, GiftsFragment.toUser.userId);
        main.onBackPressed();
        View again = waitForContent(main, UserProfileFragment.class).getView();
        TestSupport.waitFor("her info again", () -> text(again, R.id.textProfileCountGifts).equals("1"));
        // The gifts counter opens UserGiftsFragment, while the gifts button above opened
        // GiftsFragment.
        again.findViewById(R.id.buttonProfileCountGifts).performClick();
        main.getSupportFragmentManager().executePendingTransactions();
        assertTrue(content(main) instanceof UserGiftsFragment);
    }

    // helpers

    private static String town() {
        // Six characters of a random UUID, such as "Посёлок-3f2a9c", so each test searches its own
        // town.
        return "Посёлок-" + UUID.randomUUID().toString().substring(0, 6);
    }

    private static Account person(JsonObject json, String town) {
        Account a = TestSupport.server().store.byId(json.get("id").getAsString());
        a.city = town;
        // 27 years of 366 days, computed in long; this stays under 28 real years.
        a.bdate = System.currentTimeMillis() - 27L * 366 * 24 * 3600 * 1000;
        return a;
    }

    /** Opens "people", searches everyone in the town and returns the screen. */
    private static PeoplesFragment search(MainActivity main, String town) {
        PeoplesFragment people = openMenu(main, 1);
        // Lets the first loads finish before the filter is touched, so they cannot overwrite the
        // search.
        TestSupport.waitForTasks(); // the first list and the light users strip have loaded
        View filter = people.getView().findViewById(R.id.filter);
        // The filter may start hidden; the star toggle is tapped until the filter shows, at most
        // twice.
        for (int i = 0; i < 2 && filter.getVisibility() != View.VISIBLE; i++) main.findViewById(R.id.starsFilter).performClick();
        ((TextView) filter.findViewById(R.id.textCitySearch)).setText(town);
        filter.findViewById(R.id.radioButtonAll).performClick();
        filter.findViewById(R.id.buttonSearch).performClick();
        GridView grid = grid(people);
        // Requires the first item to be from the town, so a list left from before the search does
        // not pass the wait.
        TestSupport.waitFor("the town's people", () -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0
                && ((User) grid.getAdapter().getItem(0)).city.equals(town));
        return people;
    }

    private static UserProfileFragment openFromSearch(MainActivity main, String town, Account who) {
        return open(main, search(main, town), who);
    }

    /** Taps the user in the search grid. */
    private static UserProfileFragment open(MainActivity main, PeoplesFragment people, Account who) {
        GridView grid = grid(people);
        int i = position(grid, who);
        // Passes a freshly built item view, with both position and id set to the index.
        grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
        return (UserProfileFragment) waitForContent(main, UserProfileFragment.class);
    }

    /** Long-presses the user in the search grid; returns ContextDialog's view. */
    private static View contextDialog(MainActivity main, PeoplesFragment people, Account who) {
        GridView grid = grid(people);
        // position returns -1 until the user appears in the adapter.
        TestSupport.waitFor("the grid", () -> grid.getAdapter() != null && position(grid, who) >= 0);
        int i = position(grid, who);
        // The long-click listener is called directly instead of simulating a press.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getAdapter().getView(i, null, grid), i, i);
        TestSupport.settle();
        return ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("context_dialog")).getView();
    }

    private static void complain(MainActivity main, View profile, int button) {
        // On another user's profile, this button opens the complaint dialog tagged "spam".
        profile.findViewById(R.id.profileChangeAvatar).performClick();
        TestSupport.settle();
        ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("spam")).getView().findViewById(button).performClick();
        // The toast is checked right after the tap; the server side is waited for separately.
        assertEquals("Отправлено", ShadowToast.getTextOfLatestToast());
        TestSupport.settle();
    }

    private static GridView grid(PeoplesFragment people) {
        // The pull-to-refresh wrapper holds the actual GridView.
        return ((PullToRefreshGridView) people.getView().findViewById(R.id.gridPeoples)).getRefreshableView();
    }

    private static int position(GridView grid, Account who) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (((User) grid.getAdapter().getItem(i)).userId.equals(who.id)) return i;
        }
        return -1;
    }

    private static Fragment content(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    private static Fragment waitForContent(MainActivity main, Class<?> type) {
        TestSupport.waitFor(type.getSimpleName(), () -> type.isInstance(content(main)) && content(main).getView() != null);
        return content(main);
    }

    @Test
    public void galleryOfASecondProfileOpensItsOwnPhotosAndAProfileWithoutUserShowsMine() throws Exception {
        JsonObject first = TestSupport.otherUser("Ева", 0), second = TestSupport.otherUser("Лиза", 0);
        TestSupport.call(first.get("authHash").getAsString(), "uploadPhoto", "file", base64(png()));
        // The second user has two photos and the first user has one, so the counters tell the
        // profiles apart.
        for (int i = 0; i < 2; i++) TestSupport.call(second.get("authHash").getAsString(), "uploadPhoto", "file", base64(png()));
        JsonObject me = TestSupport.otherUser("Гена", 1);
        TestSupport.call(me.get("authHash").getAsString(), "uploadPhoto", "file", base64(png()));
        MainActivity main = openMainAs(me);
        // The first profile is opened before the second, so the gallery must follow the later
        // profile.
        openProfile(main, first, "1");
        View v = openProfile(main, second, "2").getView();
        v.findViewById(R.id.buttonProfileCountPhotos).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        PhotoGalleryActivity gallery = TestSupport.launch(open);
        GridView grid = gallery.findViewById(R.id.gridPhoto);
        TestSupport.waitFor("her gallery", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
        // Position 1 is the second photo, so the viewer reads "2 из 2".
        grid.getAdapter().getView(1, null, grid).findViewById(R.id.imageSearchItem).performClick();
        shadowOf(main).receiveResult(open, Activity.RESULT_OK, shadowOf(gallery).getResultIntent());
        PhotoActivity viewer = TestSupport.launch(shadowOf(main).getNextStartedActivity());
        assertEquals("2 из 2", text(viewer.getWindow().getDecorView(), R.id.photoCount));

        // A profile built without a user shows the signed-in user: one photo from the upload above
        // and no friends.
        main.getSupportFragmentManager().beginTransaction().replace(R.id.content, new UserProfileFragment(null, null)).commit();
        TestSupport.waitFor("my photos", () -> content(main).getView() != null
                && text(content(main).getView(), R.id.textProfileCountPhotos).equals("1"));
        TestSupport.waitForTasks();
        assertEquals("0", text(content(main).getView(), R.id.textProfileCountFriends));
    }

    private static Fragment openProfile(MainActivity main, JsonObject who, String photos) {
        // The server account is serialised to JSON and parsed as the client's User, which
        // openMainAs... openOtherUser then shows.
        main.openOtherUser(new Gson().fromJson(TestSupport.server().store.userJson(
                TestSupport.server().store.byId(who.get("id").getAsString()), false), User.class), null);
        main.getSupportFragmentManager().executePendingTransactions();
        Fragment f = content(main);
        TestSupport.waitFor("her profile", () -> f.getView() != null && text(f.getView(), R.id.textProfileCountPhotos).equals(photos));
        // The counters only take clicks once all loading tasks are done.
        TestSupport.waitForTasks(); // her info too: the counters take clicks after it
        return f;
    }

    @Test
    public void complaintDialogRemadeBySystemSendsTheComplaint() throws Exception {
        String town = town();
        Account her = person(TestSupport.otherUser("Яна", 0), town);
        MainActivity main = openMainAs(TestSupport.otherUser("Гоша", 1));
        View v = openFromSearch(main, town, her).getView();
        TestSupport.waitForTasks(); // her info is in, and with it the buttons
        v.findViewById(R.id.profileChangeAvatar).performClick();
        TestSupport.settle();
        // The complaint is sent from a re-made copy of the dialog rather than the one first shown.
        remade(main, "spam").getView().findViewById(R.id.complain_affront_user).performClick();
        assertEquals("Отправлено", ShadowToast.getTextOfLatestToast());
        People people = People.of(TestSupport.server().store);
        TestSupport.waitFor("the complaint", () -> people.complaints.stream().anyMatch(c -> her.id.equals(c.targetId)
                && Utils.getUser().userId.equals(c.fromId) && "AFFRONT".equals(c.kind)));
    }

    /**
     * The shown dialog as the system re-makes it when its activity is re-made: a new instance by
     * class name with the old one's arguments and saved state, over the same screen. For dialogs
     * over the main screen, whose other fragments a recreate() in this test would re-make too.
     */
    public static DialogFragment remade(FragmentActivity activity, String tag) {
        FragmentManager fm = activity.getSupportFragmentManager();
        DialogFragment old = (DialogFragment) fm.findFragmentByTag(tag);
        DialogFragment again = (DialogFragment) Fragment.instantiate(activity, old.getClass().getName(), old.getArguments());
        // The state is saved before dismiss, because saveFragmentInstanceState throws for a
        // fragment the manager no longer holds.
        again.setInitialSavedState(fm.saveFragmentInstanceState(old));
        old.dismiss();
        // Shown under the same tag, so later findFragmentByTag calls find only the new instance.
        again.show(fm, tag);
        TestSupport.settle();
        return again;
    }
}
