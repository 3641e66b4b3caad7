/*
 * Robolectric tests of the signed-in user's own profile and the photo flows it starts, run against
 * the fake server from TestSupport. Each test signs in through openMainAs, opens the profile with
 * openMenu, and then taps views. It uses TestSupport.waitFor until the screen or the server store
 * reaches the expected state. Image picks go through pick: it taps a dialog's gallery button and
 * writes a random PNG to a temp file. It then records that file's path in the static Gallery map
 * and returns a content URI that the Gallery provider resolves back to the path. The helpers are
 * public and static because UserProfileTest reuses them.
 */
package ru.telsalor.zemgo.tabs.profile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import ru.telsalor.zemgo.R;
import ru.telsalor.zemgo.TestSupport;
import ru.telsalor.zemgo.tabs.MainActivity;
import ru.telsalor.zemgo.tabs.photo.PhotoActivity;
import ru.telsalor.zemgo.tabs.photo.PhotoGalleryActivity;
import ru.telsalor.zemgo.utils.Utils;
import ru.telsalor.zemgo.utils.tasks.LoginTask;
import server.Account;
import server.Photos;

/** Issue 7, my profile: own data, avatar and photos from the gallery. */
@RunWith(RobolectricTestRunner.class)
public class MyProfileTest {

    @Test
    public void ownProfileShowsDataAndTakesAvatarFromGallery() throws Exception {
        JsonObject acc = TestSupport.otherUser("Вера", 0);
        // otherUser gives the account as JSON, and byId gives the server-side Account; the test
        // edits that object directly so the screen's asserts below have known values.
        Account me = TestSupport.server().store.byId(acc.get("id").getAsString());
        me.lastName = "Иванова";
        me.city = "Казань";
        // The birth date is 30 years of 366 days back: 30×366 = 10980 days, which is more than 30
        // real years and less than 31, so the age shown is 30. The 30L keeps the product
        // (948,672,000,000 ms) in long arithmetic instead of overflowing int.
        me.bdate = System.currentTimeMillis() - 30L * 366 * 24 * 3600 * 1000;
        MainActivity main = openMainAs(acc);
        AvatarFragment profile = openMenu(main, 0);
        View v = profile.getView();
        // Waits on the friends counter because the other fields are only asserted once the
        // profile's data has arrived.
        TestSupport.waitFor("own info", () -> text(v, R.id.textProfileCountFriends).equals("0"));
        assertEquals("Вера Иванова", text(v, R.id.textProfileName));
        assertEquals("Казань", text(v, R.id.textProfileCity));
        assertEquals("30 лет", text(v, R.id.textProfileAge));
        assertEquals("0", text(v, R.id.textProfileCountPhotos));

        // The dialog is the one tagged "avatar"; the returned bytes are compared byte for byte
        // with the stored file below.
        byte[] png = pick(main, () -> v.findViewById(R.id.profileChangeAvatar).performClick(), "avatar");
        TestSupport.waitFor("the new avatar", () -> "Новый аватар успешно установлен".equals(ShadowToast.getTextOfLatestToast()));
        // The new avatar is also stored as a photo, so the album holds exactly one entry.
        List<Photos.Photo> album = Photos.of(TestSupport.server().store).album(me);
        assertEquals(1, album.size());
        assertEquals(album.get(0).url, me.avatarLarge);
        assertEquals(me.avatarSquare, Utils.getUser().avatarSquareDirectUrl);
        // The store keys files by the last path segment of the photo URL, so everything after the
        // final '/' is taken as the file name.
        assertArrayEquals(png, TestSupport.server().store.file(album.get(0).url.substring(album.get(0).url.lastIndexOf('/') + 1)));
        assertEquals("1", text(v, R.id.textProfileCountPhotos));
        ImageView avatar = v.findViewById(R.id.imageProfileAvatar);
        // The avatar image loads asynchronously, so the test waits until the ImageView holds a
        // bitmap.
        TestSupport.waitFor("the avatar image", () -> avatar.getDrawable() instanceof BitmapDrawable);

        ((ViewPager) v.findViewById(R.id.viewPager)).findViewWithTag(1).performClick();
        // Robolectric only records started activities, so the viewer's intent is taken from the
        // shadow and launched by hand.
        PhotoActivity viewer = TestSupport.launch(shadowOf(main).getNextStartedActivity());
        // "1 из 1" is the position counter; a non-null comments adapter shows the comments have
        // loaded.
        TestSupport.waitFor("its comments", () -> text(viewer.getWindow().getDecorView(), R.id.photoCount).equals("1 из 1")
                && ((ListView) viewer.findViewById(R.id.listComments)).getAdapter() != null);
    }

