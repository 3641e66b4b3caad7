/*
 * Robolectric tests of the rating screen in MainActivity's content frame, where one person is
 * shown at a time and graded by tapping images. The tests seed accounts on the in-process server
 * and set countStars so that only the chosen people come first. They then sign up, tap grade
 * images and poll the labels. Asserts cover the views as well as the server's Account fields and
 * pushes. person() is shared with OffersTest: it gives a user a 6x4 PNG avatar, and the photo
 * check recognises that avatar by its width.
 */
package ru.telsalor.zemgo.tabs;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ru.telsalor.zemgo.R;
import ru.telsalor.zemgo.TestSupport;
import ru.telsalor.zemgo.utils.Utils;
import server.Account;
import server.Server;

/** Rating people on the default screen: grade, next person, coins, level, likes. */
@RunWith(RobolectricTestRunner.class)
public class RatingTest {

    @Test
    public void gradeEarnsCoinsCountsLikeAndShowsNext() throws Exception {
        Server server = TestSupport.server();
        // two women who bought stars (and no one else) come first, in their order
        for (Account a : server.store.accounts()) a.countStars = 0;
        Account bella = person(server, "Бэлла", 0), vera = person(server, "Вера", 0);
        bella.countStars = 1;
        vera.countStars = 1;
        MainActivity main = TestSupport.signUpAndOpenMain("Игорь", 1);
        Account me = server.store.byId(Utils.getUser().userId);
        // The first woman grades the new user SUPER through the API before any tap. The user's
        // later like of her then becomes mutual, which the like counters and pushes below confirm.
        TestSupport.call(bella.authHash, "checkItOutGrade", "grade", "SUPER", "userId", me.id);

        View screen = main.getSupportFragmentManager().findFragmentById(R.id.content).getView();
        TextView name = screen.findViewById(R.id.textNameUser);
        TextView left = screen.findViewById(R.id.levelCoins);
        ImageView photo = screen.findViewById(R.id.imageRandomUser);
        // The screen shows the name in capitals with a trailing space.
        TestSupport.waitFor("Бэлла to grade", () -> name.getText().toString().equals("БЭЛЛА "));
        // A width of 6 matches the PNG made in person(), which tells the loaded avatar apart from
        // any placeholder drawable.
        TestSupport.waitFor("her photo", () -> photo.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth() == 6);

        // This grade counts as a like (whoLikesMe goes to 1), while image1 below does not.
        screen.findViewById(R.id.image25).performClick();
        TestSupport.waitFor("Вера next", () -> name.getText().toString().equals("ВЕРА "));
        // One coin for one vote at the first level, shown in the bar as "1".
        assertEquals(1, me.coins);
        assertEquals("1", ((TextView) main.findViewById(R.id.barMoney)).getText().toString());
        assertEquals(" монет за еще 9 оценок", left.getText().toString());
        // Her star count drops from 1 to 0 once she has been shown and graded.
        assertEquals(0, bella.countStars);
        assertEquals(1, bella.whoLikesMe);
        assertEquals(1, me.mutualLikes);
        assertEquals(1, bella.mutualLikes);
        // takePushes returns her pushes in the order sent: the like first, then the mutual like.
        assertEquals(List.of("LIKE", "MUTUAL_LIKE"), pushTypes(server, bella));

        // a low grade is no like; ten votes end the level with its bonus
        screen.findViewById(R.id.image1).performClick();
        // After two votes the label reads 10 - 2 = 8 grades left.
        TestSupport.waitFor("the second vote", () -> left.getText().toString().contains(" 8 "));
        assertEquals(0, vera.whoLikesMe);
        // Votes 3 to 9 show 10 - votes left (vote 3 gives 7, vote 9 gives 1). Vote 10 closes the
        // level, so the label starts again at 10 for the next level.
        for (int votes = 3; votes <= 10; votes++) {
            String rest = " монет за еще " + (votes == 10 ? 10 : 10 - votes) + " оценок";
            screen.findViewById(R.id.image1).performClick();
            TestSupport.waitFor("vote " + votes, () -> left.getText().toString().equals(rest));
        }
        // Ten votes at one coin each, plus a level bonus of 10, make 20.
        assertEquals(10 + 10, me.coins);
        // The next level pays 2 coins per vote.
        assertEquals("2 ", ((TextView) screen.findViewById(R.id.coinsPerVote)).getText().toString());
    }

