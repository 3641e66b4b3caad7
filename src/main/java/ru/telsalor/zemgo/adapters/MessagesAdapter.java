/*
 * Lists dialogs, each row showing the other party's name, an avatar with an online frame, and the
 * last message, shaded when unread. Only dialogs that have a last message are stored, and each one
 * gets a slot in deleteList, which getView fills with that row's delete button so showDeleteButton
 * can reveal it later. Avatar and delete-button clicks carry the row position as a tag: the first
 * opens the other user through MainActivity, the second hands the other user and the dialog to
 * MessagesFragment.deleteDialog. rowView holds the row built most recently, and moveItem animates
 * that row.
 */
package ru.telsalor.zemgo.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.telsalor.zemgo.R;
import ru.telsalor.zemgo.tabs.MainActivity;
import ru.telsalor.zemgo.tabs.message.MessagesFragment;
import ru.telsalor.zemgo.utils.Utils;
import ru.telsalor.zemgo.utils.gson_objects.Dialog;
import ru.telsalor.zemgo.utils.gson_objects.MessagesBean;
import ru.telsalor.zemgo.utils.gson_objects.User;

public class MessagesAdapter extends MyBaseAdapter<Dialog> implements View.OnClickListener {
	
	Context context;
	View rowView;
	User user;
	
	/**
	 * The field initializers for data and deleteList run before this body, so both lists already
	 * exist here even though they are declared further down.
	 */
	public MessagesAdapter(List<Dialog> data, Context context) {
		super(context, R.layout.messages_item);
		this.context = context;
		// An empty or null list leaves data empty. Dialogs without a last message are skipped, as
		// in addMessages.
		if (data == null || data.size() == 0) return;
		for (Dialog m : data) {
			if (m.lastMessage != null) {
				this.data.add(m);
				// A null placeholder keeps deleteList the same length as data, so getView can set
				// the slot for any position.
				deleteList.add(null);
			}
		}
	}
	
	/**
	 * Stores each message's dialog. A null or empty list still triggers notifyDataSetChanged.
	 */
	public void addMessages(List<MessagesBean.Message> data) {
		if (data != null && data.size() != 0) {
			for (MessagesBean.Message m : data) {
				if (m.dialog.lastMessage != null) {
					this.data.add(m.dialog);
					deleteList.add(null);
				}
			}
		}
		notifyDataSetChanged();
	}
	
	List<Dialog> data = new ArrayList<Dialog>();
	
	@Override
	public int getCount() {
		return data != null ? data.size() : 0;
	}
	
	@Override
	public Dialog getItem(int position) {
		return data != null ? data.get(position) : null;
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	Drawable d = null;
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		User userFrom = data.get(position).from;
		User userTo = data.get(position).to;
		// The other party is whichever side is not the current user: if the current user is the
		// sender, the row shows to, otherwise from.
		if (userFrom.userId.equals(Utils.getUser().userId)) user = userTo;
		else user = userFrom;
		// Stores the row position on the shown User object itself.
		user.idMessage = position;
		rowView = convertView;
		// A dialog without a last message returns convertView as it was passed.
		if (data.get(position).lastMessage != null) {
			rowView = View.inflate(context, R.layout.messages_item, null);
			RelativeLayout container = (RelativeLayout) rowView.findViewById(R.id.messageContainer);
			// A cached dialog's last message has no sender (only isReaded counts for it).
			container.setBackgroundResource(data.get(position).lastMessage.isReaded || data.get(position).lastMessage.from != null && data.get(position).lastMessage.from.userId.equals(Utils.getUser().userId) ? R.color.white
					: R.color.message_is_not_readed);
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.avatar = (ImageView) rowView.findViewById(R.id.imageMessagesAvatar);
			viewHolder.ramka = (ImageView) rowView.findViewById(R.id.imageRamka);
			viewHolder.name = (TextView) rowView.findViewById(R.id.textMessagesName);
			viewHolder.lastMessage = (TextView) rowView.findViewById(R.id.textLastMessage);
			viewHolder.close = (ImageView) rowView.findViewById(R.id.deleteDialogButton);
			viewHolder.close.setTag(position);
			viewHolder.avatar.setTag(position);
			
			// Replaces this position's null placeholder with the row's delete button.
			deleteList.set(position, (ImageView) rowView.findViewById(R.id.deleteDialogButton));
			rowView.setTag(viewHolder);
			ViewHolder holder = (ViewHolder) rowView.getTag();
			holder.name.setText(user.firstName);
			
			// Only a text that is one word wrapped in # is a drawable name; any other is shown.
			if (data.get(position).lastMessage.text.matches("#\\w+#")) {
				String f = data.get(position).lastMessage.text.substring(1, data.get(position).lastMessage.text.length() - 1);
				int imageResource = context.getResources().getIdentifier(f, "drawable", context.getPackageName());
				holder.lastMessage.setCompoundDrawablesWithIntrinsicBounds(imageResource, 0, 0, 0);
			} else holder.lastMessage.setText(Html.fromHtml(data.get(position).lastMessage.text));
			
			holder.ramka.setImageResource(user.isOnline ? R.drawable.ramka_online : R.drawable.ramka);
			imagesLoader.DisplayImage(user.getSquareAvatar(), holder.avatar);
			viewHolder.avatar.setOnClickListener(this);
			holder.close.setOnClickListener(this);
		}
		return rowView;
	}
	
	/**
	 * Animates the row last built by getView, not a row chosen by position.
	 */
	public void moveItem() {
		Animation animation = AnimationUtils.loadAnimation(context, R.anim.delete_to_left);
		((RelativeLayout) rowView.findViewById(R.id.messageContainer)).startAnimation(animation);
	}
	
	public void deleteItem(int position) {
		data.remove(position);
		notifyDataSetChanged();
	}
	
	/**
	 * Created while data is still empty, so its initial capacity is 0; its entries come from the
	 * null placeholders.
	 */
	List<ImageView> deleteList = new ArrayList<ImageView>(data.size());
	
	/**
	 * Only reveals the button; show == false leaves it as it is. The slot stays null until getView
	 * has drawn that row.
	 */
	public void showDeleteButton(int position, boolean show) {
		if (show) {
			deleteList.get(position).setVisibility(View.VISIBLE);
		}
	}
	
	private class ViewHolder {
		ImageView avatar;
		ImageView close;
		ImageView ramka;
		TextView name;
		TextView lastMessage;
	}
	
	@Override
	public void onClick(View v) {
		// Each tag holds the row position as an Integer set in getView. The avatar case needs the
		// context to be a MainActivity.
		switch (v.getId()) {
			case R.id.imageMessagesAvatar:
				((MainActivity) context).openOtherUser(data.get((Integer) v.getTag()).from.userId.equals(Utils.getUser().userId) ? data.get((Integer) v.getTag()).to : data.get((Integer) v.getTag()).from,
						null);
				break;
			case R.id.deleteDialogButton:
				MessagesFragment.deleteDialog(data.get((Integer) v.getTag()).from.userId.equals(Utils.getUser().userId) ? data.get((Integer) v.getTag()).to : data.get((Integer) v.getTag()).from, data.get((Integer) v.getTag()));
				break;
		}
	}
}
