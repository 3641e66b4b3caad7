/*
 * Shows the current user's avatar, upper-cased full name and money in an inflated user_screen
 * layout, filled once from Utils.getUser() at construction. The view and avatar fields are static,
 * so addAvatar swaps the bitmap in the most recently built instance. getPath resolves a content
 * URI to a file path through the media store. The nested listener fades an image in only the first
 * time each URI finishes loading, remembering URIs in a shared synchronized list.
 */
package ru.telsalor.zemgo.utils.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import ru.telsalor.zemgo.R;
import ru.telsalor.zemgo.utils.ImageLoader;
import ru.telsalor.zemgo.utils.Utils;
import ru.telsalor.zemgo.utils.gson_objects.User;

public class UserView extends LinearLayout{

	static Bitmap bmp;
	private static View view;
    private static ImageView avatar;
    Context context;
    DisplayImageOptions options;
	protected static ImageLoader imageLoader;

    public UserView(Context context, AttributeSet attrs) {
    	super(context, attrs);
    	this.context = context;
        imageLoader = Utils.getImageLoader(context);
    	init();
    }

	public UserView(Context context) {
        super(context);
        this.context = context;

		imageLoader = Utils.getImageLoader(context);
        init();
    }

	private void init() {

		view = View.inflate(getContext(), R.layout.user_screen, null);

        TextView name = (TextView)view.findViewById(R.id.userName);
        TextView cash = (TextView)view.findViewById(R.id.money);
        name.setTypeface(Utils.getFonts(Utils.FONT_SEMIBOLD));
        cash.setTypeface(Utils.getFonts(Utils.FONT_SEMIBOLD));

		avatar = (ImageView)view.findViewById(R.id.avatarSettings);
        // When getUser returns null, the name, money and avatar keep whatever the layout defines.
        if (Utils.getUser() != null){
            User user = Utils.getUser();
            imageLoader.DisplayImage(user.getSquareAvatar(), avatar);
            name.setText((user.firstName + " " + user.lastName).toUpperCase());
            cash.setText(user.getUserMoney());
        }

		addView(view);
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            data.getData();
        }
    }

    public String getPath(Uri uri) {
        String[] projection = { MediaStore.Images.Media.DATA };
        // managedQuery is deprecated. A failed query (null cursor) or no row gives null, as does
        // a row with no file path.
        Cursor cursor = ((Activity)context).managedQuery(uri, projection, null, null, null);
        if (cursor == null)
            return null;
        // Throws IllegalArgumentException if the returned cursor lacks the DATA column.
        int column_index = cursor
                .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        if (!cursor.moveToFirst())
            return null;
        return cursor.getString(column_index);
    }


    /**
     * Needs a constructed UserView first; avatar refers to the one built last.
     */
    public static void addAvatar(Bitmap bmp){
		avatar.setImageBitmap(bmp);
	}

    private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

        /**
         * Shared by every listener instance and only ever added to here, so each URI fades in at
         * most once while the process lives.
         */
        static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				// Example: the first completed load of a URI animates for 500 ms and records the
				// URI; a later load of the same URI sets no animation.
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}
}