    /**
     * Parses each queued push as JSON and collects params.type, keeping their order.
     */
    private static List<String> pushTypes(Server server, Account a) {
        List<String> types = new ArrayList<>();
        for (String push : server.store.takePushes(a.id)) {
            types.add(com.google.gson.JsonParser.parseString(push).getAsJsonObject()
                    .getAsJsonObject("params").get("type").getAsString());
        }
        return types;
    }

    /** A user on the stand-in with a 6x4 photo as avatar. */
    static Account person(Server server, String name, int gender) throws Exception {
        // otherUser answers with a JSON object, and its "id" locates the server record.
        Account a = server.store.byId(TestSupport.otherUser(name, gender).get("id").getAsString());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 6x4 RGB image is encoded as PNG in memory and stored on the server as a file.
        ImageIO.write(new BufferedImage(6, 4, BufferedImage.TYPE_INT_RGB), "png", png);
        String url = server.store.fileUrl(server.store.putFile(png.toByteArray()));
        // All three avatar sizes point at the same file URL.
        a.avatarLarge = a.avatarNormal = a.avatarSquare = url;
        return a;
    }

    @Test
    public void nextPersonShowsOnlyItsOwnPlaceAndAge() throws Exception {
        Server server = TestSupport.server();
        for (Account a : server.store.accounts()) a.countStars = 0;
        Account bella = person(server, "Белла", 0), valya = person(server, "Валя", 0);
        bella.countStars = valya.countStars = 1;
        // Born 25 years and one day ago, so the birthday has just passed and the age reads exactly
        // 25.
        Calendar born = Calendar.getInstance();
        born.add(Calendar.YEAR, -25);
        born.add(Calendar.DAY_OF_MONTH, -1);
        bella.bdate = born.getTimeInMillis();
        valya.country = "Россия";
        valya.city = "Тверь";
        MainActivity main = TestSupport.signUpAndOpenMain("Юрий", 1);

        View screen = main.getSupportFragmentManager().findFragmentById(R.id.content).getView();
        TextView name = screen.findViewById(R.id.textNameUser);
        TextView place = screen.findViewById(R.id.textCountryUser);
        TextView age = screen.findViewById(R.id.textAge);
        TestSupport.waitFor("Белла to grade", () -> name.getText().toString().equals("БЕЛЛА "));
        // The first woman has no country or city, so the place label is hidden.
        assertEquals(View.INVISIBLE, place.getVisibility());
        assertEquals("25 лет", age.getText().toString());

        screen.findViewById(R.id.image25).performClick();
        TestSupport.waitFor("Валя next", () -> name.getText().toString().equals("ВАЛЯ "));
        assertEquals(View.VISIBLE, place.getVisibility());
        assertEquals("Россия Тверь", place.getText().toString());
        // The second woman has no birth date, so the age label is emptied instead of keeping the
        // previous person's age.
        assertEquals("", age.getText().toString());
    }

    @Test
    public void withNoPersonLoadedAGradeTapAndAResumeChangeNothing() {
        TestSupport.signUpAndOpenMain("Тимур", 1);
        // The current server address is saved so that the finally block can restore it for later
        // tests.
        String server = System.getProperty("zemgo.server");
        // the server is out of reach when the rating screen loads its first person
        System.setProperty("zemgo.server", "http://127.0.0.1:1");
        try {
            // Cleared so that the activity built next loads its screens again, this time against
            // the unreachable address.
            MainActivity.menu = null;
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity main = controller.get();
            TestSupport.waitForMain(main);
            View screen = main.getSupportFragmentManager().findFragmentById(R.id.content).getView();
            screen.findViewById(R.id.image25).performClick();
            // A pause and resume checks that resuming does not load or show a person either.
            controller.pause().resume();
            // Background tasks are drained first, so a late answer cannot change the name after
            // the assert.
            TestSupport.waitForTasks();
            assertEquals("", ((TextView) screen.findViewById(R.id.textNameUser)).getText().toString());
        } finally {
            System.setProperty("zemgo.server", server);
        }
    }
}
