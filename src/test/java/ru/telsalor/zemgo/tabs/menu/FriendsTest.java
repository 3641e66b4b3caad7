/*
 * Robolectric tests for friends. They cover requests sent from a user's context dialog or profile,
 * and the pager of incoming requests that accepts or declines them. They cover the right menu's
 * friends list that opens a chat, with its letter index. They cover removal, including from a
 * context dialog the system rebuilt, and the friends grid's name filter and paging. Friendships
 * are made either through server calls (addUserInFriend, then getConfirmFriend by the receiver) or
 * directly in the store by befriend. openMenu, content, click and touch drive the screens, and the
 * checks read the live Account records.
 */
package ru.telsalor.zemgo.tabs.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ru.telsalor.zemgo.R;
import ru.telsalor.zemgo.TestSupport;
import ru.telsalor.zemgo.dialogs.ContextDialog;
import ru.telsalor.zemgo.tabs.MainActivity;
import ru.telsalor.zemgo.tabs.PeoplesFragment;
import ru.telsalor.zemgo.tabs.message.MessageFragment;
import ru.telsalor.zemgo.tabs.message.MessagesFragment;
import ru.telsalor.zemgo.tabs.profile.UserProfileFragment;
import ru.telsalor.zemgo.tabs.profile.UserProfileTest;
import ru.telsalor.zemgo.utils.Utils;
import ru.telsalor.zemgo.utils.gson_objects.User;
import server.Account;

@RunWith(RobolectricTestRunner.class)
public class FriendsTest {

