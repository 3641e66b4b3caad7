/*
 * Full-screen photo viewer that pages through a list of photos, shows a page counter and the
 * comments for the current photo, and lets the user post a comment, share the photo, set it as
 * avatar, delete it or report it. The photo list and starting page come from the launching intent,
 * falling back to the current user's own list. Each network action is started through an
 * AsyncTaskManager with this activity as listener, and onTaskComplete dispatches on the finished
 * task's type to refresh comments, update the user record or rebuild the pager. The position field
 * is shared by the pager listener, the counter and every per-photo action, so it must match the
 * page shown.
 */
package ru.telsalor.zemgo.tabs.photo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.io.InputStream;
import java.net.URL;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.ExecutionException;

import ru.telsalor.zemgo.R;
import ru.telsalor.zemgo.adapters.CommentsAdapter;
import ru.telsalor.zemgo.adapters.ViewPagetPhotoAdapter;
import ru.telsalor.zemgo.dialogs.PhotoAsAvatarDialog;
import ru.telsalor.zemgo.utils.ImageLoader;
import ru.telsalor.zemgo.utils.Utils;
import ru.telsalor.zemgo.utils.db.DBHelper;
import ru.telsalor.zemgo.utils.gson_objects.PhotoBean;
import ru.telsalor.zemgo.utils.gson_objects.PhotoCommentsBean;
import ru.telsalor.zemgo.utils.tasks.AsyncTaskManager;
import ru.telsalor.zemgo.utils.tasks.ComplainUserPhotoTask;
import ru.telsalor.zemgo.utils.tasks.DeletePhotoTask;
import ru.telsalor.zemgo.utils.tasks.GetPhotoCommentTask;
import ru.telsalor.zemgo.utils.tasks.OnTaskCompleteListener;
import ru.telsalor.zemgo.utils.tasks.PhotoAsAvatarTask;
import ru.telsalor.zemgo.utils.tasks.SendPhotoCommentTask;

