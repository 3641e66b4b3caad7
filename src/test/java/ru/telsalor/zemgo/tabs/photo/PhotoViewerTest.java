/*
 * Robolectric tests of PhotoActivity and PhotoGalleryActivity against the in-process test server.
 * Photos are uploaded through API calls with a generated PNG, and a profile is opened in
 * MainActivity. A tap on a page of its photo strip starts the viewer, which is launched from the
 * recorded intent. The tests then check the "N из M" counter, the comment list, and the actions
 * dialog tagged "photoAsAvatar" against server state read through Photos and People. Most helpers
 * are shared static methods of MyProfileTest.
 */
package ru.telsalor.zemgo.tabs.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.telsalor.zemgo.tabs.profile.MyProfileTest.base64;
import static ru.telsalor.zemgo.tabs.profile.MyProfileTest.openMainAs;
import static ru.telsalor.zemgo.tabs.profile.MyProfileTest.openMenu;
import static ru.telsalor.zemgo.tabs.profile.MyProfileTest.png;
import static ru.telsalor.zemgo.tabs.profile.MyProfileTest.text;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import ru.telsalor.zemgo.R;
import ru.telsalor.zemgo.TestSupport;
import ru.telsalor.zemgo.tabs.MainActivity;
import ru.telsalor.zemgo.tabs.profile.AvatarFragment;
import ru.telsalor.zemgo.utils.Utils;
import ru.telsalor.zemgo.utils.gson_objects.User;
import server.Account;
import server.People;
import server.Photos;

/** Issue 7, the photo viewer: browse, comments, complaint; own photo as avatar and deleted. */
@RunWith(RobolectricTestRunner.class)
public class PhotoViewerTest {

    /**
     * Катя uploads two photos and comments on the first. Петя then views them, comments, and
     * complains about the second.
     */
    @Test
    public void othersPhotosCommentsAndComplaint() throws Exception {
        JsonObject she = TestSupport.otherUser("Катя", 0);
        String hash = she.get("authHash").getAsString();
        TestSupport.call(hash, "uploadPhoto", "file", base64(png()));
        TestSupport.call(hash, "uploadPhoto", "file", base64(png()));
        Account katya = TestSupport.server().store.byId(she.get("id").getAsString());
        Photos photos = Photos.of(TestSupport.server().store);
        List<Photos.Photo> album = photos.album(katya);
        TestSupport.call(hash, "sendPhotoComment", "photoId", album.get(0).id, "text", "Моё фото");

        MainActivity main = openMainAs(TestSupport.otherUser("Петя", 1));
        // Her profile is opened from the server's own JSON for her account, parsed into the app's
        // User type.
        main.openOtherUser(new Gson().fromJson(TestSupport.server().store.userJson(katya, false), User.class), null);
        TestSupport.waitFor("her profile", () -> {
            View p = main.getSupportFragmentManager().findFragmentById(R.id.content).getView();
            return p != null && text(p, R.id.textProfileCountPhotos).equals("2");
        });
        ViewPager strip = main.getSupportFragmentManager().findFragmentById(R.id.content).getView().findViewById(R.id.viewPager);
        // On her profile, tag 0 opens the viewer at "1 из 2".
        strip.findViewWithTag(0).performClick();
        PhotoActivity viewer = TestSupport.launch(shadowOf(main).getNextStartedActivity());
        View v = viewer.getWindow().getDecorView();
        ListView comments = viewer.findViewById(R.id.listComments);
        TestSupport.waitFor("the comments", () -> text(v, R.id.textCountComment).equals("1"));
        assertEquals("1 из 2", text(v, R.id.photoCount));
        assertEquals("Моё фото", text(comments.getAdapter().getView(0, null, comments), R.id.textComment));
        // The author line of a comment starts with a space before the name.
        assertTrue(text(comments.getAdapter().getView(0, null, comments), R.id.nameOfComment).startsWith(" Катя, "));

        ViewPager pages = viewer.findViewById(R.id.viewPagerPhoto);
        // Tapping the page shows the bar with the comment controls, which is why barShow reads
        // false below.
        pages.findViewWithTag(0).performClick();
        viewer.findViewById(R.id.addComment).performClick();
        viewer.findViewById(R.id.sendPhotoComment).performClick();
        TestSupport.settle();
        // Sending an empty comment adds nothing, so the first photo still has only Катя's comment.
        assertEquals(1, album.get(0).comments.size());
        viewer.findViewById(R.id.addComment).performClick();
        ((EditText) viewer.findViewById(R.id.addCommentText)).setText("Красиво!");
        viewer.findViewById(R.id.sendPhotoComment).performClick();
        TestSupport.waitFor("my comment", () -> text(v, R.id.textCountComment).equals("2"));
        assertEquals("Красиво!", album.get(0).comments.get(1).text);
        // My comment is stored second, under my own user id.
        assertEquals(Utils.getUser().userId, album.get(0).comments.get(1).fromId);

        pages.beginFakeDrag();
        // Dragging by minus one page width moves to the next photo. The comment counter then
        // follows that photo and drops to 0.
        pages.fakeDragBy(-pages.getWidth());
        pages.endFakeDrag();
        TestSupport.waitFor("the second photo's comments", () -> text(v, R.id.textCountComment).equals("0"));
        assertFalse(viewer.barShow); // false: the bar is shown (the tap above), and its counter follows the photo
        assertEquals("2 из 2", text(v, R.id.photoCount));
        viewer.findViewById(R.id.photoAsAvatar).performClick();
        TestSupport.settle();
        DialogFragment actions = (DialogFragment) viewer.getSupportFragmentManager().findFragmentByTag("photoAsAvatar");
        // For someone else's photo the actions dialog hides the delete button.
        assertEquals(View.GONE, actions.getView().findViewById(R.id.photoDelete).getVisibility());
        actions.getView().findViewById(R.id.complain_user_photo).performClick();
        // The toast shows at once, but the complaint reaches the server asynchronously, hence the
        // wait below.
        assertEquals("Отправлено", ShadowToast.getTextOfLatestToast());
        People people = People.of(TestSupport.server().store);
        TestSupport.waitFor("the complaint", () -> people.complaints.stream().anyMatch(
                c -> "PHOTO".equals(c.kind) && album.get(1).id.equals(c.photoId) && katya.id.equals(c.targetId)));
    }

