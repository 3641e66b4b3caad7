/*
 * Lets the user spend coins to buy 10, 50, 100 or 250 stars for one of their photos, and change
 * that photo. On creation it fetches the user's info, which then shows the avatar and starts
 * fetching the user's photos. Tapping a bundle sets the paired fields money and star_count and
 * refreshes the buy button through checkMoney. Confirming the purchase starts a StarTask with
 * star_count and photoId, where photoId comes from a gallery pick or from an upload. Every task
 * starts on a fresh AsyncTaskManager stored in the shared mAsyncTaskManager, and every result
 * comes back through onTaskComplete, which branches on the task's type.
 */
package ru.telsalor.zemgo.tabs.balans;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

import ru.telsalor.zemgo.R;
import ru.telsalor.zemgo.dialogs.DialogPhoto;
import ru.telsalor.zemgo.interfaces.OnDialogPhotoDismissListener;
import ru.telsalor.zemgo.tabs.base.BaseFragment;
import ru.telsalor.zemgo.tabs.photo.PhotoGalleryActivity;
import ru.telsalor.zemgo.utils.Utils;
import ru.telsalor.zemgo.utils.gson_objects.BaseBean;
import ru.telsalor.zemgo.utils.gson_objects.PhotoBean;
import ru.telsalor.zemgo.utils.gson_objects.PhotosBean;
import ru.telsalor.zemgo.utils.gson_objects.UserByAuthHashBean;
import ru.telsalor.zemgo.utils.tasks.AsyncTaskManager;
import ru.telsalor.zemgo.utils.tasks.OnTaskCompleteListener;
import ru.telsalor.zemgo.utils.tasks.SendPhotoTask;
import ru.telsalor.zemgo.utils.tasks.StarTask;
import ru.telsalor.zemgo.utils.tasks.UserInfoTask;
import ru.telsalor.zemgo.utils.tasks.UserPhotoTask;
import ru.telsalor.zemgo.utils.view.MainBarView;

/**
 * Serves as the click listener for every tappable view, as the completion listener for each
 * AsyncTaskManager it creates, and as the dismissal listener of the upload dialog.
 */
