/*
 * Shows photo comments in a list, one newly inflated row per comment with its text and the
 * author's name and time.
 */
package ru.telsalor.zemgo.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import ru.telsalor.zemgo.R;
import ru.telsalor.zemgo.utils.gson_objects.PhotoCommentsBean;

public class CommentsAdapter extends MyBaseAdapter<PhotoCommentsBean.Comment> {

	/**
	 * The caller's list is kept as given, so later changes to it appear after
	 * notifyDataSetChanged.
	 */
	List<PhotoCommentsBean.Comment> data;
	Context context;
	

	public CommentsAdapter(Context c, List<PhotoCommentsBean.Comment> data) {
		super(c, R.layout.photo);
		context = c;
		this.data = data;
	}
	
	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public PhotoCommentsBean.Comment getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final PhotoCommentsBean.Comment bean = data.get(position);

		// convertView is ignored, so every call inflates a new row.
		View view = View.inflate(context, R.layout.comment_item, null);
		TextView textComment = (TextView) view.findViewById(R.id.textComment);
		TextView nameOfComment = (TextView) view.findViewById(R.id.nameOfComment);
		textComment.setText(bean.text);
		// A comment from Ivan Petrov at "5 min" displays as "Petrov Ivan, 5 min".
		nameOfComment.setText(bean.from.lastName + " " + bean.from.firstName + ", " + bean.humman_time);

		return view;
	}

}