    /**
     * Лена uploads two photos, makes the second one her avatar, then deletes it.
     */
    @Test
    public void ownPhotoBecomesAvatarAndIsDeleted() throws Exception {
        JsonObject acc = TestSupport.otherUser("Лена", 0);
        TestSupport.call(acc.get("authHash").getAsString(), "uploadPhoto", "file", base64(png()));
        TestSupport.call(acc.get("authHash").getAsString(), "uploadPhoto", "file", base64(png()));
        Account me = TestSupport.server().store.byId(acc.get("id").getAsString());
        List<Photos.Photo> album = Photos.of(TestSupport.server().store).album(me);
        MainActivity main = openMainAs(acc);
        AvatarFragment profile = openMenu(main, 0);
        TestSupport.waitFor("own photos", () -> text(profile.getView(), R.id.textProfileCountPhotos).equals("2"));
        ViewPager strip = profile.getView().findViewById(R.id.viewPager);
        // On her own profile, tag 2 opens the viewer at her second photo ("2 из 2").
        strip.findViewWithTag(2).performClick();
        PhotoActivity viewer = TestSupport.launch(shadowOf(main).getNextStartedActivity());
        View v = viewer.getWindow().getDecorView();
        TestSupport.waitFor("the viewer", () -> text(v, R.id.photoCount).equals("2 из 2"));

        actions(viewer).findViewById(R.id.photoAsAvatar).performClick();
        TestSupport.waitFor("the new avatar", () -> "Новый аватар успешно установлен".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(album.get(1).url, me.avatarLarge);
        // The new avatar is stored both on the server account and in the app's local user.
        assertEquals(album.get(1).url, Utils.getUser().avatarNormalDirectUrl);

        actions(viewer).findViewById(R.id.photoDelete).performClick();
        TestSupport.waitFor("the deletion", () -> "Фото удалено.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, Photos.of(TestSupport.server().store).album(me).size());
        assertEquals(album.get(0).id, Photos.of(TestSupport.server().store).album(me).get(0).id);
        // Deleting the photo that is the avatar clears the server's avatar, and the viewer drops
        // to one photo.
        assertNull(me.avatarLarge);
        assertEquals("1 из 1", text(v, R.id.photoCount));
    }

    /**
     * The same id photoAsAvatar names both the viewer's button and the one inside the dialog.
     * settle lets the dialog fragment attach before it is looked up by tag.
     */
    private static View actions(PhotoActivity viewer) {
        viewer.findViewById(R.id.photoAsAvatar).performClick();
        TestSupport.settle();
        return ((DialogFragment) viewer.getSupportFragmentManager().findFragmentByTag("photoAsAvatar")).getView();
    }

    @Test
    public void sharingAPhotoThatCannotBeFetchedSaysSo() throws Exception {
        JsonObject acc = TestSupport.otherUser("Зоя", 0);
        TestSupport.call(acc.get("authHash").getAsString(), "uploadPhoto", "file", base64(png()));
        MainActivity main = openMainAs(acc);
        AvatarFragment profile = openMenu(main, 0);
        TestSupport.waitFor("own photos", () -> text(profile.getView(), R.id.textProfileCountPhotos).equals("1"));
        ((ViewPager) profile.getView().findViewById(R.id.viewPager)).findViewWithTag(1).performClick();
        PhotoActivity viewer = TestSupport.launch(shadowOf(main).getNextStartedActivity());
        // the server no longer serves the image file
        String url = Utils.getUser().getListPhoto().get(0).normal.url;
        // The store keeps image bytes in a private map keyed by the last path segment of the URL.
        // Removing that entry makes the image fail to download.
        ReflectionHelpers.<Map<String, byte[]>>getField(TestSupport.server().store, "files").remove(url.substring(url.lastIndexOf('/') + 1));
        actions(viewer).findViewById(R.id.photoShare).performClick();
        TestSupport.waitFor("the refusal", () -> "Не удалось поделиться фото".equals(ShadowToast.getTextOfLatestToast()));
        // A failed share starts no activity.
        assertNull(shadowOf(viewer).getNextStartedActivity());
    }

    @Test
    public void herGalleryReturnsToHerChosenPhoto() throws Exception {
        JsonObject she = TestSupport.otherUser("Нина", 0);
        for (int i = 0; i < 2; i++) TestSupport.call(she.get("authHash").getAsString(), "uploadPhoto", "file", base64(png()));
        JsonObject acc = TestSupport.otherUser("Гоша", 1);
        for (int i = 0; i < 3; i++) TestSupport.call(acc.get("authHash").getAsString(), "uploadPhoto", "file", base64(png()));
        MainActivity main = openMainAs(acc);
        AvatarFragment own = openMenu(main, 0); // my three photos are loaded
        TestSupport.waitFor("own photos", () -> text(own.getView(), R.id.textProfileCountPhotos).equals("3"));
        Account nina = TestSupport.server().store.byId(she.get("id").getAsString());
        main.openOtherUser(new Gson().fromJson(TestSupport.server().store.userJson(nina, false), User.class), null);
        TestSupport.waitFor("her profile", () -> {
            View p = main.getSupportFragmentManager().findFragmentById(R.id.content).getView();
            return p != null && text(p, R.id.textProfileCountPhotos).equals("2");
        });
        ((ViewPager) main.getSupportFragmentManager().findFragmentById(R.id.content).getView().findViewById(R.id.viewPager))
                .findViewWithTag(0).performClick();
        PhotoActivity viewer = TestSupport.launch(shadowOf(main).getNextStartedActivity());
        viewer.findViewById(R.id.photoGallery).performClick();
        // The gallery's intent is kept because receiveResult needs it to match the result to the
        // request.
        Intent open = shadowOf(viewer).getNextStartedActivity();
        PhotoGalleryActivity gallery = TestSupport.launch(open);
        GridView grid = gallery.findViewById(R.id.gridPhoto);
        TestSupport.waitFor("her gallery", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
        // Clicking the second grid image sets the gallery's result to that photo.
        grid.getAdapter().getView(1, null, grid).findViewById(R.id.imageSearchItem).performClick();
        // Robolectric does not route results between activities, so the gallery's result intent is
        // handed to the viewer by hand.
        shadowOf(viewer).receiveResult(open, Activity.RESULT_OK, shadowOf(gallery).getResultIntent());
        assertEquals("2 из 2", text(viewer.getWindow().getDecorView(), R.id.photoCount));
        // The viewer moves to page index 1, shown as "2 из 2".
        assertEquals(1, ((ViewPager) viewer.findViewById(R.id.viewPagerPhoto)).getCurrentItem());
    }

    /**
     * The actions dialog is open when the viewer is recreated. The restored dialog in the new
     * activity must still set the avatar.
     */
    @Test
    public void photoActionsShownWhenTheViewerIsRecreatedStillSetTheAvatar() throws Exception {
        JsonObject acc = TestSupport.otherUser("Тома", 0);
        TestSupport.call(acc.get("authHash").getAsString(), "uploadPhoto", "file", base64(png()));
        Account me = TestSupport.server().store.byId(acc.get("id").getAsString());
        MainActivity main = openMainAs(acc);
        AvatarFragment profile = openMenu(main, 0);
        TestSupport.waitFor("own photo", () -> text(profile.getView(), R.id.textProfileCountPhotos).equals("1"));
        ((ViewPager) profile.getView().findViewById(R.id.viewPager)).findViewWithTag(1).performClick();
        ActivityController<PhotoActivity> viewer = Robolectric.buildActivity(PhotoActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        TestSupport.waitFor("the viewer", () -> text(viewer.get().getWindow().getDecorView(), R.id.photoCount).equals("1 из 1"));
        actions(viewer.get());
        viewer.recreate();
        TestSupport.settle();
        // After recreation the dialog is found again by its tag in the new activity's fragment
        // manager, not reused from before.
        DialogFragment actions = (DialogFragment) viewer.get().getSupportFragmentManager().findFragmentByTag("photoAsAvatar");
        actions.getView().findViewById(R.id.photoAsAvatar).performClick();
        TestSupport.waitFor("the new avatar", () -> "Новый аватар успешно установлен".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Photos.of(TestSupport.server().store).album(me).get(0).url, me.avatarLarge);
    }
}
