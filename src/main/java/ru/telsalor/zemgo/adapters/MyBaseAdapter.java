package ru.telsalor.zemgo.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import ru.telsalor.zemgo.utils.ImageLoader;
import ru.telsalor.zemgo.utils.Utils;

/**
 * Base of the list adapters. Subclasses keep their own data list and override getCount, getItem,
 * getItemId and getView, so ArrayAdapter's own list stays empty; a subclass that is given items
 * through add(T) overrides it to reach its list (MessageAdapter).
 */
public abstract class MyBaseAdapter<T> extends ArrayAdapter<T> {

	protected ImageLoader imagesLoader;

	public MyBaseAdapter(Context context, int resource) {
		super(context, resource);
		// Each adapter gets its loader from Utils for its own context, and subclasses use it in
		// getView to fill images.
		imagesLoader = Utils.getImageLoader(context);
	}

	protected int getDp(int dp) {
		return Utils.getDp(dp, getContext());
	}

}
