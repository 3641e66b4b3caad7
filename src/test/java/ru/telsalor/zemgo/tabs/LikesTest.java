package ru.telsalor.zemgo.tabs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.GridView;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.telsalor.zemgo.R;
import ru.telsalor.zemgo.TestSupport;
import ru.telsalor.zemgo.adapters.SearchAdapter;
import ru.telsalor.zemgo.utils.Utils;
import server.Account;
import server.Server;

/** The likes lists under "Симпатии": who likes me, whom I like, mutual likes, visitors. */
@RunWith(RobolectricTestRunner.class)
public class LikesTest {

    @Test
    public void listsShowLikesMutualAndVisitorsAndResetCounters() throws Exception {
        Server server = TestSupport.server();
        MainActivity main = TestSupport.signUpAndOpenMain("Олег", 1);
        Account me = server.store.byId(Utils.getUser().userId);
        Account alla = RatingTest.person(server, "Алла", 0), zoya = RatingTest.person(server, "Зоя", 0),
                ira = RatingTest.person(server, "Ира", 0);
        grade(alla, me, "GOOD");
        grade(zoya, me, "SUPER");
        grade(me, zoya, "COOL");
        // two profile views, newest first, as the profile area records them
        me.visitorIds.add(ira.id);
        me.visitorIds.add(alla.id);
        // The counter is set to match the two visitor ids; opening the visitors list must bring it
        // back to 0.
        me.visitors = 2;
        // a wink counts in "who likes me", and its sender is listed there (the newest)
        TestSupport.call(ira.authHash, "sendWinkSmile", "userId", me.id);
        // Two grades plus the wink give whoLikesMe = 3.
        assertEquals(3, me.whoLikesMe);

        // Child 1 lists who likes me: Ira's wink is newest, then Zoya and Alla in reverse order of
        // grading; opening the list must zero whoLikesMe.
        assertEquals("[Ира new, Зоя new, Алла new]", open(main, 1).toString());
        assertEquals(0, me.whoLikesMe);
        assertEquals("[Зоя]", open(main, 0).toString());
        assertEquals("[Зоя new]", open(main, 2).toString());
        assertEquals(0, me.mutualLikes);
        assertEquals("[Ира new, Алла new]", open(main, 3).toString());
        assertEquals(0, me.visitors);
    }

    @Test
    public void likesArePagedAndNewOnesComeOnTopAfterPullDown() throws Exception {
        Server server = TestSupport.server();
        MainActivity main = TestSupport.signUpAndOpenMain("Павел", 1);
        Account me = server.store.byId(Utils.getUser().userId);
        // Thirteen admirers are made; the first page holds 12 newest first, so admirer 13 leads it
        // and admirer 1 is left for page 2.
        for (int i = 1; i <= 13; i++) grade(RatingTest.person(server, "Поклонница" + i, 0), me, "GOOD");

        List<String> page1 = open(main, 1);
        assertEquals(12, page1.size());
        assertEquals("Поклонница13 new", page1.get(0));

        PullToRefreshGridView pull = main.findViewById(R.id.gridPeoples);
        GridView grid = pull.getRefreshableView();
        SearchAdapter adapter = (SearchAdapter) grid.getAdapter();
        // The grid is scrolled to the last item of page one, so the upward drag from y 400 to 100
        // asks for the next page instead of a refresh; idle lets the selection take effect before
        // the touch.
        grid.setSelection(11);
        shadowOf(Looper.getMainLooper()).idle();
        drag(pull, 400, 100);
        TestSupport.waitFor("page 2", () -> adapter.getCount() == 13);
        // Position 12, the thirteenth item, is the oldest admirer.
        assertEquals("Поклонница1", adapter.getItem(12).firstName);

        // A like arrives after the list has loaded; with the grid back at the top, a downward drag
        // from 100 to 400 refreshes, and the new item must come first, ahead of the earlier first
        // one, for 14 in all.
        grade(RatingTest.person(server, "Новая", 0), me, "SUPER");
        grid.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        drag(pull, 100, 400);
        TestSupport.waitFor("the new like on top", () -> adapter.getCount() == 14);
        assertEquals("[Новая new, Поклонница13 new]", shown(grid).subList(0, 2).toString());
    }

