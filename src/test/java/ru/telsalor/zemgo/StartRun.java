/*
 * Starts the app from its package's launch intent, then follows it from screen to screen: each
 * time, it waits up to five seconds for the current activity to start another, and launches that
 * one. When a screen starts nothing in time, it prints that activity's visible texts. It then
 * draws the root view into a PNG written under the screenshotDir property. Native graphics mode
 * makes that drawing render real pixels.
 */
package ru.telsalor.zemgo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The host of the start command: runs the app from its manifest (the application, then the
 * launcher activity), follows each activity it opens, and prints the screen it reached.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRun {

    @Test
    public void start() throws Exception {
        TestSupport.server();
        Application app = RuntimeEnvironment.getApplication();
        // The launch intent resolves to the manifest's launcher activity, so the run starts where
        // a device would.
        Activity screen = TestSupport.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        while (true) {
            Intent[] next = new Intent[1];
            Activity current = screen;
            // Each screen gets five seconds to open the next one; the wait ends on a started
            // activity or when that deadline passes.
            long end = System.currentTimeMillis() + 5_000;
            TestSupport.waitFor("the screen to settle", () -> (next[0] = shadowOf(current).getNextStartedActivity()) != null
                    || System.currentTimeMillis() > end);
            // Nothing started in time, so the current screen is the one reached.
            if (next[0] == null) {
                break;
            }
            System.out.println("opened " + next[0].getComponent().getShortClassName());
            screen = TestSupport.launch(next[0]);
        }
        View root = screen.getWindow().getDecorView().getRootView();
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        System.out.println("screen reached: " + screen.getClass().getName() + texts);
        // The root view must already be laid out, since createBitmap rejects a zero width or
        // height.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The directory comes from the screenshotDir property and defaults to "target".
        File out = new File(System.getProperty("screenshotDir", "target"), "start.png");
        out.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("screenshot: " + out.getAbsolutePath());
    }

    private static void collectTexts(View v, StringBuilder texts) {
        // Views that are invisible or gone are skipped along with their whole subtree.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            // Each non-empty text is appended after " | ", which gives output such as "screen
            // reached: X | Title | Button".
            texts.append(" | ").append(((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collectTexts(((ViewGroup) v).getChildAt(i), texts);
            }
        }
    }
}
