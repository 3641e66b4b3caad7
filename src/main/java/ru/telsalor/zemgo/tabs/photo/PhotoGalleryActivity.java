/*
 * Hosts a PhotoFragment for the incrementId passed in the intent extras, and sends the chosen
 * photo's position back to the caller.
 */
package ru.telsalor.zemgo.tabs.photo;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import ru.telsalor.zemgo.R;

public class PhotoGalleryActivity extends FragmentActivity {

	private int incrementId = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gallery_screen);
		if (getIntent() != null)
			incrementId = getIntent().getExtras().getInt("incrementId");

		openFragment(new PhotoFragment(incrementId));

	}

	private void openFragment(Fragment fr) {
		FragmentManager manager = getSupportFragmentManager();
		FragmentTransaction ft = manager.beginTransaction();
		// Adds the fragment into contentGallery on every onCreate.
		ft.add(R.id.contentGallery, fr);
		ft.commit();
	}

	public void setCurrentPhoto(int current, int incrementId) {
		Intent intent = new Intent(this, PhotoActivity.class);
		intent.putExtra("incrementId", incrementId);
		intent.putExtra("position", current);
		// The caller gets RESULT_OK along with the incrementId and position extras; finish then
		// closes the gallery.
		setResult(RESULT_OK, intent);
		finish();
	}

}