    private static void grade(Account from, Account to, String grade) {
        // Sent as the from user, with its authHash, through checkItOutGrade; grade values such as
        // GOOD, SUPER and COOL are passed on unchanged.
        TestSupport.call(from.authHash, "checkItOutGrade", "grade", grade, "userId", to.id);
    }

    /** Opens child ch of "Симпатии" in the left menu and waits for the list; names, "new" marked. */
    private static List<String> open(MainActivity main, int ch) {
        // Remembering the fragment shown before the click lets the wait tell the new list apart
        // from the screen already there.
        Fragment before = main.getSupportFragmentManager().findFragmentById(R.id.content);
        ExpandableListView menu = main.findViewById(R.id.listLikesMenu);
        // Flat position 5 is the likes group while the groups above it are collapsed; once it is
        // expanded and idle has run, its children sit at flat positions 6 to 9, so child ch is at
        // 6 + ch.
        menu.performItemClick(null, 5, 5);
        shadowOf(Looper.getMainLooper()).idle();
        menu.performItemClick(null, 6 + ch, 0);
        GridView[] grid = new GridView[1];
        TestSupport.waitFor("the list", () -> {
            Fragment f = main.getSupportFragmentManager().findFragmentById(R.id.content);
            // f == before means the old screen is still shown, and a null view means the new
            // fragment has not built its layout yet.
            if (f == before || f.getView() == null) return false;
            grid[0] = ((PullToRefreshGridView) f.getView().findViewById(R.id.gridPeoples)).getRefreshableView();
            // The wait needs a non-empty adapter, so open on a list the server leaves empty times
            // out after 20 seconds.
            return grid[0].getAdapter() != null && grid[0].getAdapter().getCount() > 0;
        });
        return shown(grid[0]);
    }

    private static List<String> shown(GridView grid) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // getView with no view to reuse inflates a fresh row for each position, so items off
            // screen are read as well.
            View item = grid.getAdapter().getView(i, null, grid);
            boolean isNew = item.findViewById(R.id.textSearchNew).getVisibility() == View.VISIBLE;
            names.add(((android.widget.TextView) item.findViewById(R.id.textSearchName)).getText() + (isNew ? " new" : ""));
        }
        return names;
    }

    /** A finger drag on the pull-to-refresh view from y0 to y1. */
    private static void drag(View v, float y0, float y1) {
        // All three events share the down time t and are 50 ms apart; the move jumps to y1 in one
        // step, with x fixed at 50.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, y0, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 50, y1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 50, y1, 0));
    }

    @Test
    public void mutualLikesPullDownEndsAndTheNextOneBringsNewLikes() throws Exception {
        Server server = TestSupport.server();
        MainActivity main = TestSupport.signUpAndOpenMain("Руслан", 1);
        Account me = server.store.byId(Utils.getUser().userId);
        Account lada = RatingTest.person(server, "Лада", 0), maya = RatingTest.person(server, "Майя", 0);
        grade(lada, me, "GOOD");
        grade(me, lada, "GOOD");
        // Lada's like and mine make one mutual like.
        assertEquals("[Лада new]", open(main, 2).toString());

        PullToRefreshGridView pull = main.findViewById(R.id.gridPeoples);
        GridView grid = pull.getRefreshableView();
        // A pull-down with nothing new; once the tasks finish, the pull view's first child must be
        // hidden again, showing that the refresh ended.
        drag(pull, 100, 400);
        TestSupport.waitForTasks();
        assertEquals(View.GONE, pull.getChildAt(0).getVisibility());

        // Maya's like and mine make a second mutual like, which the next pull must bring in at the
        // top.
        grade(maya, me, "SUPER");
        grade(me, maya, "GOOD");
        drag(pull, 100, 400);
        TestSupport.waitFor("the new mutual like", () -> grid.getAdapter().getCount() == 2);
        assertEquals("Майя new", shown(grid).get(0));
    }
}
