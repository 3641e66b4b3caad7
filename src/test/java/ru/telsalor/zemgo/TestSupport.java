package ru.telsalor.zemgo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Scanner;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import ru.telsalor.zemgo.dialogs.ContextDialog;
import ru.telsalor.zemgo.models.Push;
import ru.telsalor.zemgo.models.Search;
import ru.telsalor.zemgo.tabs.MainActivity;
import ru.telsalor.zemgo.tabs.base.BaseFragment;
import ru.telsalor.zemgo.tabs.gifts.GiftsFragment;
import ru.telsalor.zemgo.tabs.message.MessagesFragment;
import ru.telsalor.zemgo.utils.Utils;
import ru.telsalor.zemgo.utils.tasks.LoginTask;
import server.Server;

/** The host's part for the tests: the server stand-in, the looper, and following activities. */
public final class TestSupport {

    /**
     * Started once and reused by every later test that runs while this class stays loaded.
     */
    private static Server server;
    /** The application of the test that last used the stand-in (each test gets a new one). */
    private static Application app;

    private TestSupport() {
    }

    /**
     * Starts the server stand-in once per sandbox and points the app's one setting at it. Also gives
     * the package the signing certificate an installed app has. A test's first call starts it on the
     * app as a new process has it (see freshProcess).
     */
    public static Server server() {
        if (server == null) {
            server = Server.start(0);
        }
        // A different Application means a new test has started, so the app's statics are reset
        // once before that test uses them.
        if (RuntimeEnvironment.getApplication() != app) {
            app = RuntimeEnvironment.getApplication();
            freshProcess();
        }
        System.setProperty("zemgo.server", server.baseUrl());
        // Set on every call, so the current test's package info always carries a signature.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("ru.telsalor.zemgo").signatures =
                new Signature[] {new Signature("0123456789abcdef")};
        return server;
    }