public class PhotoActivity extends FragmentActivity implements View.OnClickListener, OnTaskCompleteListener {
    /**
     * view's variables
     */
    private ViewPager pager;
    /**
     * count shows the "N из M" page counter; commentCount holds the comment total for the current
     * photo.
     */
    private TextView count, commentCount;
    RelativeLayout bar, comments;
    static ListView listComments;
    /**
     * Variables
     */
    private List<PhotoBean> photos;
    /**
     * Index of the current page in photos. Every per-photo action and the counter read it.
     */
    private int position;
    /**
     * Owner id of the photos shown. It is compared with the current user's incrementId to tell
     * whether they are the user's own photos.
     */
    private int incrementId = -1;
    DisplayImageOptions options;
    protected ImageLoader imagesLoader;
    ViewPagetPhotoAdapter adapter;
    TextView addComment;
    EditText commentText;
    ImageView send, photoAsAvatar, countComment;
    /**
     * When true, both the top bar and the comments panel are hidden. It is saved and restored
     * across recreation.
     */
    boolean barShow = true;
    /**
     * Replaced by a new manager before most requests. sendComment reuses whichever manager was
     * created last.
     */
    AsyncTaskManager mAsyncTaskManager;
    InputMethodManager inputMethodManager;
    /**
     * Static reference to the current instance, used for toasts, the adapter and the DB helper.
     */
    private static Activity act;

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The send button is marked selected when the field holds text, or when the change did
            // not begin at the first character.
            send.setSelected(!s.toString().equals("") || start != 0);
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        act = this;
        // getExtras() must not be null here, so this screen is expected to be started with extras.
        incrementId = getIntent().getExtras().getInt("incrementId");
        photos = (List<PhotoBean>) getIntent().getExtras().getSerializable("image");
        if (savedInstanceState == null) {
            // On recreation the field keeps its default here until onRestoreInstanceState sets it
            // from the saved bundle.
            position = getIntent().getExtras().getInt("position");
        }
        imagesLoader = Utils.getImageLoader(this);
        setContentView(R.layout.photo);
        pager = (ViewPager) findViewById(R.id.viewPagerPhoto);
        count = (TextView) findViewById(R.id.photoCount);
        commentCount = (TextView) findViewById(R.id.textCountComment);
        bar = (RelativeLayout) findViewById(R.id.bar);
        comments = (RelativeLayout) findViewById(R.id.photoComments);
        listComments = (ListView) findViewById(R.id.listComments);
        addComment = (TextView) findViewById(R.id.addComment);
        commentText = (EditText) findViewById(R.id.addCommentText);
        send = (ImageView) findViewById(R.id.sendPhotoComment);
        countComment = (ImageView) findViewById(R.id.imageCountComment);
        photoAsAvatar = (ImageView) findViewById(R.id.photoAsAvatar);
        pager.setOnClickListener(this);
        addComment.setOnClickListener(this);
        send.setOnClickListener(this);
        photoAsAvatar.setOnClickListener(this);
        if (photos == null) {
            // With no list in the intent, the photos are the current user's own list, held by
            // reference.
            photos = Utils.getUser().getListPhoto();
        }
        commentText.addTextChangedListener(textWatcher);
        commentText.setImeActionLabel("Отправить", KeyEvent.KEYCODE_ENTER);
        if (photos != null) {
            adapter = new ViewPagetPhotoAdapter(this, photos);
        } else {

            adapter = new ViewPagetPhotoAdapter(this, Utils.getUser().getListPhoto());
        }
        pager.setAdapter(adapter);
        // Opens on the page chosen by the caller.
        pager.setCurrentItem(position);
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.photoGallery).setOnClickListener(this);
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Each page change builds a new manager and loads comments for the newly selected
                // photo.
                mAsyncTaskManager = new AsyncTaskManager(PhotoActivity.this, PhotoActivity.this);
                mAsyncTaskManager.handleRetainedTask(getSupportFragmentManager());
                mAsyncTaskManager.setupTask(new GetPhotoCommentTask(PhotoActivity.this, photos != null ? photos.get(position).id : Utils.getUser().getListPhoto().get(position).id));
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Scrolling keeps position, the counter and the comment editor in step with the
                // visible page. Any half-typed comment is cleared as soon as the user swipes.
                PhotoActivity.this.position = position;
                changeCount(position);
                hideAddComment();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Passing false applies the current barShow to the panels' visibility without flipping it.
        hideBarComments(false);
        commentText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action sends. Returning false leaves the event unconsumed, so
                // default editor handling still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    sendComment();
                }
                return false;
            }
        });

        mAsyncTaskManager = new AsyncTaskManager(this, this);
        // Re-attaches a task kept from before a configuration change, then starts the first
        // comment load for the opening page.
        mAsyncTaskManager.handleRetainedTask(getLastCustomNonConfigurationInstance());
        mAsyncTaskManager.setupTask(new GetPhotoCommentTask(this, photos != null ? photos.get(position).id : Utils.getUser().getListPhoto().get(position).id));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            // 1001 is the request code used when opening PhotoGalleryActivity in onClick.
            if (requestCode == 1001) {
                position = data.getExtras().getInt("position");
                // The gallery screen may have added photos to the user's list. When the photos shown
                // are the user's own and that list has grown past the one shown, the pager is rebuilt
                // on it and moved to the chosen page. Otherwise only the page is moved.
                if (incrementId == Utils.getUser().incrementId && photos.size() < Utils.getUser().getListPhoto().size()) {
                    photos = Utils.getUser().getListPhoto();
                    adapter = new ViewPagetPhotoAdapter(act, photos);
                    pager.setAdapter(adapter);
                    pager.setCurrentItem(position);
                    changeCount(position);
                } else {
                    pager.setCurrentItem(position);
                }
                // Both branches end by refreshing the adapter and the counter for the chosen page.
                adapter.notifyDataSetChanged();
                changeCount(position);
            }
        }
    }

    @Override
    protected void onResume() {
        // Refreshes the counter each time the screen returns to the foreground.
        changeCount(position);
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                onBackPressed();
                break;
            case R.id.photoAsAvatar:
                // The dialog is told whether the photos belong to the current user.
                PhotoAsAvatarDialog dialog = new PhotoAsAvatarDialog(this, incrementId == Utils.getUser().incrementId);
                dialog.show(getSupportFragmentManager(), "photoAsAvatar");
                break;
            case R.id.photoGallery:
                Intent intent = new Intent();
                intent.putExtra("incrementId", incrementId);
                intent.setClass(this, PhotoGalleryActivity.class);
                startActivityForResult(intent, 1001);
                break;
            case R.id.addComment:
                // Swaps the comment count views for the text field and send button, then focuses
                // the field and forces the soft keyboard open.
                addComment.setVisibility(View.GONE);
                commentCount.setVisibility(View.GONE);
                countComment.setVisibility(View.GONE);
                send.setVisibility(View.VISIBLE);
                commentText.setVisibility(View.VISIBLE);
                commentText.requestFocus();
                inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.toggleSoftInputFromWindow(commentText.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
                break;
            case R.id.sendPhotoComment:
                sendComment();
                break;
            default:
                break;
        }
    }

    public void sharePhoto() {
        DownloadImageTask task = new DownloadImageTask();
        // Downloads the normal-size image of the current page in the background. The result is
        // shared in onPostExecute.
        task.execute(new String[]{photos.get(position).normal.url});
    }

    public void show() {
        // isShown also checks ancestors, so the view is only switched when it is not already
        // displayed.
        if (!findViewById(R.id.progress).isShown()) {
            findViewById(R.id.progress).setVisibility(View.VISIBLE);
        }
    }

    public void hide() {
        if (findViewById(R.id.progress).isShown()) {
            findViewById(R.id.progress).setVisibility(View.GONE);
        }
    }

    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        public DownloadImageTask() {
        }

        protected void onPreExecute() {
            super.onPreExecute();
            // The progress view stays visible until onPostExecute calls hide.
            show();
        }

        /**
         * Any network or decode error is swallowed, and null is returned in its place; the stream is
         * closed once decoded.
         */
        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap bitmap = null;
            try {
                InputStream in = new URL(urldisplay).openStream();
                bitmap = BitmapFactory.decodeStream(in);
                in.close();
            } catch (Exception e) {
            }
            return bitmap;
        }

        protected void onPostExecute(Bitmap result) {
            hide();
            // Inserting into the media store yields a content URI that other apps can read for the
            // share intent.
            // A photo that could not be fetched or decoded, or not stored, is not shared.
            String path = result == null ? null : MediaStore.Images.Media.insertImage(getContentResolver(),
                    result, "title", null);
            if (path == null) {
                Utils.toastText(act, "Не удалось поделиться фото");
                return;
            }
            // From here on, path is known to be non-null.
            Uri screenshotUri = Uri.parse(path);

            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            // Lets the chooser start in its own task.
            sharingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            sharingIntent.putExtra(Intent.EXTRA_STREAM, screenshotUri);
            sharingIntent.setType("image/png");
            startActivity(Intent.createChooser(sharingIntent,
                    "Расшарить картинку"));
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public void changeCount(int position) {
        // Turns the zero-based position into a one-based counter. Example: position 0 of 5 photos
        // reads "1 из 5".
        count.setText(String.valueOf(position + 1) + " из " + String.valueOf(photos.size()));
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("position", position);
        // barShow is saved with the page so the panels come back in the same state.
        outState.putBoolean("show", barShow);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        position = savedInstanceState.getInt("position");
        barShow = savedInstanceState.getBoolean("show");
        // Applies the restored barShow to the panels.
        hideBarComments(false);
    }

    /**
     * With change true it only flips barShow and plays the matching animations, leaving the
     * visibility set earlier unchanged. With false it sets visibility from the flag: when barShow
     * is true both panels become invisible and play their hide animations; when false, both become
     * visible and slide in.
     */
    public void hideBarComments(boolean change) {
        if (change) {
            barShow = !barShow ? true : false;
        } else {
            bar.setVisibility(!barShow ? View.VISIBLE : View.INVISIBLE);
            comments.setVisibility(barShow ? View.INVISIBLE : View.VISIBLE);
        }
        Animation animHideTop = AnimationUtils.loadAnimation(this, R.anim.hide_to_top);
        Animation animShowTop = AnimationUtils.loadAnimation(this, R.anim.show_from_top);
        Animation animHideBottom = AnimationUtils.loadAnimation(this, R.anim.hide_to_bottom);
        Animation animShowBottom = AnimationUtils.loadAnimation(this, R.anim.show_from_bottom);
        bar.startAnimation(barShow ? animHideTop : animShowTop);
        comments.startAnimation(barShow ? animHideBottom : animShowBottom);
        changeCount(position);
    }

    public void setPhotoComments(List<PhotoCommentsBean.Comment> commentList) {
        // A new adapter is built for each result, replacing the list's contents.
        CommentsAdapter adapter = new CommentsAdapter(this, commentList);
        listComments.setAdapter(adapter);
        // A null or empty list both show "0". Example: three comments show "3".
        commentCount.setText((commentList != null && commentList.size() != 0) ? String.valueOf(commentList.size()) : "0");
        // Restores the count views that were hidden when the editor was opened.
        addComment.setVisibility(View.VISIBLE);
        commentCount.setVisibility(View.VISIBLE);
        countComment.setVisibility(View.VISIBLE);
    }

    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // Closes the keyboard attached to the comment field's window.
        imm.hideSoftInputFromWindow(commentText.getWindowToken(), 0);
    }

    private void sendComment() {
        // Sends only when Utils.isContainSymbols accepts the text. Otherwise nothing happens and
        // the editor stays open.
        if (Utils.isContainSymbols(commentText.getText().toString())) {
            // The task is given the id of the current photo. On completion, onTaskComplete reloads
            // that photo's comments.
            mAsyncTaskManager.setupTask(new SendPhotoCommentTask(this, photos.get(position).id, commentText.getText().toString()));
            // Clearing the editor here also empties the typed text, which was already read into
            // the task.
            hideAddComment();
        }
    }

    private void hideAddComment() {
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard only if an input connection is active.
        if (inputMethodManager.isAcceptingText()) {
            inputMethodManager.hideSoftInputFromWindow(commentText.getApplicationWindowToken(), 0);
        }
        // Setting empty text fires the watcher, which clears the send button's selected state.
        commentText.setText("");
        commentText.setVisibility(View.GONE);
        send.setVisibility(View.GONE);
        // Only the add label is restored here. The count views come back when comments are next
        // set.
        addComment.setVisibility(View.VISIBLE);
    }

    @Override
    public void onTaskComplete(AsyncTask task) {
        // After a comment is posted, the comments for the current photo are fetched again so the
        // new one appears.
        if (task instanceof SendPhotoCommentTask) {
            mAsyncTaskManager = new AsyncTaskManager(this, this);
            mAsyncTaskManager.handleRetainedTask(getLastNonConfigurationInstance());
            mAsyncTaskManager.setupTask(new GetPhotoCommentTask(PhotoActivity.this, photos.get(position).id));
        } else if (task instanceof GetPhotoCommentTask) {
            try {
                // The task has already completed, so get returns its result without waiting. The
                // catches below drop failures silently for this case.
                PhotoCommentsBean bean = (PhotoCommentsBean) task.get();
                // On success the list and count are replaced; otherwise the server's failure
                // message is shown.
                if (bean.response.result) {
                    setPhotoComments(bean.response.data);
                } else {
                    Toast.makeText(this, bean.response.failureMessage, Toast.LENGTH_SHORT).show();
                }
            } catch (InterruptedException e) {
            } catch (ExecutionException e) {
            }
        } else if (task instanceof PhotoAsAvatarTask) {
            try {
                Boolean result = (Boolean) task.get();
                if (result) {
                    // All three sizes of the current photo's URL become the user's avatar URLs.
                    // The user record is then written through the DAO, so a database error shows
                    // the same failure toast.
                    Utils.getUser().avatarLargeDirectUrl = photos.get(position).large.url;
                    Utils.getUser().avatarNormalDirectUrl = photos.get(position).normal.url;
                    Utils.getUser().avatarSquareDirectUrl = photos.get(position).square.url;
                    DBHelper.getHelper(act).getUserDao().update(Utils.getUser());
                    Utils.toastText(this, "Новый аватар успешно установлен");
                } else {
                    Utils.toastText(act, "Не удалось установить новый аватар");
                }
            } catch (InterruptedException e) {
                Utils.toastText(act, "Не удалось установить новый аватар");
            } catch (ExecutionException e) {
                Utils.toastText(act, "Не удалось установить новый аватар");
            } catch (SQLException e) {
                Utils.toastText(act, "Не удалось установить новый аватар");
            }
        } else if (task instanceof DeletePhotoTask) {
            try {
                Boolean result = (Boolean) task.get();
                // A null result counts as failure.
                if (result != null && result) {
                    // This removes from the user's shared photo list, not a copy held here. photos
                    // is then pointed at that same list, so the counter and adapter reflect the
                    // removal.
                    Utils.getUser().getListPhoto().remove(position);
                    // photos is now that same list, so the counter and adapter reflect the
                    // removal.
                    photos = Utils.getUser().getListPhoto();
                    if (photos.size() == 0) {
                        this.finish();
                    }
                    // The pager is rebuilt on the shortened list so deleted pages do not linger.
                    adapter = new ViewPagetPhotoAdapter(act, photos);
                    pager.setAdapter(adapter);
                    // Pre-increment, then compare with the shrunken size. Example: with 5 photos,
                    // removing the last (index 4) leaves 4; position becomes 5, past the size, so
                    // the pager jumps to the first photo. Removing index 1 makes position 2, which
                    // is then decremented back to 1, so the photo that followed the deleted one
                    // takes its slot.
                    if (++position > photos.size()) {
                        pager.setCurrentItem(0);
                        position = 0;
                    } else {
                        pager.setCurrentItem(--position);
                    }
                    changeCount(position);
                    Utils.toastText(act, "Фото удалено.");
                } else {
                    Utils.toastText(act, "Не удалось удалить фото.");
                }
            } catch (InterruptedException e) {
                Utils.toastText(act, "Не удалось удалить фото.");
            } catch (ExecutionException e) {
                Utils.toastText(act, "Не удалось удалить фото.");
            }
        }
    }

    public void setPhotoAsAvatar() {
        mAsyncTaskManager = new AsyncTaskManager(this, this);
        mAsyncTaskManager.handleRetainedTask(getLastCustomNonConfigurationInstance());
        // The current photo's id is sent. The outcome arrives in onTaskComplete's
        // PhotoAsAvatarTask branch, which updates and stores the user's avatar URLs.
        mAsyncTaskManager.setupTask(new PhotoAsAvatarTask(this, true, photos.get(position).id));
    }

    public void deletePhoto() {
        mAsyncTaskManager = new AsyncTaskManager(PhotoActivity.this, this);
        mAsyncTaskManager.handleRetainedTask(getLastCustomNonConfigurationInstance());
        // The outcome arrives in the DeletePhotoTask branch of onTaskComplete, which removes the
        // photo from the user's list.
        mAsyncTaskManager.setupTask(new DeletePhotoTask(PhotoActivity.this, true, photos.get(position).id));
    }

    public void complainUserPhoto() {
        // Checks connectivity before starting. When offline, no task is created.
        if(Utils.isOnline(this)){
            mAsyncTaskManager = new AsyncTaskManager(PhotoActivity.this, this);
            mAsyncTaskManager.handleRetainedTask(getLastCustomNonConfigurationInstance());
            mAsyncTaskManager.setupTask(new ComplainUserPhotoTask(PhotoActivity.this, false, photos.get(position).id));
            // The confirmation toast appears as soon as the task is started. onTaskComplete has no
            // branch for ComplainUserPhotoTask.
            Utils.toastText(PhotoActivity.this, "Отправлено");
        }else{
            Utils.toastText(PhotoActivity.this, "У Вас отсутствует интернет");
        }
    }

    @Override
    protected void onDestroy() {
        // Drops the activity's reference to the list. It does not change the user's list itself.
        photos = null;
        super.onDestroy();
    }
}
