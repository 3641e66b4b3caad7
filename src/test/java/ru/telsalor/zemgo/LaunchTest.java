/*
 * Checks where the start screen, FullscreenActivity, leads. With no stored user it ends on
 * EnterActivity holding an access token the server accepts, and after a sign-up it ends on
 * MainActivity. With zemgo.server pointing at a closed loopback port, a fresh start shows an error
 * toast and finishes, while a device that already has a token and a user still reaches
 * MainActivity.
 */
package ru.telsalor.zemgo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import ru.telsalor.zemgo.enter.EnterActivity;
import ru.telsalor.zemgo.tabs.MainActivity;
import ru.telsalor.zemgo.utils.Prefs;
import ru.telsalor.zemgo.utils.Utils;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launchOpensSignInWithoutUserAndMainAfterSignUp() {
        TestSupport.server();
        Activity first = TestSupport.follow(TestSupport.launch(FullscreenActivity.class));
        assertTrue(first instanceof EnterActivity);
        // The launch saved an access token even though nobody signed in, and the server's store
        // must accept it.
        assertTrue(TestSupport.server().store.appTokenValid(Prefs.getAccessToken()));

        // Clears the stored user so the sign-up starts from an empty state.
        Utils.setUser(null);
        TestSupport.signUpAndOpenMain("Анна", 0);
        Activity again = TestSupport.follow(TestSupport.launch(FullscreenActivity.class));
        assertTrue(again instanceof MainActivity);
    }

    /** No server: a fresh device shows the error; one with a token and a stored user goes on to the main screen. */
    @Test
    public void serverUnreachableUsesCachedTokenOrShowsError() throws IOException {
        TestSupport.server();
        String down = "http://127.0.0.1:" + closedPort();
        System.setProperty("zemgo.server", down);
        Activity splash = TestSupport.launch(FullscreenActivity.class);
        TestSupport.waitFor("the error", splash::isFinishing);
        assertEquals("Не удалось получить данные, попробуйте позже.", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(splash).getNextStartedActivity());

        Utils.setUser(null);
        TestSupport.signUpAndOpenMain("Анна", 0);
        TestSupport.follow(TestSupport.launch(FullscreenActivity.class));
        // Set again right before the offline launch, so that launch is the one that sees the
        // unreachable address.
        System.setProperty("zemgo.server", down);
        Activity offline = TestSupport.launch(FullscreenActivity.class);
        Intent[] next = new Intent[1];
        // A lambda cannot assign a local, so the started intent is kept in a one-element array;
        // the wait ends once the splash starts an activity.
        TestSupport.waitFor("the main screen", () -> (next[0] = shadowOf(offline).getNextStartedActivity()) != null);
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
    }

    /** A loopback port nothing listens on. */
    private static int closedPort() throws IOException {
        // Port 0 lets the system pick a free port, and the socket closes on leaving the block, so
        // nothing listens on the returned port afterwards.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            return s.getLocalPort();
        }
    }
}
