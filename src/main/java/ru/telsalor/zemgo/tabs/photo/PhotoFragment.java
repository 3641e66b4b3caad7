/*
 * Shows a user's photo grid and, when it is the signed-in user's own grid, lets them add photos.
 * onCreateView reads incrementId from the arguments, stores the activity and this fragment in
 * static fields, and then loads the photos. When online it runs a UserPhotoTask; when offline it
 * shows the signed-in user's stored list. A new photo comes either from a picked image's file path
 * (onActivityResult) or from the URL handed back by DialogPhoto (dialogDismiss), and is sent with
 * SendPhotoTask. Both tasks return through onTaskComplete, which rebuilds the adapter.
 */
package ru.telsalor.zemgo.tabs.photo;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.concurrent.ExecutionException;

import ru.telsalor.zemgo.R;
import ru.telsalor.zemgo.adapters.FillPhotoAdapter;
import ru.telsalor.zemgo.dialogs.DialogPhoto;
import ru.telsalor.zemgo.interfaces.OnDialogPhotoDismissListener;
import ru.telsalor.zemgo.utils.Utils;
import ru.telsalor.zemgo.utils.gson_objects.PhotosBean;
import ru.telsalor.zemgo.utils.tasks.AsyncTaskManager;
import ru.telsalor.zemgo.utils.tasks.OnTaskCompleteListener;
import ru.telsalor.zemgo.utils.tasks.SendPhotoTask;
import ru.telsalor.zemgo.utils.tasks.UserPhotoTask;

public class PhotoFragment extends Fragment implements View.OnClickListener, OnDialogPhotoDismissListener,
		AdapterView.OnItemClickListener, OnTaskCompleteListener {

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

	}

	/**
	 * Set in onCreateView and read by the static loadPhoto, so loadPhoto only works after a view
	 * has been created.
	 */
	private static PhotoGalleryActivity act;
	GridView photoList;
	FillPhotoAdapter adapter;
	/**
	 * -1 until the arguments are read; onDestroy puts it back to -1.
	 */
	private int incrementId = -1;
	ImageView photo;
	private String selectedImagePath;
	static DialogPhoto dialogPhoto;
	/**
	 * The fragment that opens DialogPhoto, so dismissals reach dialogDismiss here; it is set in
	 * onCreateView.
	 */
	private static PhotoFragment fr;
	protected static AsyncTaskManager mAsyncTaskManager;

	public PhotoFragment() {}

	/**
	 * incrementId also goes into the arguments, so a fragment the system recreates reads it back
	 * in onCreateView.
	 */
	public PhotoFragment(int incrementId) {
		super();
		this.incrementId = incrementId;
		Bundle b = new Bundle();
		b.putInt("incrementId", incrementId);
		setArguments(b);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		incrementId = getArguments().getInt("incrementId");
		View view = inflater.inflate(R.layout.photo_screen, null);
		photoList = (GridView) view.findViewById(R.id.gridPhoto);
		act = (PhotoGalleryActivity) getActivity();
		view.findViewById(R.id.back).setOnClickListener(this);
		// Only the owner's own grid keeps the add button active; for any other incrementId the
		// button is hidden and gets no listener.
		if (incrementId != Utils.getUser().incrementId)
			view.findViewById(R.id.addPhoto).setVisibility(View.INVISIBLE);
		else
			view.findViewById(R.id.addPhoto).setOnClickListener(this);
		fr = this;
		getUserPhoto();
		return view;
	}

	private void getUserPhoto() {
		if (Utils.isOnline(act)) {
			// The manager gets this fragment as its listener, and any task kept from before a
			// configuration change is passed to it before a new task is set up.
			mAsyncTaskManager = new AsyncTaskManager(getActivity(), this);
			mAsyncTaskManager
					.handleRetainedTask(getActivity()
							.getLastCustomNonConfigurationInstance());
			// A null id asks for the signed-in user's photos; any other id is passed as is.
			mAsyncTaskManager.setupTask(new UserPhotoTask(getActivity(),
					incrementId == Utils.getUser().incrementId ? null
							: incrementId));
		} else {
			// Offline, the grid always shows the signed-in user's stored list, even when
			// incrementId belongs to someone else.
			adapter = new FillPhotoAdapter(getActivity(), Utils.getUser()
					.getListPhoto(), incrementId);
			photoList.setAdapter(adapter);
		}
	}

	private void sendPhoto(String url) {
		String[] photo = { url };
		mAsyncTaskManager = new AsyncTaskManager(getActivity(), this);
		mAsyncTaskManager.handleRetainedTask(getActivity()
				.getLastCustomNonConfigurationInstance());
		mAsyncTaskManager.setupTask(new SendPhotoTask(getActivity(), photo));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// data is read only on RESULT_OK; a cancelled pick sends nothing, and a pick with no file
		// path is reported and not sent.
		if (resultCode == Activity.RESULT_OK) {
			Uri selectedImageUri = data.getData();
			selectedImagePath = getPath(selectedImageUri);
			if (selectedImagePath == null)
				Toast.makeText(getActivity(), "Не удалось загрузить новое фото", Toast.LENGTH_SHORT).show();
			else
				sendPhoto(selectedImagePath);
		}
	}

	/**
	 * Resolves a media content Uri to a file path through the DATA column, or null when the Uri
	 * has no row with that column.
	 */
	public String getPath(Uri uri) {
		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor = getActivity().managedQuery(uri, projection, null, null,
				null);
		if (cursor == null)
			return null;
		int column_index = cursor
				.getColumnIndex(MediaStore.Images.Media.DATA);
		if (column_index == -1 || !cursor.moveToFirst())
			return null;
		return cursor.getString(column_index);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			getActivity().finish();
			break;
		// Only back and addPhoto get this listener, so the default branch handles the add button.
		default:
			loadPhoto();
			break;
		}

	}

	@Override
	public void dialogDismiss(String url, int load) {
		// The load value is ignored; every dismissal sends the returned URL.
		sendPhoto(url);
	}

	@Override
	public void onDestroy() {
		incrementId = -1;
		super.onDestroy();
	}

	public static void loadPhoto() {
		dialogPhoto = new DialogPhoto(fr,
				"Загрузка изображения", 0);
		dialogPhoto.show(act.getSupportFragmentManager(), "camera");
	}

	@Override
	public void onTaskComplete(AsyncTask task) {
		if (task instanceof UserPhotoTask) {
			try {
				PhotosBean bean = (PhotosBean) task.get();
				if (bean != null) {
					// A bean that is present but unsuccessful shows its failureMessage; a null
					// bean changes nothing.
					if (!bean.response.result)
						Toast.makeText(getActivity(), bean.failureMessage,
								Toast.LENGTH_SHORT).show();
					else {
						adapter = new FillPhotoAdapter(getActivity(),
								bean.response.data, incrementId);
						photoList.setAdapter(adapter);
					}

				}
			} catch (InterruptedException e) {
			} catch (ExecutionException e) {
			}
		} else if (task instanceof SendPhotoTask) {
			try {
				PhotosBean bean = (PhotosBean) task.get();
				// A send counts as successful when failureMessage is null; only the first returned
				// item is added to the user's list, and the grid is rebuilt from that list.
				if (bean != null && bean.failureMessage == null) {
					Utils.getUser().getListPhoto()
							.add(bean.response.data.get(0));
					adapter = new FillPhotoAdapter(getActivity(), Utils
							.getUser().getListPhoto(), incrementId);
					photoList.setAdapter(adapter);
				}
			} catch (InterruptedException e) {
			} catch (ExecutionException e) {
			}
		}

	}
}
