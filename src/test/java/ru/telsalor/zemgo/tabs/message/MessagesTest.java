/*
 * Robolectric tests that drive the dialogs list and the chat screen of MainActivity against the
 * in-process test server reached through TestSupport. Other users are created there and send
 * messages through its API. Each test then opens the list through menu group 4, or a chat
 * directly, waits for the adapters to fill, and checks the rows and the server's stored accounts.
 * The helpers follow one order: openMenu or openFragment, then content waits until R.id.content
 * holds the expected fragment class, and list unwraps the PullToRefreshListView inside it. The
 * static MessagesFragment.user carries the chat partner between the list and the chat.
 */
package ru.telsalor.zemgo.tabs.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import ru.telsalor.zemgo.R;
import ru.telsalor.zemgo.TestSupport;
import ru.telsalor.zemgo.adapters.MessagesAdapter;
import ru.telsalor.zemgo.tabs.MainActivity;
import ru.telsalor.zemgo.tabs.gifts.GiftsTest;
import ru.telsalor.zemgo.utils.Utils;
import ru.telsalor.zemgo.utils.gson_objects.Dialog;
import ru.telsalor.zemgo.utils.gson_objects.LastMessage;
import ru.telsalor.zemgo.utils.gson_objects.User;
import server.Account;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

    @Test
    public void dialogsListMarksUnreadAndDeletesADialog() {
        MainActivity main = TestSupport.signUpAndOpenMain("Мария", 0);
        Account me = TestSupport.server().store.byId(Utils.getUser().userId);
        String petr = send(TestSupport.otherUser("Пётр", 1), me.id, "Привет");
        JsonObject roman = TestSupport.otherUser("Роман", 1);
        String romanId = send(roman, me.id, "Здравствуй");
        TestSupport.call(me.authHash, "sendMessage", "userId", romanId, "text", "Добрый день");
        assertEquals(2, me.unreadedDialogs);

        openMenu(main, 4);
        ListView list = list(content(main, MessagesFragment.class).getView(), R.id.listMessages);
        // Dialogs load asynchronously, so waitFor polls until the adapter exists and holds exactly
        // both dialogs.
        TestSupport.waitFor("two dialogs", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        assertEquals("Добрый день", ((Dialog) list.getAdapter().getItem(0)).lastMessage.text);
        // Row 0 ends with my own message and keeps the plain white background. Row 1 ends with
        // Пётр's unread message and gets the unread colour.
        assertEquals(main.getResources().getColor(R.color.white), background(list, 0));
        assertEquals(main.getResources().getColor(R.color.message_is_not_readed), background(list, 1));

        // A long click on a row reveals that row's delete button, which is hidden until then.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        View delete = list.getChildAt(0).findViewById(R.id.deleteDialogButton);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        TestSupport.waitFor("the delete toast", () -> "Диалог удален".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, list.getAdapter().getCount());
        // After the deletion my server-side list keeps only Пётр's dialog, while Роман's own list
        // still holds his dialog with me, so deletion removes it only on my side.
        assertEquals(1, dialogs(me.authHash).size());
        assertEquals(1, dialogs(roman.get("authHash").getAsString()).size());

        // The row left now shows Пётр: a tap opens his chat.
        list.performItemClick(list.getChildAt(0), 0, 0);
        // content waits until the tapped row has replaced the list with a MessageFragment.
        content(main, MessageFragment.class);
        assertTrue(((TextView) main.findViewById(R.id.mainTitle)).getText().toString().startsWith("Пётр"));
        // The tap stores the row's partner in the static MessagesFragment.user, which the chat
        // screen uses as its partner.
        assertEquals(petr, MessagesFragment.user.userId);
    }

    /**
     * Thirteen messages exceed one page. The chat first shows the newest 10, and a pull down
     * prepends the earlier 3, so item 0 becomes "Сообщение 1".
     */
    @Test
    public void chatLoadsEarlierPagesSendsAndReceives() {
        MainActivity main = TestSupport.signUpAndOpenMain("Нина", 0);
        Account me = TestSupport.server().store.byId(Utils.getUser().userId);
        JsonObject pavel = TestSupport.otherUser("Павел", 1);
        String pavelId = null;
        // Every call returns the same sender id, so after the loop pavelId holds Павел's id.
        for (int i = 1; i <= 13; i++) pavelId = send(pavel, me.id, "Сообщение " + i);
        Account p = TestSupport.server().store.byId(pavelId);

        View chat = openOnlyDialog(main);
        ListView messages = list(chat, R.id.listMessage);
        TestSupport.waitFor("the newest page", () -> messages.getAdapter() != null && messages.getAdapter().getCount() == 10);
        // Opening the chat marks the dialog read, which brings my unread-dialog count from 1 to 0.
        assertEquals(0, me.unreadedDialogs);
        pullDown(chat.findViewById(R.id.listMessage));
        TestSupport.waitFor("the earlier page", () -> messages.getAdapter().getCount() == 13);
        assertEquals("Сообщение 1", ((LastMessage) messages.getAdapter().getItem(0)).text);

        chat.findViewById(R.id.sendMessage).performClick();
        // An empty text field gives a toast instead of a sent message.
        assertEquals("Сообщение не может быть пустым.", ShadowToast.getTextOfLatestToast());
        ((EditText) chat.findViewById(R.id.textMessage)).setText("Как дела?");
        chat.findViewById(R.id.sendMessage).performClick();
        TestSupport.waitFor("the sent message", () -> "Как дела?".equals(last(messages).text));
        // My message gives Павел one unread dialog and queues a push whose body contains
        // "MESSAGE".
        assertEquals(1, p.unreadedDialogs);
        assertTrue(TestSupport.server().store.takePushes(pavelId).get(0).contains("\"MESSAGE\""));

        send(pavel, me.id, "Всё хорошо");
        // Pushes are held by the test server until deliverPushes hands mine to the app, which then
        // appends the incoming message at the end of the list.
        TestSupport.deliverPushes(me.id);
        TestSupport.waitFor("the new message", () -> "Всё хорошо".equals(last(messages).text));
    }

    /** Sends a message as the other user; returns that user's id. */
    private static String send(JsonObject from, String to, String text) {
        TestSupport.call(from.get("authHash").getAsString(), "sendMessage", "userId", to, "text", text);
        return from.get("id").getAsString();
    }

    /**
     * Reads my first ten dialogs from the server and follows response, then data, then items in
     * the reply.
     */
    private static JsonArray dialogs(String authHash) {
        return TestSupport.call(authHash, "getDialogs", "page", "1", "perPage", "10").getAsJsonObject("response")
                .getAsJsonObject("data").getAsJsonArray("items");
    }

    private static LastMessage last(ListView list) {
        return (LastMessage) list.getAdapter().getItem(list.getAdapter().getCount() - 1);
    }

    /**
     * position is a child index of the laid-out rows, so it matches the adapter position only
     * while the list is scrolled to the top. The background must be a ColorDrawable or the cast
     * fails.
     */
    private static int background(ListView list, int position) {
        return ((ColorDrawable) list.getChildAt(position).findViewById(R.id.messageContainer).getBackground()).getColor();
    }

    /** Opens the dialogs list from the menu and taps its one dialog; gives the chat's view. */
    private static View openOnlyDialog(MainActivity main) {
        openMenu(main, 4);
        ListView dialogs = list(content(main, MessagesFragment.class).getView(), R.id.listMessages);
        TestSupport.waitFor("the dialog", () -> dialogs.getAdapter() != null && dialogs.getAdapter().getCount() == 1);
        dialogs.performItemClick(dialogs.getChildAt(0), 0, 0);
        return content(main, MessageFragment.class).getView();
    }

    /**
     * The given id must belong to a PullToRefreshListView, whose inner ListView is what holds the
     * adapter.
     */
    private static ListView list(View screen, int id) {
        return ((PullToRefreshListView) screen.findViewById(id)).getRefreshableView();
    }

    /** A finger drag down over the list, as the user pulls to load more. */
    private static void pullDown(View view) {
        // The three events share down time t and drag from y 20 to y 500, a 480-pixel pull within
        // 100 ms. They go straight to the view, not through the window.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 20, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 50, 500, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 50, 500, 0));
    }

    private static void openMenu(MainActivity main, int group) {
        ExpandableListView menu = main.findViewById(R.id.listLikesMenu);
        // A null view is passed, with the group number used as both position and id.
        menu.performItemClick(null, group, group);
    }

    private static <T> T content(MainActivity main, Class<T> cls) {
        // The fragment is looked up again after the wait because the lambda cannot hand its result
        // out.
        TestSupport.waitFor(cls.getSimpleName(), () -> cls.isInstance(main.getSupportFragmentManager().findFragmentById(R.id.content)));
        return cls.cast(main.getSupportFragmentManager().findFragmentById(R.id.content));
    }

    /**
     * The order of the two chat rows is not asserted, only that a bare "#" and a text with "#"
     * inside both show.
     */
    @Test
    public void textsWithAHashShowInTheDialogsListAndTheChat() {
        MainActivity main = TestSupport.signUpAndOpenMain("Ольга", 0);
        Account me = TestSupport.server().store.byId(Utils.getUser().userId);
        JsonObject ivan = TestSupport.otherUser("Иван", 1);
        send(ivan, me.id, "#");
        send(ivan, me.id, "Заказ #12 готов");

        openMenu(main, 4);
        ListView dialogs = list(content(main, MessagesFragment.class).getView(), R.id.listMessages);
        TestSupport.waitFor("the dialog", () -> dialogs.getAdapter() != null && dialogs.getAdapter().getCount() == 1);
        assertEquals("Заказ #12 готов", rowText(dialogs, 0, R.id.textLastMessage));
        dialogs.performItemClick(dialogs.getChildAt(0), 0, 0);
        ListView chat = list(content(main, MessageFragment.class).getView(), R.id.listMessage);
        TestSupport.waitFor("the chat", () -> chat.getAdapter() != null && chat.getAdapter().getCount() == 2);
        // rowText inflates fresh rows through getView with no view to recycle, so it works whether
        // or not a row is laid out.
        List<String> texts = Arrays.asList(rowText(chat, 0, R.id.textMessage), rowText(chat, 1, R.id.textMessage));
        assertTrue(texts.toString(), texts.contains("#") && texts.contains("Заказ #12 готов"));
    }

    /**
     * The flag first must stay on item 0 both when an earlier page is prepended and when a pushed
     * message is appended.
     */
    @Test
    public void chatHeaderStaysOnTheFirstRowAfterAnEarlierPageAndANewMessage() {
        MainActivity main = TestSupport.signUpAndOpenMain("Лида", 0);
        Account me = TestSupport.server().store.byId(Utils.getUser().userId);
        JsonObject oleg = TestSupport.otherUser("Олег", 1);
        for (int i = 1; i <= 12; i++) send(oleg, me.id, "Строка " + i);

        View chat = openOnlyDialog(main);
        ListView messages = list(chat, R.id.listMessage);
        TestSupport.waitFor("the newest page", () -> messages.getAdapter() != null && messages.getAdapter().getCount() == 10);
        pullDown(chat.findViewById(R.id.listMessage));
        TestSupport.waitFor("the earlier page", () -> messages.getAdapter().getCount() == 12);
        assertTrue(((LastMessage) messages.getAdapter().getItem(0)).first);

        send(oleg, me.id, "Строка 13");
        TestSupport.deliverPushes(me.id);
        TestSupport.waitFor("the new message", () -> "Строка 13".equals(last(messages).text));
        assertTrue(((LastMessage) messages.getAdapter().getItem(0)).first);
    }

    @Test
    public void aDialogWithoutALastMessageIsLeftOutOfTheList() {
        Dialog empty = new Dialog(), written = new Dialog();
        written.lastMessage = new LastMessage();
        MessagesAdapter adapter = new MessagesAdapter(new ArrayList<>(Arrays.asList(empty, written)),
                RuntimeEnvironment.getApplication());
        // The adapter drops dialogs whose lastMessage is null when it is built, so two dialogs
        // give a count of 1.
        assertEquals(1, adapter.getCount());
        assertSame(written, adapter.getItem(0));
    }

    private static String rowText(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    @Test
    public void dialogsListShowsTheCachedDialogsWhenTheServerIsUnreachable() {
        MainActivity main = TestSupport.signUpAndOpenMain("Вера", 0);
        send(TestSupport.otherUser("Юрий", 1), Utils.getUser().userId, "Привет");
        openMenu(main, 4);
        MessagesFragment online = content(main, MessagesFragment.class);
        ListView first = list(online.getView(), R.id.listMessages);
        TestSupport.waitFor("the dialog", () -> first.getAdapter() != null && first.getAdapter().getCount() == 1);
        // Switching to menu group 2 and letting tasks finish ends the first list's work before the
        // server address changes.
        openMenu(main, 2);
        TestSupport.waitForTasks();

        System.setProperty("zemgo.server", "http://127.0.0.1:1"); // nothing listens; the next test sets it back
        openMenu(main, 4);
        // The check that the fragment differs from online makes sure a new list was built after
        // the address changed.
        TestSupport.waitFor("the screen again", () -> main.getSupportFragmentManager().findFragmentById(R.id.content) instanceof MessagesFragment
                && main.getSupportFragmentManager().findFragmentById(R.id.content) != online);
        ListView cached = list(content(main, MessagesFragment.class).getView(), R.id.listMessages);
        TestSupport.waitFor("the cached dialog", () -> cached.getAdapter() != null && cached.getAdapter().getCount() == 1);
        assertEquals("Привет", rowText(cached, 0, R.id.textLastMessage));
        // After pending work settles, the failed reload must leave exactly one row, not repeat or
        // clear the cached one.
        TestSupport.settle();
        assertEquals(1, cached.getChildCount());
    }

    @Test
    public void firstMessageShowsInAChatThatWasEmpty() {
        MainActivity main = TestSupport.signUpAndOpenMain("Ольга", 0);
        String me = Utils.getUser().userId;
        JsonObject stas = TestSupport.otherUser("Стас", 1);
        // The partner is set before opening the chat directly, since no dialog row is tapped to
        // set it here.
        MessagesFragment.user = new Gson().fromJson(stas, User.class);
        main.openFragment(MainActivity.OPEN_MESSAGE, true, true);
        View chat = content(main, MessageFragment.class).getView();
        // The chat starts empty, so its load has to finish before the first message arrives by
        // push.
        TestSupport.waitForTasks();
        ListView messages = list(chat, R.id.listMessage);

        send(stas, me, "Привет!");
        TestSupport.deliverPushes(me);
        TestSupport.waitFor("the first message", () -> messages.getAdapter() != null && "Привет!".equals(last(messages).text));
    }

    @Test
    public void chatMadeAgainByTheSystemKeepsItsPartner() {
        MainActivity main = TestSupport.signUpAndOpenMain("Ира", 0);
        JsonObject stas = TestSupport.otherUser("Стас", 1);
        MessagesFragment.user = new Gson().fromJson(stas, User.class);
        main.openFragment(MainActivity.OPEN_MESSAGE, true, true);
        // GiftsTest.remake returns the MessageFragment the rest of the test uses. The partner and
        // the send button must still work on it.
        MessageFragment chat = GiftsTest.remake(main, content(main, MessageFragment.class));
        TestSupport.waitForTasks();
        assertEquals("Стас", MessageFragment.getCurrentUser().firstName);
        ((EditText) chat.getView().findViewById(R.id.textMessage)).setText("Снова я");
        chat.getView().findViewById(R.id.sendMessage).performClick();
        ListView messages = list(chat.getView(), R.id.listMessage);
        TestSupport.waitFor("the message", () -> messages.getAdapter() != null && "Снова я".equals(last(messages).text));
    }
}