    @Test
    public void requestFromContextDialogReachesTheOtherUser() {
        MainActivity main = TestSupport.signUpAndOpenMain("Анна", 0);
        JsonObject boris = TestSupport.otherUser("Борис", 1);
        Account b = TestSupport.server().store.byId(boris.get("id").getAsString());

        addFromContextDialog(main, boris);
        // The toast confirms the request, and the receiver's count of unread requests becomes 1.
        TestSupport.waitFor("the request toast", () -> "Запрос отправлен".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, b.friendsRequests);
        assertTrue(TestSupport.server().store.takePushes(b.id).stream().anyMatch(p -> p.contains("FRIEND_REQUEST")));
        JsonObject incoming = TestSupport.call(b.authHash, "getIncomingFriend", "page", "1", "perPage", "12");
        // The receiver's incoming list names the signed-in user as the sender of its first entry.
        assertEquals(Utils.getUser().userId, incoming.getAsJsonObject("response").getAsJsonArray("data").get(0)
                .getAsJsonObject().getAsJsonObject("from").get("id").getAsString());
        // Reading the incoming list under the receiver's hash brings the receiver's request count
        // back to 0.
        assertEquals(0, b.friendsRequests);

        // a second request to the same user is refused
        addFromContextDialog(main, boris);
        // The toast text is matched exactly as the app shows it, trailing space included.
        TestSupport.waitFor("the refusal toast", () -> "Не удалось оправить запрос ".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void incomingRequestsAreConfirmedOrRefused() {
        MainActivity main = TestSupport.signUpAndOpenMain("Дина", 0);
        String me = Utils.getUser().userId;
        // Row 3 of the left menu opens the friends screen.
        openMenu(main, 3);
        PeoplesFragment friends = content(main, PeoplesFragment.class);
        // The screen settles before the requests exist, so they reach it only through the pushes
        // delivered below.
        TestSupport.settle();

        JsonObject vera = TestSupport.otherUser("Вера", 0), gleb = TestSupport.otherUser("Глеб", 1);
        TestSupport.call(vera.get("authHash").getAsString(), "addUserInFriend", "userId", me);
        TestSupport.call(gleb.get("authHash").getAsString(), "addUserInFriend", "userId", me);
        TestSupport.deliverPushes(me);
        ViewPager requests = friends.getView().findViewById(R.id.gridAddPeoples);
        // Both requests appear in the pager as pages, counted by its adapter.
        TestSupport.waitFor("two requests", () -> requests.getAdapter() != null && requests.getAdapter().getCount() == 2);

        click(requests, "Вера", R.id.buttonNewFriendAccept);
        TestSupport.waitFor("the accept toast", () -> "Заявка принята".equals(ShadowToast.getTextOfLatestToast()));
        GridView grid = ((PullToRefreshGridView) friends.getView()
                .findViewById(R.id.gridPeoples)).getRefreshableView();
        // The accepted user becomes the single entry of the friends grid.
        TestSupport.waitFor("Вера among the friends", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1
                && "Вера".equals(((User) grid.getAdapter().getItem(0)).firstName));
        Account mine = TestSupport.server().store.byId(me);
        assertTrue(mine.friendIds.contains(vera.get("id").getAsString()));
        // Acceptance is stored on both sides of the friendship.
        assertTrue(TestSupport.server().store.byId(vera.get("id").getAsString()).friendIds.contains(me));

        TestSupport.waitFor("one request left", () -> requests.getAdapter().getCount() == 1);
        click(requests, "Глеб", R.id.buttonNewFriendDecline);
        TestSupport.waitFor("the refuse toast", () -> "Заявка отклонена".equals(ShadowToast.getTextOfLatestToast()));
        // Once the last request is declined the pager is hidden entirely.
        TestSupport.waitFor("no requests left", () -> requests.getVisibility() == View.GONE);
        assertFalse(mine.friendIds.contains(gleb.get("id").getAsString()));
    }

    @Test
    public void rightMenuListsFriendsAndOpensTheChat() {
        TestSupport.signUpAndOpenMain("Елена", 0);
        Account me = TestSupport.server().store.byId(Utils.getUser().userId);
        for (String name : new String[] {"Олег", "Жанна"}) {
            JsonObject friend = TestSupport.otherUser(name, 1);
            TestSupport.call(friend.get("authHash").getAsString(), "addUserInFriend", "userId", me.id);
            // Each friend asks, and the signed-in user confirms through the server. Both
            // friendships exist before the main screen is relaunched below.
            TestSupport.call(me.authHash, "getConfirmFriend", "userId", friend.get("id").getAsString());
        }
        MainActivity.menu = null;
        MainActivity main = TestSupport.launch(MainActivity.class);
        TestSupport.waitForMain(main);

        ListView list = main.findViewById(R.id.listFriendsDialog);
        TestSupport.waitFor("two friends", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        // The second friend made is at position 0 and the first at position 1. A tap on position 1
        // opens the chat with that first friend.
        assertEquals("Жанна", ((User) list.getAdapter().getItem(0)).firstName);
        list.performItemClick(null, 1, 1);
        content(main, MessageFragment.class);
        assertEquals("Олег", MessageFragment.getCurrentUser().firstName);
    }

    @Test
    public void profileAddsAndRemovesFriendAndListsTheirFriends() {
        MainActivity main = TestSupport.signUpAndOpenMain("Зоя", 0);
        Account me = TestSupport.server().store.byId(Utils.getUser().userId);
        JsonObject igor = TestSupport.otherUser("Игорь", 1), kira = TestSupport.otherUser("Кира", 0);
        String igorId = igor.get("id").getAsString(), igorHash = igor.get("authHash").getAsString();
        TestSupport.call(kira.get("authHash").getAsString(), "addUserInFriend", "userId", igorId);
        TestSupport.call(igorHash, "getConfirmFriend", "userId", kira.get("id").getAsString());

        openMenu(main, 4); // the profile opens over the dialogs list, where it goes back to
        content(main, MessagesFragment.class);
        main.openOtherUser(new Gson().fromJson(igor, User.class), null);
        UserProfileFragment profile = content(main, UserProfileFragment.class);
        TextView count = profile.getView().findViewById(R.id.textProfileCountFriends);
        // The profile counts one friend, made by the request and confirm calls above.
        TestSupport.waitFor("one friend of Игорь", () -> "1".equals(count.getText().toString()));
        TextView add = profile.getView().findViewById(R.id.buttonProfileAddFriends);
        assertEquals("В ДРУЗЬЯ", add.getText().toString());
        add.performClick();
        TestSupport.waitFor("the request toast", () -> "Запрос отправлен".equals(ShadowToast.getTextOfLatestToast()));
        // The other user confirms straight through the server, so the grid below has the signed-in
        // user plus the earlier friend: 2.
        TestSupport.call(igorHash, "getConfirmFriend", "userId", me.id);

        profile.getView().findViewById(R.id.buttonProfileCountFriends).performClick();
        PeoplesFragment theirs = content(main, PeoplesFragment.class);
        TextView title = theirs.getView().findViewById(R.id.titleFriends);
        // The title joins the friends label with the profile owner's first name.
        TestSupport.waitFor("the friends of Игорь", () -> "Друзья Игорь".equals(title.getText().toString()));
        GridView grid = ((PullToRefreshGridView) theirs.getView().findViewById(R.id.gridPeoples)).getRefreshableView();
        assertEquals(2, grid.getAdapter().getCount());

        main.onBackPressed();
        UserProfileFragment again = content(main, UserProfileFragment.class);
        // The profile shown again reloads its state, so its button turns into the remove label
        // once the friendship is read back.
        TestSupport.waitFor("Игорь as a friend", () -> again.getView() != null && "ИЗ ДРУЗЕЙ".equals(
                ((TextView) again.getView().findViewById(R.id.buttonProfileAddFriends)).getText().toString()));
        again.getView().findViewById(R.id.buttonProfileAddFriends).performClick();
        // Removal asks for confirmation first, and the positive button accepts it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor("the removal toast", () -> ShadowToast.showedToast("Удален успешно."));
        assertFalse(me.friendIds.contains(igorId));
        // Removal is gone from both sides' friend lists.
        assertFalse(TestSupport.server().store.byId(igorId).friendIds.contains(me.id));
    }

    private static void addFromContextDialog(MainActivity main, JsonObject other) {
        // The user JSON from otherUser is parsed straight into the app's User class. The dialog is
        // opened with the PEOPLES source.
        User user = new Gson().fromJson(other, User.class);
        ContextDialog dialog = new ContextDialog(user, MainActivity.PEOPLES, null);
        dialog.show(main.getSupportFragmentManager(), "context_dialog");
        // Settling builds the dialog's view before its friends entry is looked up.
        TestSupport.settle();
        dialog.getView().findViewById(R.id.contextFriends).performClick();
    }

    /** Taps a left menu entry as the user does. */
    static void openMenu(MainActivity main, int group) {
        ExpandableListView list = main.findViewById(R.id.listLikesMenu);
        // The row index doubles as the item id.
        list.performItemClick(null, group, group);
    }

    /** Waits until the main screen shows a fragment of this class. */
    static <T> T content(MainActivity main, Class<T> cls) {
        // This waits only for the class, not for a view, and returns whatever fragment is the
        // content at that moment.
        TestSupport.waitFor(cls.getSimpleName(), () -> cls.isInstance(main.getSupportFragmentManager().findFragmentById(R.id.content)));
        return cls.cast(main.getSupportFragmentManager().findFragmentById(R.id.content));
    }

    /** Clicks the button of the pager page that shows this name. */
    private static void click(ViewPager pager, String name, int button) {
        View[] page = new View[1];
        // A ViewPager keeps only its built pages as children, so the search repeats until the page
        // with this name exists. The array hands the match out of the lambda.
        TestSupport.waitFor("the page of " + name, () -> {
            for (int i = 0; i < pager.getChildCount(); i++) {
                TextView text = pager.getChildAt(i).findViewById(R.id.textNewFriendName);
                if (text != null && name.equals(text.getText().toString())) page[0] = pager.getChildAt(i);
            }
            return page[0] != null;
        });
        page[0].findViewById(button).performClick();
    }

    @Test
    public void contextMenuRemadeBySystemRemovesAFriendFromTheFriendsList() {
        MainActivity main = TestSupport.signUpAndOpenMain("Рая", 0);
        Account me = TestSupport.server().store.byId(Utils.getUser().userId);
        JsonObject lev = TestSupport.otherUser("Лев", 1);
        String levId = lev.get("id").getAsString();
        TestSupport.call(lev.get("authHash").getAsString(), "addUserInFriend", "userId", me.id);
        TestSupport.call(me.authHash, "getConfirmFriend", "userId", levId);
        openMenu(main, 3);
        PeoplesFragment friends = content(main, PeoplesFragment.class);
        GridView grid = ((PullToRefreshGridView) friends.getView().findViewById(R.id.gridPeoples)).getRefreshableView();
        TestSupport.waitFor("Лев among the friends", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1);
        // The long-click listener is called directly with a row built by the adapter, because the
        // grid itself may have no laid-out children.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getAdapter().getView(0, null, grid), 0, 0);
        TestSupport.settle();

        ContextDialog.user = null; // a re-made process has no statics
        // The dialog returned for the tag "context_dialog" must remove the friend using only what
        // it kept itself, and the friends grid then empties.
        UserProfileTest.remade(main, "context_dialog").getView().findViewById(R.id.contextFriends).performClick();
        TestSupport.waitFor("the removal toast", () -> ShadowToast.showedToast("Удален успешно."));
        assertFalse(me.friendIds.contains(levId));
        assertEquals(0, grid.getAdapter().getCount());
    }

    @Test
    public void friendsNameFilterSpansPagesAndPullDownReloadsPageOne() {
        MainActivity main = TestSupport.signUpAndOpenMain("Лиза", 0);
        Account me = TestSupport.server().store.byId(Utils.getUser().userId);
        // Cyrillic А to М are 13 consecutive letters, so 13 friends are made. That fills a page of
        // 12 and puts 1 on the second page.
        for (char c = 'А'; c <= 'М'; c++) befriend(me, "Друг" + c);
        openMenu(main, 3);
        PeoplesFragment friends = content(main, PeoplesFragment.class);
        PullToRefreshGridView pull = friends.getView().findViewById(R.id.gridPeoples);
        GridView grid = pull.getRefreshableView();
        TestSupport.waitFor("the first page", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 12);
        grid.setSelection(11);
        TestSupport.settle();
        // A drag from y 400 up to 100 at the grid's end loads page 2, so the count becomes 12 + 1
        // = 13.
        touch(pull, 50, 400, 100);
        TestSupport.waitFor("the second page", () -> grid.getAdapter().getCount() == 13);

        // a friend of the first page is found by name
        EditText name = friends.getView().findViewById(R.id.searchByName);
        // The filter searches every loaded page, so the one friend with this name is found.
        name.setText("ДругА");
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals("ДругА", ((User) grid.getAdapter().getItem(0)).firstName);
        name.setText("");

        // a pull-down shows the friends from page 1 again, a new one among them
        befriend(me, "Аня");
        grid.setSelection(0);
        TestSupport.settle();
        // A drag from y 100 down to 400 at the top reloads page 1. That page now starts with the
        // newest friend and holds 12 items, so the 13th loaded earlier is no longer listed.
        touch(pull, 50, 100, 400);
        TestSupport.waitFor("page 1 again", () -> "Аня".equals(((User) grid.getAdapter().getItem(0)).firstName));
        assertEquals(12, grid.getAdapter().getCount());
    }

    @Test
    public void rightMenuLetterIndexFollowsADragAlsoWhenFriendsCameBeforeLayout() {
        TestSupport.signUpAndOpenMain("Мила", 0);
        Account me = TestSupport.server().store.byId(Utils.getUser().userId);
        // Cyrillic А to Я are 32 consecutive letters. With the friend whose name is emptied below,
        // the list holds 33 rows.
        for (char c = 'А'; c <= 'Я'; c++) befriend(me, c + "ля");
        befriend(me, "Без имени").firstName = "";
        // the friends arrive while the new main screen is not laid out yet
        MainActivity.menu = null;
        // The activity is created, started and resumed but not made visible, so its views are not
        // laid out when the friends load.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create().start().resume();
        MainActivity main = controller.get();
        TestSupport.waitForMain(main);
        ListView list = main.findViewById(R.id.listFriendsDialog);
        TestSupport.waitFor("the friends", () -> list.getAdapter() != null && list.getAdapter().getCount() == 33);

        // Only now is the screen made visible and laid out, after the list already holds all 33
        // friends.
        controller.visible();
        TestSupport.settle();
        View index = main.findViewById(R.id.sideIndex);
        ViewGroup row = (ViewGroup) index.getParent();
        // getLeft and getTop are relative to the index's parent, so the touch is sent to that
        // parent at the index's centre line, from just below its top to just above its bottom.
        float x = index.getLeft() + index.getWidth() / 2f;
        touch(row, x, index.getTop() + 1, index.getBottom() - 1);
        TestSupport.settle();
        // Dragging the whole index brings the list to its end, so the last row, position 32, is
        // visible.
        assertEquals(32, list.getLastVisiblePosition());
    }

    /** A friend of this user (both sides), made on the stand-in. */
    private static Account befriend(Account me, String name) {
        // The friendship is written straight into both accounts, with no request, confirm or push.
        // The friend's record is returned so the caller can change it.
        Account friend = TestSupport.server().store.byId(TestSupport.otherUser(name, 1).get("id").getAsString());
        me.friendIds.add(friend.id);
        friend.friendIds.add(me.id);
        return friend;
    }

    /** A finger put down at (x, y0), moved to y1 and lifted. */
    private static void touch(View v, float x, float y0, float y1) {
        // Three events 50 ms apart: down at y0, one move to y1 and up at y1, all at the same x.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y0, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, y1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y1, 0));
    }
}
