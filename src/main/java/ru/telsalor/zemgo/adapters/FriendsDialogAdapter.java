package ru.telsalor.zemgo.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import ru.telsalor.zemgo.R;
import ru.telsalor.zemgo.utils.Utils;
import ru.telsalor.zemgo.utils.gson_objects.User;

/**
 * Friends list of the right side menu. The list is kept by reference: FriendsFragment sorts it
 * after creating the adapter, and the rows follow that order. A row click is handled by the list
 * (FriendsFragment opens the chat).
 */
public class FriendsDialogAdapter extends MyBaseAdapter<User> {

	List<User> data;
	Context context;

	public FriendsDialogAdapter(Context c, List<User> data) {
		super(c, R.layout.friends_dialog_item);
		context = c;
		this.data = data;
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
		// The id is the row position, so a user's id changes whenever the list is re-sorted.
		return position;
	}

	/**
	 * A new row is inflated on every call, so nothing from a previously shown user is left in the
	 * frame, name or avatar.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		User user = data.get(position);

		View view = View.inflate(context, R.layout.friends_dialog_item, null);
		ImageView avatar = (ImageView) view.findViewById(R.id.imageFriendAvatar);
		ImageView ramka = (ImageView) view.findViewById(R.id.imageFriendRamka);
		TextView name = (TextView) view.findViewById(R.id.textFriendName);
		name.setTypeface(Utils.getFonts(Utils.FONT_SEMIBOLD));
		name.setText(user.getUserName());
		ramka.setImageResource(user.isOnline ? R.drawable.ramka_online : R.drawable.ramka);
		imagesLoader.DisplayImage(user.getSquareAvatar(), avatar);
		return view;
	}

}