public class StarsFragment extends BaseFragment implements View.OnClickListener,
        OnTaskCompleteListener, OnDialogPhotoDismissListener {

    private TextView textStar, textMoney, changeAvatar;

    private ImageView count10, count50, count100, count250, avatar;
    /**
     * Prices in coins at 100 coins per star, so 10 stars cost 1000 and 250 cost 25000; onClick
     * sets each price together with its matching star count.
     */
    private static int star_10_count = 1000;
    private static int star_50_count = 5000;
    private static int star_100_count = 10000;
    private static int star_250_count = 25000;

    private static int star_10 = 10;
    private static int star_50 = 50;
    private static int star_100 = 100;
    private static int star_250 = 250;

    private Button firstPlace;

    private View view;

    /**
     * Whether the balance covers the selected price; only checkMoney changes it, and both the
     * gallery pick and the purchase check it.
     */
    private Boolean anothMoney = false;

    /**
     * These defaults match the 10-star tile, which initUI marks as selected.
     */
    private int money = star_10_count;
    private String photoId;
    private int star_count = star_10;

    private String selectedImagePath;
    /**
     * Index of the photo picked in the gallery, read from the result extras.
     */
    private int position;

    private ArrayList<PhotoBean> photos = new ArrayList<PhotoBean>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // initUI must run first, because setTextByGender and checkMoney write to views that initUI
        // looks up.
        view = inflater.inflate(R.layout.star_balans_screen, null);
        initUI(view);
        setTextByGender();
        checkMoney(money);

        return view;
    }

    private void initUI(View view) {
        MainBarView.showHideFilter(false);
        MainBarView.hideMonety(false);
        MainBarView.showHideMessage(false);
        MainBarView.showHideBack(true);
        MainBarView.showHideAddPhoto(false);
        MainBarView.showHideAvatar(false);
        MainBarView.hideSettings(true);
        MainBarView.setTitle(getString(R.string.star_title));

        textStar = (TextView) view.findViewById(R.id.textStarBalans);
        firstPlace = (Button) view.findViewById(R.id.firstPlace);
        textMoney = (TextView) view.findViewById(R.id.textMoneyBalans);

        count10 = (ImageView) view.findViewById(R.id.star10);
        count50 = (ImageView) view.findViewById(R.id.star50);
        count100 = (ImageView) view.findViewById(R.id.star100);
        count250 = (ImageView) view.findViewById(R.id.star250);
        changeAvatar = (TextView) view.findViewById(R.id.changeAvatar);
        avatar = (ImageView) view.findViewById(R.id.avatarZasvetis);

        textStar.setTypeface(Utils.getFonts(Utils.FONT_LIGHT));
        firstPlace.setTypeface(Utils.getFonts(Utils.FONT_REGULAR));
        textMoney.setTypeface(Utils.getFonts(Utils.FONT_SEMIBOLD));

        count10.setOnClickListener(this);
        count50.setOnClickListener(this);
        count100.setOnClickListener(this);
        count250.setOnClickListener(this);
        firstPlace.setOnClickListener(this);
        changeAvatar.setOnClickListener(this);
        avatar.setOnClickListener(this);

        count10.setSelected(true);

        // Any task held over from a configuration change is handed back before the user info
        // request starts; its result reaches onTaskComplete.
        mAsyncTaskManager = new AsyncTaskManager(mActivity, this);
        mAsyncTaskManager.handleRetainedTask(getActivity()
                .getLastCustomNonConfigurationInstance());
        mAsyncTaskManager.setupTask(new UserInfoTask(mActivity, Utils.getUser().incrementId));

    }

    private void setTextByGender() {
        // Gender 0 selects the first wording and any other value selects the second.
        String text ="Вы хотите получать больше симпатий?\n"
                +"Воспользуйтесь услугой \"Звезда Zemgo\". Выберите количество реальных оценок от "
                + (Utils.getUser().gender == 0 ? "парней" : "девушек")
                +", которые Вы хотите получить вне очереди.";
        textStar.setText(text);

    }

    // Shows the price and switches the buy button depending on whether the user can afford it
    private void checkMoney(int i) {
        textMoney.setText(String.valueOf(i));
        // The balance is stored as a string, and parseInt throws NumberFormatException if it is
        // not a plain integer. With a balance of 1200, a price of 1000 makes anothMoney true; a
        // price of 5000 makes it false and switches the button to the top-up text and background.
        int count = Integer.parseInt(Utils.getUser().getUserMoney());
        anothMoney = (count >= i);
        firstPlace.setText(!anothMoney ? "Не хватает монет. Пополнить?"
                : "Занять первое место");
        firstPlace
                .setBackgroundResource(anothMoney ? R.drawable.svidanie_profile_push
                        : R.drawable.no_money_pressed);

    }

    /**
     * Built again by createDialog each time before it is shown.
     */
    private AlertDialog dialog;

    /**
     * Uploads the given photo; the SendPhotoTask branch of onTaskComplete then takes the first
     * returned entry as the new avatar.
     */
    private void sendAvatar(String[] photoPath) {
        mAsyncTaskManager = new AsyncTaskManager(mActivity, this);
        mAsyncTaskManager.handleRetainedTask(getActivity()
                .getLastCustomNonConfigurationInstance());
        mAsyncTaskManager.setupTask(new SendPhotoTask(mActivity, photoPath));
    }

    @Override
    public void dialogDismiss(String photo, int position) {
        // Wraps the chosen photo in a one-element array for the upload.
        String[] uri = new String[1];
        uri[0] = photo;
        sendAvatar(uri);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 1001 is the gallery opened from the avatar click; a successful result with any
        // other request code is treated as an image picked by URI.
        if (requestCode == 1001 && resultCode == Activity.RESULT_OK) {

            position = data.getExtras().getInt("position");
            // The position is in the gallery's list of the user's photos, which the photos list
            // holds once its task has brought it; before that (or after it failed) the pick is
            // left unused.
            if (position < photos.size()) {
                imagesLoader.DisplayImage(photos.get(position).small.url, avatar);
                photoId = photos.get(position).id;
            }
        } else if (resultCode == Activity.RESULT_OK) {
            Uri selectedImageUri = data.getData();
            // The URI string, not this file path, is what gets uploaded.
            selectedImagePath = getPath(selectedImageUri);
            String[] uri = new String[1];
            uri[0] = selectedImageUri.toString();
            sendAvatar(uri);
        }
    }

    /**
     * The file path of a picked image, or null where its provider gives no cursor or no path.
     */
    @SuppressWarnings("deprecation")
    public String getPath(Uri uri) {
        String[] projection = {MediaStore.Images.Media.DATA};
        // managedQuery lets the activity manage the cursor's lifecycle.
        Cursor cursor = getActivity().managedQuery(uri, projection, null, null,
                null);
        if (cursor == null)
            return null;
        int column_index = cursor
                .getColumnIndex(MediaStore.Images.Media.DATA);
        if (column_index < 0 || !cursor.moveToFirst())
            return null;
        return cursor.getString(column_index);
    }

    @Override
    public void onTaskComplete(AsyncTask task) {
        if (task instanceof UserInfoTask) {
            try {
                UserByAuthHashBean gsonObject = (UserByAuthHashBean) task.get();
                // A successful info reply shows the stored avatar and only then requests the photo
                // list, so photos stays empty until both calls succeed.
                if (gsonObject != null && gsonObject.response.result) {
                    imagesLoader.DisplayImage(Utils.getUser().getNormalAvatar(), avatar);

                    getUserPhoto();

                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
        } else if (task instanceof SendPhotoTask) {
            try {
                PhotosBean gsonObject = (PhotosBean) task.get();
                if (gsonObject != null && gsonObject.response.result) {
                    // The first returned entry is the uploaded photo: its id becomes the photo the
                    // star purchase targets, and its three URLs replace the stored avatar URLs.
                    photoId = gsonObject.response.data.get(0).id;
                    Utils.getUser().avatarNormalDirectUrl = gsonObject.response.data
                            .get(0).normal.url;
                    Utils.getUser().avatarSquareDirectUrl = gsonObject.response.data
                            .get(0).square.url;
                    Utils.getUser().avatarLargeDirectUrl = gsonObject.response.data
                            .get(0).large.url;
                    imagesLoader.DisplayImage(
                            gsonObject.response.data.get(0).normal.url, avatar);
                } else {
                    Utils.toastText(mActivity,
                            "Не удалось сменить аватар");
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
        } else if (task instanceof StarTask) {
            try {
                BaseBean gsonObject = (BaseBean) task.get();
                if (gsonObject != null && gsonObject.response.result) {
                    Utils.toastText(mActivity, "Запрос отправлен!"
                    );
                    // Subtracts the price selected when the reply arrives; for example, a balance
                    // of 12000 minus 10000 for 100 stars leaves 2000, which is then pushed to the
                    // top bar.
                    int count = Integer.parseInt(Utils.getUser().getUserMoney()) - money;
                    Utils.getUser().setUserMoney(String.valueOf(count));
                    MainBarView.setMoney(Utils.getUser().getUserMoney());
                }
            } catch (InterruptedException | ExecutionException e) {
            }
        } else if (task instanceof UserPhotoTask) {
            try {
                PhotosBean gsonObject = (PhotosBean) task.get();
                if (gsonObject != null && gsonObject.response.result) {
                    // Unchecked cast; it assumes the parser produced an ArrayList. A gallery pick
                    // past its end is left unused.
                    photos = (ArrayList<PhotoBean>) gsonObject.response.data;
                }
            } catch (InterruptedException | ExecutionException e) {
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The bundle cases fall through to checkMoney at the end so the price and button follow
        // the selection. The buy button returns early and skips that refresh.
        switch (v.getId()) {
            case R.id.avatarZasvetis:
                // The gallery opens only when the balance covers the selected price.
                if (anothMoney) {
                    Intent intent = new Intent();
                    intent.setClass(mActivity, PhotoGalleryActivity.class);
                    intent.putExtra("incrementId", Utils.getUser().incrementId);
                    startActivityForResult(intent, 1001);
                }
                break;
            case R.id.changeAvatar:
                // Its dismissal comes back through dialogDismiss, which uploads the chosen image.
                DialogPhoto dialogPhoto = new DialogPhoto(this, "Загрузка изображения", -1);
                dialogPhoto.show(getFragmentManager(), "avatar");
                break;
            case R.id.star10:
                count10.setSelected(true);
                count50.setSelected(false);
                count100.setSelected(false);
                count250.setSelected(false);
                money = star_10_count;
                star_count = star_10;
                break;
            case R.id.star50:
                count10.setSelected(false);
                count50.setSelected(true);
                count100.setSelected(false);
                count250.setSelected(false);
                money = star_50_count;
                star_count = star_50;
                break;
            case R.id.star100:
                count10.setSelected(false);
                count50.setSelected(false);
                count100.setSelected(true);
                count250.setSelected(false);
                money = star_100_count;
                star_count = star_100;
                break;
            case R.id.star250:
                count10.setSelected(false);
                count50.setSelected(false);
                count100.setSelected(false);
                count250.setSelected(true);
                money = star_250_count;
                star_count = star_250;
                break;
            case R.id.firstPlace:
                if (anothMoney) {
                    createDialog(String.valueOf(money));
                    dialog.show();
                } else {
                    // When coins are short, this leaves the screen through the activity's back
                    // handling instead of buying.
                    getActivity().onBackPressed();
                }
                return;
            default:
                break;
        }
        checkMoney(money);
    }

    private void getUserPhoto() {
        mAsyncTaskManager = new AsyncTaskManager(mActivity, this);
        mAsyncTaskManager.handleRetainedTask(getActivity()
                .getLastCustomNonConfigurationInstance());
        // The reply fills photos, which is the list the gallery pick index refers to.
        mAsyncTaskManager.setupTask(new UserPhotoTask(getActivity(), null));
    }

    private void createDialog(String count) {

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle("Стань популярным");
        builder.setMessage("Стоимость " + count + " монет.");
        builder.setCancelable(true);
        // The OK handler reads star_count and photoId when it is tapped, so they reflect the
        // selection at that moment, not when the dialog was built.
        builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mAsyncTaskManager = new AsyncTaskManager(mActivity,
                                StarsFragment.this);
                        mAsyncTaskManager.handleRetainedTask(getActivity()
                                .getLastCustomNonConfigurationInstance());
                        mAsyncTaskManager.setupTask(new StarTask(
                                getActivity(),
                                star_count,
                                photoId
                        ));
                    }
                });
        builder.setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        dialog = builder.create();
    }

}
