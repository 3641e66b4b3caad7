package ru.telsalor.zemgo.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import ru.telsalor.zemgo.R;
import ru.telsalor.zemgo.utils.Utils;
import ru.telsalor.zemgo.utils.gson_objects.User;

/**
 * Grid of users for PeoplesFragment. The cells take no clicks themselves: the grid's item click
 * opens the user and a long click shows ContextDialog, both through getItem.
 */
public class SearchAdapter extends MyBaseAdapter<User> {

	List<User> data = new ArrayList<User>();
	Context context;
	RelativeLayout.LayoutParams params;
	private int color;

	public SearchAdapter(Context c) {
		super(c, R.layout.search_item);
		context = c;
		// Square photos, one column wide: PeoplesFragment shows three columns on very large
		// displays and two otherwise.
		int width = Utils.getDisplayWidth(c) / (Utils.isDisplayVeryBig(c) ? 3 : 2);
		params = new RelativeLayout.LayoutParams(width, width);
	}

	/**
	 * Replaces the shown users.
	 */
	public void changePeoples(List<User> users) {
		// Copies the list, so later changes to the caller's list do not reach the grid. There is
		// no redraw here, so the caller notifies.
		data = new ArrayList<User>(users);
	}

	/**
	 * Appends the next page.
	 */
	public void addData(List<User> users) {
		// Appends without a redraw; the caller notifies.
		data.addAll(users);
	}

	/**
	 * Puts the users not yet viewed at the top after a pull-down; an older copy of the same user
	 * is taken out first.
	 */
	public void addNewUsers(List<User> users) {
		// Every existing entry with a userId in the batch is removed, then the batch is put in
		// front in its own order. For example, data [A, B, C] and users [C, D] give [C, D, A, B].
		for (User u : users) {
			Iterator<User> it = data.iterator();
			while (it.hasNext())
				if (it.next().userId.equals(u.userId))
					it.remove();
		}
		data.addAll(0, users);
		notifyDataSetChanged();
	}

	public void setColor(int color) {
		this.color = color;
	}

	@Override
	public void remove(User user) {
		data.remove(user);
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public User getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		User user = data.get(position);

		View view = View.inflate(context, R.layout.search_item, null);
		// Until setColor is called this is 0, which is a transparent background.
		view.setBackgroundColor(color);
		ImageView avatar = (ImageView) view.findViewById(R.id.imageSearchUser);
		TextView name = (TextView) view.findViewById(R.id.textSearchName);
		TextView online = (TextView) view.findViewById(R.id.textSearchOnline);
		TextView isNew = (TextView) view.findViewById(R.id.textSearchNew);
		avatar.setLayoutParams(params);
		name.setTypeface(Utils.getFonts(Utils.FONT_SEMIBOLD));
		online.setTypeface(Utils.getFonts(Utils.FONT_REGULAR));
		isNew.setTypeface(Utils.getFonts(Utils.FONT_BOLD));

		// The name alone when the age is null or empty, otherwise "firstName, age".
		name.setText(user.ageAsString != null && !user.ageAsString.equals("") ? user.firstName + ", " + user.ageAsString : user.firstName);
		online.setVisibility(user.isOnline ? View.VISIBLE : View.GONE);
		isNew.setVisibility(user.isViewed ? View.GONE : View.VISIBLE);
		imagesLoader.DisplayImage(user.getNormalAvatar(), avatar);
		return view;
	}

}