    @Test
    public void photoAddedFromStripAndInGalleryOpensInViewer() throws Exception {
        JsonObject acc = TestSupport.otherUser("Оля", 0);
        Account me = TestSupport.server().store.byId(acc.get("id").getAsString());
        // The upload goes straight to the server API before sign-in, so the profile starts with
        // one photo.
        TestSupport.call(acc.get("authHash").getAsString(), "uploadPhoto", "file", base64(png()));
        MainActivity main = openMainAs(acc);
        AvatarFragment profile = openMenu(main, 0);
        View v = profile.getView();
        TestSupport.waitFor("own photos", () -> text(v, R.id.textProfileCountPhotos).equals("1"));

        ViewPager strip = v.findViewById(R.id.viewPager);
        pick(main, () -> ((ViewPager) strip).findViewWithTag(0).performClick(), "photo");
        Photos photos = Photos.of(TestSupport.server().store);
        // After the strip pick the album holds the uploaded photo and the picked one.
        TestSupport.waitFor("the photo from the strip", () -> photos.album(me).size() == 2);

        v.findViewById(R.id.buttonProfileCountPhotos).performClick();
        // This intent is kept because the gallery's result is later delivered back to main against
        // this same request.
        Intent open = shadowOf(main).getNextStartedActivity();
        PhotoGalleryActivity gallery = TestSupport.launch(open);
        GridView grid = gallery.findViewById(R.id.gridPhoto);
        TestSupport.waitFor("the gallery", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
        // Inside the gallery, addPhoto opens the photo dialog under the tag "camera".
        pick(gallery, () -> gallery.findViewById(R.id.addPhoto).performClick(), "camera");
        TestSupport.waitFor("the photo from the gallery", () -> photos.album(me).size() == 3 && grid.getAdapter().getCount() == 3);

        // Position 2 is the third photo; tapping it sets the gallery's result and finishes it.
        grid.getAdapter().getView(2, null, grid).findViewById(R.id.imageSearchItem).performClick();
        assertTrue(gallery.isFinishing());
        // Robolectric does not route results itself: the gallery's result intent is handed to
        // main, which then starts the viewer at photo 3 of 3.
        shadowOf(main).receiveResult(open, Activity.RESULT_OK, shadowOf(gallery).getResultIntent());
        PhotoActivity viewer = TestSupport.launch(shadowOf(main).getNextStartedActivity());
        TestSupport.waitFor("the viewer", () -> text(viewer.getWindow().getDecorView(), R.id.photoCount).equals("3 из 3"));
    }

    // helpers (the host's part: sign-in, the menu, the system gallery)

    public static MainActivity openMainAs(JsonObject account) {
        TestSupport.server();
        // A static field, so it would otherwise keep a menu left by an earlier test in the same
        // JVM.
        MainActivity.menu = null;
        int id = account.get("incrementId").getAsInt();
        LoginTask task = new LoginTask(RuntimeEnvironment.getApplication(), account.get("email").getAsString(), "secret", null, -1, null);
        task.execute();
        // The wait needs both the task to finish and the current user's incrementId to match, so a
        // user left from an earlier sign-in cannot satisfy it.
        TestSupport.waitFor("sign-in", () -> task.getStatus() == AsyncTask.Status.FINISHED
                && Utils.getUser() != null && Utils.getUser().incrementId == id);
        MainActivity main = TestSupport.launch(MainActivity.class);
        TestSupport.waitForMain(main);
        return main;
    }

    /** Taps a group of the left menu and returns the screen it opens. */
    @SuppressWarnings("unchecked")
    public static <T> T openMenu(MainActivity main, int group) {
        ExpandableListView menu = main.findViewById(R.id.listLikesMenu);
        // Group positions equal flat positions while groups are collapsed. Group 0 is the own
        // profile and group 1 is people, as used in these tests.
        menu.performItemClick(null, group, menu.getItemIdAtPosition(group));
        // A one-element array, because the lambda can only capture effectively final locals.
        Object[] screen = new Object[1];
        TestSupport.waitFor("menu item " + group, () -> {
            screen[0] = main.getSupportFragmentManager().findFragmentById(R.id.content);
            // The fragment is present before its view is created, so the view is waited on as
            // well.
            return screen[0] != null && ((android.support.v4.app.Fragment) screen[0]).getView() != null;
        });
        // Unchecked cast: the caller's target type decides, and a wrong type fails with
        // ClassCastException at the caller.
        return (T) screen[0];
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Opens DialogPhoto with the tap, chooses "from the gallery" and hands back a new PNG as the
     * system gallery does (a document URI whose media row holds the file path). Returns the bytes.
     */
    public static byte[] pick(FragmentActivity activity, Runnable tap, String dialogTag) throws Exception {
        tap.run();
        // Lets the dialog's show transaction run, so findFragmentByTag can find it.
        TestSupport.settle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(dialogTag);
        assertNotNull(dialog);
        dialog.getView().findViewById(R.id.photoByGallery).performClick();
        // The chooser intent the gallery button fired; the result must be paired with it.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        byte[] png = png();
        File file = File.createTempFile("picked", ".png");
        Files.write(file.toPath(), png);
        // The id is the map size plus one. For example, after two earlier picks the new id is "3".
        // The map only grows, so ids never repeat, even across tests.
        String id = String.valueOf(Gallery.files.size() + 1);
        Gallery.files.put(id, file.getAbsolutePath());
        Robolectric.setupContentProvider(Gallery.class, "media");
        // The URI takes the form used by the system's media documents provider, with %3A being a
        // URL-encoded ':'. The app has to map it to a media-store row to get the file path.
        Uri picked = Uri.parse("content://com.android.providers.media.documents/document/image%3A" + id);
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        return png;
    }

    public static byte[] png() throws Exception {
        BufferedImage image = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
        // A 4×4 image with one pixel in a random colour, so successive PNGs differ and byte
        // comparisons and separate uploads stay distinct.
        image.setRGB(1, 1, (int) (Math.random() * 0xffffff));
        File f = File.createTempFile("img", ".png");
        ImageIO.write(image, "png", f);
        return Files.readAllBytes(f.toPath());
    }

    public static String base64(byte[] bytes) {
        return java.util.Base64.getEncoder().encodeToString(bytes);
    }

    /** The system media store as the gallery leaves it: image rows by _id with their file path. */
    public static class Gallery extends ContentProvider {
        /**
         * Static, so every provider instance and every test shares the id-to-path entries.
         */
        static final Map<String, String> files = new HashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor c = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            // Ignores the URI and args and reads the id after the first '=' in the selection, so
            // "_id=3" gives "3". An unknown id yields an empty cursor, which is the no-row case.
            String path = files.get(selection.substring(selection.indexOf('=') + 1).trim());
            if (path != null) c.addRow(new Object[] {path});
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        /**
         * The write operations are inert: insert returns null, and delete and update report zero
         * rows.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void galleryRecreatedAndPicksWithoutAMediaRowRefused() throws Exception {
        JsonObject acc = TestSupport.otherUser("Ася", 0);
        TestSupport.call(acc.get("authHash").getAsString(), "uploadPhoto", "file", base64(png()));
        MainActivity main = openMainAs(acc);
        AvatarFragment profile = openMenu(main, 0);
        TestSupport.waitFor("own photos", () -> text(profile.getView(), R.id.textProfileCountPhotos).equals("1"));
        // a picked image the media store has no row for: neither screen uploads it
        Intent picked = new Intent().setData(Uri.parse("content://media/external/images/media/404"));
        // Request code 7 is delivered straight to the fragment; with no media row behind the URI,
        // the avatar upload must be refused with the failure toast.
        profile.onActivityResult(7, Activity.RESULT_OK, picked);
        assertEquals("Не удалось установить новый аватар", ShadowToast.getTextOfLatestToast());

        profile.getView().findViewById(R.id.buttonProfileCountPhotos).performClick();
        ActivityController<PhotoGalleryActivity> gallery = Robolectric.buildActivity(PhotoGalleryActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        // recreate rebuilds the activity; the loop then checks that every restored page in
        // contentGallery still shows its addPhoto button.
        gallery.recreate(); // the system makes the gallery anew, its photo screen from its saved state
        TestSupport.waitForTasks();
        ViewGroup content = gallery.get().findViewById(R.id.contentGallery);
        assertTrue(content.getChildCount() > 0);
        for (int i = 0; i < content.getChildCount(); i++) {
            assertEquals(View.VISIBLE, content.getChildAt(i).findViewById(R.id.addPhoto).getVisibility());
        }
        // The same unresolved pick goes to the restored gallery fragment; after tasks drain, the
        // album still holds only the one uploaded photo.
        gallery.get().getSupportFragmentManager().findFragmentById(R.id.contentGallery).onActivityResult(7, Activity.RESULT_OK, picked);
        assertEquals("Не удалось загрузить новое фото", ShadowToast.getTextOfLatestToast());
        TestSupport.waitForTasks();
        assertEquals(1, Photos.of(TestSupport.server().store).album(TestSupport.server().store.byId(acc.get("id").getAsString())).size());
    }

    @Test
    public void avatarDialogRemadeBySystemTakesAPlainMediaUriFromTheGallery() throws Exception {
        JsonObject acc = TestSupport.otherUser("Инга", 0);
        Account me = TestSupport.server().store.byId(acc.get("id").getAsString());
        MainActivity main = openMainAs(acc);
        View v = ((AvatarFragment) openMenu(main, 0)).getView();
        TestSupport.waitFor("own info", () -> text(v, R.id.textProfileCountFriends).equals("0"));
        v.findViewById(R.id.profileChangeAvatar).performClick();
        TestSupport.settle();
        // The avatar dialog is replaced by a system-style re-creation before its gallery button is
        // tapped.
        UserProfileTest.remade(main, "avatar").getView().findViewById(R.id.photoByGallery).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        File file = File.createTempFile("picked", ".png");
        Files.write(file.toPath(), png());
        String id = String.valueOf(Gallery.files.size() + 1);
        Gallery.files.put(id, file.getAbsolutePath());
        Robolectric.setupContentProvider(Gallery.class, "media");
        // A plain media URI, unlike the document URI in pick, served by the same provider under
        // "media".
        Uri picked = Uri.parse("content://media/external/images/media/" + id);
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        TestSupport.waitFor("the new avatar", () -> "Новый аватар успешно установлен".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Photos.of(TestSupport.server().store).album(me).get(0).url, me.avatarLarge);
    }
}
