/*
 * Robolectric tests of the people search tab, which is menu row 1 and shown by PeoplesFragment:
 * the filter panel, paging of the results grid, and the strip of lit-up users. The helpers create
 * server users with a chosen gender, age, city and verification, and open the filter with the
 * bar's toggle button. They also wait for results and read user ids from the grid adapter, and
 * scroll the grid with synthetic touch events. Each test finishes its earlier background loads
 * with waitForTasks before it reads results, so a list that was already loading is not taken for
 * the search answer.
 */
package ru.telsalor.zemgo.tabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.telsalor.zemgo.tabs.profile.MyProfileTest.openMainAs;
import static ru.telsalor.zemgo.tabs.profile.MyProfileTest.openMenu;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import ru.telsalor.zemgo.R;
import ru.telsalor.zemgo.TestSupport;
import ru.telsalor.zemgo.tabs.balans.ZasvetisFragment;
import ru.telsalor.zemgo.utils.gson_objects.User;
import ru.telsalor.zemgo.utils.view.CityView;
import server.Account;

/** Issue 8: search with the filter, paging, the light users strip. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /**
     * A 365-day year in milliseconds, with no leap days; person() subtracts 30 extra days so that
     * the leap days it leaves out cannot lower an age.
     */
    private static final long YEAR = 365L * 24 * 3600 * 1000;

    @Test
    @SuppressWarnings("unchecked")
    public void filterSendsTheShownAgesAndFinds() {
        // Ages 24 and 31 lie just outside the 25 to 30 range, and 25 and 30 lie on its edges, so
        // both bounds are tested as inclusive.
        Account a24 = person("Аня", 0, 24, "Казань", true), a25 = person("Белла", 0, 25, "Казань", true);
        Account a30 = person("Вика", 0, 30, "Казань", true), a31 = person("Галя", 0, 31, "Казань", true);
        // Each of these users, and the invisible one below, fails exactly one criterion:
        // verification, gender or visibility.
        Account unverified = person("Даша", 0, 27, "Казань", false), man = person("Егор", 1, 27, "Казань", true);
        Account hidden = person("Жанна", 0, 27, "Казань", true);
        hidden.invisibleUntil = System.currentTimeMillis() + 3600_000;
        MainActivity main = openMainAs(TestSupport.otherUser("Иван", 1));
        PeoplesFragment people = openMenu(main, 1);
        View filter = openFilter(main, people);

        Spinner from = filter.findViewById(R.id.spinnerFrom), to = filter.findViewById(R.id.spinnerTo);
        // Items are chosen by index, and the asserts fix what the spinners then show. Once "to" is
        // set, "from" reads "30", and after the second choice the range is 25 to 30, which is what
        // the search must send.
        from.setSelection(22);
        // settle lets the selection listeners run before the next spinner change.
        TestSupport.settle();
        to.setSelection(12);
        TestSupport.settle();
        assertEquals("30", from.getSelectedItem());
        from.setSelection(7);
        TestSupport.settle();
        assertEquals("25", from.getSelectedItem());
        assertEquals("30", to.getSelectedItem());
        filter.findViewById(R.id.radioButtonWoman).performClick();
        CityView city = filter.findViewById(R.id.textCitySearch);
        // The city field offers "Казань" as a suggestion before it is typed in.
        assertTrue(((ArrayAdapter<String>) city.getAdapter()).getPosition("Казань") >= 0);
        city.setText("Казань");
        ((CheckBox) filter.findViewById(R.id.checkBoxWithVerif)).setChecked(true);
        filter.findViewById(R.id.buttonSearch).performClick();

        List<String> found = waitForResults(people, 2);
        assertTrue(found.contains(a25.id) && found.contains(a30.id));
        // The firstName message names whichever excluded user was found.
        for (Account no : new Account[] {a24, a31, unverified, man, hidden}) assertFalse(no.firstName, found.contains(no.id));
        assertEquals(View.GONE, filter.getVisibility());
    }

    @Test
    public void resultsPageOnScrollUpFirstAndNoResultToast() {
        // A random suffix keeps the town unique, so only the 16 users made here can match it.
        String town = "Город-" + UUID.randomUUID().toString().substring(0, 6);
        List<Account> all = new ArrayList<>();
        for (int i = 0; i < 16; i++) all.add(person("Люба" + i, 0, 20 + i, town, false));
        // The first user (age 20) is raised for an hour and must head the results.
        all.get(0).upUntil = System.currentTimeMillis() + 3600_000;
        MainActivity main = openMainAs(TestSupport.otherUser("Олег", 1));
        PeoplesFragment people = openMenu(main, 1);
        View filter = openFilter(main, people);
        ((TextView) filter.findViewById(R.id.textCitySearch)).setText(town);
        filter.findViewById(R.id.radioButtonAll).performClick();
        filter.findViewById(R.id.buttonSearch).performClick();
        // The first page holds 15 of the 16 matches. The raised user comes first and the last one
        // created comes second.
        List<String> found = waitForResults(people, 15);
        assertEquals(15, found.size());
        assertEquals(all.get(0).id, found.get(0));
        assertEquals(all.get(15).id, found.get(1));

        GridView grid = gridOf(people);
        // Scrolling to the end loads the next page, taking the grid from 15 to 16 items.
        scrollToEnd(grid);
        TestSupport.waitFor("the next page", () -> grid.getAdapter().getCount() == 16);

        // The filter view is the same one as before, so the returned view is not needed again.
        openFilter(main, people);
        ((TextView) filter.findViewById(R.id.textCitySearch)).setText("Нигде-" + town);
        filter.findViewById(R.id.buttonSearch).performClick();
        TestSupport.waitFor("no result", () -> "Никого не найдено".equals(ShadowToast.getTextOfLatestToast()));
        // The grid is emptied rather than left holding the earlier results.
        assertEquals(0, grid.getAdapter().getCount());
    }

    @Test
    public void lightUsersStripAndItsButton() {
        Account lit = person("Мила", 0, 22, "Самара", false);
        lit.lightUpUntil = System.currentTimeMillis() + 3600_000;
        MainActivity main = openMainAs(TestSupport.otherUser("Петр", 1));
        PeoplesFragment people = openMenu(main, 1);
        ViewPager strip = people.getView().findViewById(R.id.viewPager);
        // Waits until the strip is shown and its adapter has pages.
        TestSupport.waitFor("the strip", () -> strip.getVisibility() == View.VISIBLE && strip.getAdapter().getCount() > 0);
        boolean shown = false;
        // Each page is found by a tag equal to its position; each is selected first, since
        // ViewPager keeps views only for pages near the current item.
        for (int i = 0; i < strip.getAdapter().getCount(); i++) {
            strip.setCurrentItem(i);
            TestSupport.settle();
            View page = strip.findViewWithTag(i);
            // shown becomes true if any page carries the lit-up user's name with her age.
            shown |= page != null && ((TextView) page.findViewById(R.id.textLightUserName)).getText().toString().equals("Мила, 22 года");
        }
        assertTrue(shown);
        // The strip's text button opens the light-up screen in the content frame.
        people.getView().findViewById(R.id.bestTodayText).performClick();
        TestSupport.waitFor("the light-up screen",
                () -> main.getSupportFragmentManager().findFragmentById(R.id.content) instanceof ZasvetisFragment);
    }

    // helpers

    /** A user on the stand-in of that gender, age, city and verification, seen online now. */
    private static Account person(String name, int gender, int age, String city, boolean verified) {
        Account a = TestSupport.server().store.byId(TestSupport.otherUser(name, gender).get("id").getAsString());
        // Worked example for age 25: now - 25 * 365 days - 30 days is at least 25 calendar years
        // ago, even after about 6 leap days, and less than 26.
        a.bdate = System.currentTimeMillis() - age * YEAR - 30L * 24 * 3600 * 1000;
        a.city = city;
        a.verified = verified;
        return a;
    }

    /** Taps the bar's filter button until the filter shows (the button toggles). */
    private static View openFilter(MainActivity main, PeoplesFragment people) {
        TestSupport.waitForTasks(); // the list shown has loaded (a search sent before would mix with it)
        View filter = people.getView().findViewById(R.id.filter);
        // At most two taps: none if the filter is already shown, and a second if the first tap did
        // not show it. The assert fails if the filter is still hidden.
        for (int i = 0; i < 2 && filter.getVisibility() != View.VISIBLE; i++) main.findViewById(R.id.starsFilter).performClick();
        assertEquals(View.VISIBLE, filter.getVisibility());
        return filter;
    }

    private static GridView gridOf(PeoplesFragment people) {
        // The pull-to-refresh wrapper holds the real GridView, whose adapter carries the results.
        return ((PullToRefreshGridView) people.getView().findViewById(R.id.gridPeoples)).getRefreshableView();
    }

    /** Waits until the search sent is answered and the grid shows at least n people; returns their ids. */
    private static List<String> waitForResults(PeoplesFragment people, int n) {
        GridView grid = gridOf(people);
        TestSupport.waitForTasks(); // the list shown before the search is no answer
        // The adapter may still be null before the first load.
        TestSupport.waitFor("results", () -> grid.getAdapter() != null && grid.getAdapter().getCount() >= n);
        List<String> ids = new ArrayList<>();
        ListAdapter adapter = grid.getAdapter();
        // Every item in the adapter is a User, and its userId is compared with server ids.
        for (int i = 0; i < adapter.getCount(); i++) ids.add(((User) adapter.getItem(i)).userId);
        return ids;
    }

    /** Drags the grid up slowly, as often as needed to show its last item, letting go each time. */
    private static void scrollToEnd(GridView grid) {
        // The drag starts at the horizontal centre, 5 px above the grid's bottom edge.
        float x = grid.getWidth() / 2f, bottom = grid.getHeight() - 5;
        // Up to 10 drags, stopping as soon as the last item is visible.
        for (int drag = 0; drag < 10 && grid.getLastVisiblePosition() < grid.getCount() - 1; drag++) {
            // Each drag starts 10 s after the previous one, so the event times of separate
            // gestures never overlap.
            long t = SystemClock.uptimeMillis() + drag * 10_000;
            grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, bottom, 0));
            float y = bottom;
            // The finger moves up 20 px every 200 ms until y is 25 or less. The main looper is
            // idled after each move, so the grid's scroll and paging callbacks run during the
            // drag.
            while (y > 25) {
                y -= 20;
                t += 200;
                grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0));
                shadowOf(Looper.getMainLooper()).idle();
            }
            // The finger rests for 1 s before the release.
            t += 1000;
            grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        }
    }
}
