package ru.telsalor.zemgo;

import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/** The start command: runs StartRun (the app in Robolectric against the server stand-in) from a plain main. */
public class StartMain {
    public static void main(String[] args) {
        Result r = new JUnitCore().run(Request.aClass(StartRun.class));
        for (Failure f : r.getFailures()) {
            System.out.println("FAILED " + f.getTrace());
        }
        // Exits with 0 only when every test passed and 1 otherwise, so a calling script can check
        // the result.
        System.exit(r.wasSuccessful() ? 0 : 1);
    }
}
