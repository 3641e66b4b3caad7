/*
 * Lets the user pick a photo from the camera, from the gallery, or, for the verification load code
 * only, from their own photos. The choice is resolved to a file path or photo id and passed with
 * the load code to an OnDialogPhotoDismissListener, then the dialog closes. The constructor stores
 * the title, the load code and the listener fragment's id in the arguments; onCreate reads them
 * back and looks the listener up by that id. For the camera, the click inserts a MediaStore entry
 * whose Uri is kept in a static field, and onActivityResult later reads the file path back from
 * it.
 */
package ru.telsalor.zemgo.dialogs;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.telsalor.zemgo.R;
import ru.telsalor.zemgo.interfaces.OnDialogPhotoDismissListener;
import ru.telsalor.zemgo.tabs.photo.PhotoGalleryActivity;
import ru.telsalor.zemgo.tabs.settings.VerificationFragment;
import ru.telsalor.zemgo.utils.Utils;

public class DialogPhoto extends DialogFragment implements View.OnClickListener{
	private OnDialogPhotoDismissListener listener;
    private String title;
    private int  load;
    /**
     * Static, so the camera target Uri made on click is still there when the result arrives; it is
     * shared by all instances.
     */
    private static Uri selectedImageUri;
    /**
     * Points to this dialog so the posted Runnables in onActivityResult can dismiss it.
     */
    DialogFragment fragment;
    /**
     * Gallery request code; 100 and 101 tell gallery and camera results apart, while own-photo
     * picks use 1001 written inline.
     */
    private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
    private static final int CAPTURE_CAMERA_ACTIVITY_REQUEST_CODE = 101;
    public DialogPhoto(){}
    /**
     * The title, load code and the container of the listener screen also go into the arguments,
     * so a dialog re-made by the system has them back.
     */
    public DialogPhoto(OnDialogPhotoDismissListener listener, String title, int load){
    	this.listener=listener;
        this.title = title;
        this.load = load;
        Bundle b = new Bundle();
        b.putString("title", title);
        b.putInt("load", load);
        // The listener must be a Fragment, or this cast throws; its getId is what onCreate
        // searches for.
        b.putInt("listener", ((Fragment) listener).getId());
        setArguments(b);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        title = getArguments().getString("title");
        load = getArguments().getInt("load");
        // A re-made dialog finds the listener screen in its container.
        Fragment holder = getFragmentManager().findFragmentById(getArguments().getInt("listener"));
        // A listener passed to the constructor is kept; a fragment found by id is used only when
        // it implements the listener interface.
        if (listener == null && holder instanceof OnDialogPhotoDismissListener) listener = (OnDialogPhotoDismissListener) holder;
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        fragment = this;
        getDialog().setTitle(title);
		View view = inflater.inflate(R.layout.dialog_photo_screen, null);
		view.findViewById(R.id.photoByCamera).setOnClickListener(this);
		view.findViewById(R.id.photoByGallery).setOnClickListener(this);
		view.findViewById(R.id.cancelPhoto).setOnClickListener(this);
        // Only the verification load shows and wires the own-photo option.
        if ( load == VerificationFragment.LOAD_VERIF_IMAGE) {
            view.findViewById(R.id.photoByMyPhoto).setVisibility(View.VISIBLE);
            view.findViewById(R.id.photoByMyPhoto).setOnClickListener(this);
        }
		return view;
	}

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.photoByCamera: {
                String fileName = "temp.jpg";
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.TITLE, fileName);
                // Inserts an entry titled temp.jpg on external storage; the camera is asked to
                // write its output to the returned Uri.
                selectedImageUri = getActivity().getContentResolver().insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, selectedImageUri);
                startActivityForResult(cameraIntent, CAPTURE_CAMERA_ACTIVITY_REQUEST_CODE);
                break;
            }
            case R.id.photoByGallery: {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                // Accepts any image type through a system chooser.
                startActivityForResult(Intent.createChooser(intent, "Select Picture"), CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);

                break;
            }
            case R.id.photoByMyPhoto:
                Intent intentPhoto = new Intent(getDialog().getContext(), PhotoGalleryActivity.class);
                // The gallery screen gets the current user's incrementId and is expected to return
                // a "position" extra.
                intentPhoto.putExtra("incrementId", Utils.getUser().incrementId);
                startActivityForResult(intentPhoto, 1001);
                break;
            default:
                // Any other view, such as cancel, just closes the dialog.
                dismiss();
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent data) {
        String path=null;
        int position;

        // Check which request we're responding to
        if ( requestCode == 1001 && resultCode == Activity.RESULT_OK) {
            // position indexes the current user's photo list, and what is passed on is that
            // photo's id rather than a file path; position 2 gives the third photo's id.
            position = data.getExtras().getInt("position");
            path = Utils.getUser().getListPhoto().get(position).id;
            if (path != null)
                listener.dialogDismiss(path, load);
            // Dismissal is posted to the main thread, so it runs after onActivityResult returns.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    fragment.dismiss();
                }
            });

        } else if (resultCode == Activity.RESULT_OK) {
                // The camera result is read from the Uri made at click time, not from the returned
                // intent.
                if (requestCode == CAPTURE_CAMERA_ACTIVITY_REQUEST_CODE)
                    path = getCameraPhotoPath(selectedImageUri);
                else {
                    selectedImageUri = data.getData();

                    // On API 19 and later the gallery Uri is resolved by id through getPath; older
                    // Uris are queried directly like the camera one.
                    if (Build.VERSION.SDK_INT >= 19)
                        path = getPath(selectedImageUri);
                    else
                        path = getCameraPhotoPath(selectedImageUri);
                }
                if (path != null)
                    listener.dialogDismiss(path, load);
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        fragment.dismiss();
                    }
                });

            }
    }

    /**
     * Looks up the DATA column of the Images table on the volume chosen by getUri, selecting the
     * row by id. Returns the literal "path" when no row matches.
     */
    public String getPath(Uri uri) {
        String selectedImagePath = "path";
        String wholeID = uri.getLastPathSegment();
        // The id follows the colon of a document URI's type:id, or is the whole last segment of a
        // plain media URI.
        String id = wholeID.substring(wholeID.indexOf(':') + 1);

        String[] column = { MediaStore.Images.Media.DATA };
        // For a last segment of "image:42", indexOf gives 5, so id is "42" and the selection is
        // "_id=42". For a plain "42", indexOf gives -1, so substring starts at 0 and keeps "42".
        String sel = MediaStore.Images.Media._ID + "=" + id;

        Uri urId = getUri();

        Cursor cursor = getActivity().getContentResolver().query(urId,
                column, sel,
                null, null);
        if (cursor.moveToFirst()) {
            int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            selectedImagePath = cursor.getString(columnIndex);
        }

        return selectedImagePath;
    }
    /**
     * Queries the given Uri itself for DATA and reads the first row; the cursor is closed in
     * finally whether or not the read succeeds.
     */
    private String getCameraPhotoPath(Uri uri){
        String pathSelectedImage = null;
        Cursor cursor = null;
        try {
            String[] proj = { MediaStore.Images.Media.DATA };
            cursor = getActivity().getContentResolver().query(uri, proj, null, null, null);
            cursor.moveToFirst();

            int column_index = cursor.getColumnIndex(proj[0]);

            pathSelectedImage = cursor.getString(column_index);
        } finally {
            cursor.close();
        }

        return pathSelectedImage;
    }
    /**
     * Falls back to the internal images table when external storage is not mounted.
     */
    private Uri getUri() {
        String state = Environment.getExternalStorageState();
        if (!state.equalsIgnoreCase(Environment.MEDIA_MOUNTED))
            return MediaStore.Images.Media.INTERNAL_CONTENT_URI;

        return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    }
    @Override
    public void onDestroy() {
        load = -1;

        super.onDestroy();
    }
}
