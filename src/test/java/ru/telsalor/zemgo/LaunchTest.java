package ru.telsalor.zemgo;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.telsalor.zemgo.enter.EnterActivity;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launchWithoutStoredUserOpensSignIn() {
        TestSupport.server();
        Activity splash = TestSupport.launch(FullscreenActivity.class);
        Activity next = TestSupport.follow(splash);
        assertTrue(next instanceof EnterActivity);
    }
}