    /**
     * The app's tasks an earlier test left running may finish now: they are let finish and their late
     * results dropped; then the app's static fields, which outlive a test in this sandbox, are cleared.
     */
    private static void freshProcess() {
        // Allows up to 20 seconds for the earlier test's tasks, then fails rather than starting
        // this test on top of them.
        long end = System.currentTimeMillis() + 20_000;
        while (!tasksDone()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("an earlier test's tasks still run");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Finished tasks hand their results to AsyncTask's static handler. Removing its queued
        // messages drops results meant for the old test's screens. The field is null while no task
        // has created the handler.
        Handler results = ReflectionHelpers.getStaticField(AsyncTask.class, "sHandler");
        if (results != null) {
            results.removeCallbacksAndMessages(null);
        }
        // Each static below outlives a test in the sandbox and is reset here to null or 0.
        Utils.setUser(null);
        MainActivity.menu = MainActivity.menuFriends = null;
        ReflectionHelpers.setStaticField(MainActivity.class, "current", 0);
        ReflectionHelpers.setStaticField(BaseFragment.class, "mActivity", null);
        ReflectionHelpers.setStaticField(BaseFragment.class, "mAsyncTaskManager", null);
        MessagesFragment.user = null;
        GiftsFragment.toUser = null;
        ContextDialog.user = null;
        ReflectionHelpers.setStaticField(Search.class, "search", null);
        ReflectionHelpers.setStaticField(Push.class, "listPushes", null);
        // All six like and visitor counters start again at 0.
        for (String count : new String[] {"countFriends", "countsMessages", "countILikes", "countsMutual",
                "countVisitors", "countGifts"}) {
            ReflectionHelpers.setStaticField(Push.class, count, 0);
        }
    }

    /** No task of the app queued or running (AsyncTask.execute runs them one at a time). */
    private static boolean tasksDone() {
        // SerialExecutor's execute and scheduleNext synchronize on the executor itself, so holding
        // its lock reads mActive and mTasks consistently.
        Object serial = AsyncTask.SERIAL_EXECUTOR;
        synchronized (serial) {
            // Done means nothing is running (mActive is null) and nothing is queued. Tasks started
            // on another executor are not seen here.
            return ReflectionHelpers.getField(serial, "mActive") == null
                    && ((Collection<?>) ReflectionHelpers.getField(serial, "mTasks")).isEmpty();
        }
    }

    /**
     * Waits until this main screen has made its menus (MainActivity.menu of an older one does not
     * count) and its first screen has loaded.
     */
    public static void waitForMain(MainActivity main) {
        // Comparing the menu's context to this activity ignores a menu left over from an earlier
        // MainActivity.
        waitFor("the main screen", () -> MainActivity.menu != null && MainActivity.menu.getContext() == main);
        waitForTasks();
    }

    /** Waits until the app's tasks are done and their results handled (a screen has loaded). */
    public static void waitForTasks() {
        // Tasks being done is not enough: their results are posted to the main looper, so the
        // looper must be idle as well.
        waitFor("the app's tasks", () -> tasksDone() && shadowOf(Looper.getMainLooper()).isIdle());
    }

    /** Runs the main looper (background tasks run on real threads) until the condition holds. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            // The paused main looper runs posted work only when idled. Background threads post in
            // the meantime, and the next pass picks that up.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The condition is checked before the deadline, so a condition that turns true on the
            // last pass still succeeds.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets the looper and the background tasks settle for a moment. */
    public static void settle() {
        long end = System.currentTimeMillis() + 300;
        // The condition depends only on time, so this pumps the looper for 300 ms and never times
        // out.
        waitFor("settle", () -> System.currentTimeMillis() > end);
    }

    /** Creates, starts and resumes an activity as the system would for this intent. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T launch(Intent intent) {
        try {
            // The intent must name a component; an intent carrying only an action has a null
            // component here.
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            // setup() takes the activity through create, start, postCreate, resume and visible.
            return Robolectric.buildActivity(cls, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    public static <T extends Activity> T launch(Class<T> cls) {
        return launch(new Intent(RuntimeEnvironment.getApplication(), cls));
    }

    /** Waits until the activity starts another one, then launches that one. */
    public static <T extends Activity> T follow(Activity from) {
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent from the shadow's queue, so each call follows
        // the next started screen.
        waitFor(from.getClass().getSimpleName() + " to open a screen",
                () -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return launch(next[0]);
    }

    /** Hands the pushes the stand-in keeps for this user to GCMIntentService, as GCM delivers them. */
    public static void deliverPushes(String userId) {
        for (String push : server().store.takePushes(userId)) {
            // Each push goes to a new service instance, one intent per push, with the payload
            // under "push_msg".
            GCMIntentService service = Robolectric.buildService(GCMIntentService.class).create().get();
            service.onHandleIntent(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("push_msg", push));
        }
    }

    /** A fresh e-mail address, so tests sharing the stand-in don't meet. */
    public static String email() {
        // Eight hex characters from a random UUID give about 4 billion local parts, so a clash
        // between tests is unlikely.
        return UUID.randomUUID().toString().substring(0, 8) + "@mail.test";
    }

    /** Signs up through the app's LoginTask as RegistrationFragment does, then opens MainActivity. */
    public static MainActivity signUpAndOpenMain(String name, int gender) {
        server();
        MainActivity.menu = null; // the app's statics outlive a test in the same sandbox
        Utils.setUser(null);
        LoginTask task = new LoginTask(RuntimeEnvironment.getApplication(), email(), "secret", name, gender, null);
        task.execute();
        // finished: the user is also stored, which MainActivity reads
        waitFor("sign-up", () -> task.getStatus() == AsyncTask.Status.FINISHED && Utils.getUser() != null);
        MainActivity main = launch(MainActivity.class);
        waitForMain(main);
        return main;
    }

    /** Signs up another user straight on the stand-in; returns the account JSON with authHash. */
    public static JsonObject otherUser(String name, int gender) {
        // The authHash is null because signing up needs no session.
        JsonObject r = call(null, "authUser", "name", name, "email", email(), "pass", "secret",
                "gender", String.valueOf(gender));
        // If the answer lacks response.data.account, for example on a refused sign-up, this line
        // throws.
        return r.getAsJsonObject("response").getAsJsonObject("data").getAsJsonObject("account");
    }

    /** Calls the stand-in as the user with this authHash would, with name/value pairs. */
    public static JsonObject call(String authHash, String method, String... pairs) {
        try {
            StringBuilder body = new StringBuilder();
            if (authHash != null) {
                // When authHash is given, it is always the first field.
                body.append("authHash=").append(URLEncoder.encode(authHash, "UTF-8"));
            }
            // Pairs alternate name then value; an odd count throws and ends in the AssertionError
            // below. Names are sent unencoded.
            for (int i = 0; i < pairs.length; i += 2) {
                body.append(body.length() > 0 ? "&" : "").append(pairs[i]).append('=')
                        .append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
            }
            HttpURLConnection c = (HttpURLConnection) new URL(server().baseUrl() + "/api/" + method).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream os = c.getOutputStream()) {
                os.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            // The "\A" delimiter reads the whole body as one token. An empty body, or an error
            // status that makes getInputStream throw, ends in AssertionError.
            try (Scanner s = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A")) {
                return JsonParser.parseString(s.next()).getAsJsonObject();
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
