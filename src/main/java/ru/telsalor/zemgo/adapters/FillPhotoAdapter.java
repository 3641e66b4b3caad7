/*
 * Fills a grid with square photo thumbnails four to a row. Each tap passes the photo's position
 * and the stored incrementId to the hosting PhotoGalleryActivity.
 */
package ru.telsalor.zemgo.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.List;

import ru.telsalor.zemgo.R;
import ru.telsalor.zemgo.tabs.photo.PhotoGalleryActivity;
import ru.telsalor.zemgo.utils.Utils;
import ru.telsalor.zemgo.utils.gson_objects.PhotoBean;

public class FillPhotoAdapter extends MyBaseAdapter<PhotoBean> implements View.OnClickListener {

	List<PhotoBean> data;
	Context context;
	RelativeLayout.LayoutParams params;
	int margin = 2;
	/**
	 * This value is stored only to be passed back on each click.
	 */
	private int incrementId = -1;

	public FillPhotoAdapter(Context c, List<PhotoBean> data, int incrementId) {
		super(c, R.layout.photo);
		context = c;
		this.data = data;
		// Each side is a quarter of the display width minus margin; on a 720 px display that gives
		// 720/4 − 2 = 178 px. Every image shares this single params object.
		params = new RelativeLayout.LayoutParams(Utils.getDisplayWidth(c) / 4 - margin, Utils.getDisplayWidth(c) / 4 - margin);
		this.incrementId = incrementId;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public PhotoBean getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View view = View.inflate(context, R.layout.photos, null);
		final ImageView image = (ImageView) view.findViewById(R.id.imageSearchItem);
		image.setLayoutParams(params);
		image.setOnClickListener(this);
		// The position stored here is what onClick reads back to pick the photo.
		image.setTag(position);
		imagesLoader.DisplayImage(data.get(position).normal.url, image);
		return view;
	}

	/**
	 * The adapter's context must be a PhotoGalleryActivity, or this cast throws
	 * ClassCastException.
	 */
	@Override
	public void onClick(View v) {
		((PhotoGalleryActivity) context).setCurrentPhoto((Integer) v.getTag(), incrementId);
	}

}
