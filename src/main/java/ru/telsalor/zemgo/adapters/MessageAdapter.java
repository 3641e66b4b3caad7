/*
 * Shows a chat thread as rows sorted oldest first, with consecutive messages from the same sender
 * on the same date grouped into runs. sortByDate runs after every change to the list and marks the
 * head of each run with first and createdTime. createMessage then gives a head row the sender
 * name, time and separator, and gives the later rows of a run only tighter padding. Messages from
 * anyone other than the current user use message_item, and all others use message_from_me.
 */
package ru.telsalor.zemgo.adapters;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ru.telsalor.zemgo.R;
import ru.telsalor.zemgo.utils.Utils;
import ru.telsalor.zemgo.utils.gson_objects.LastMessage;

public class MessageAdapter extends MyBaseAdapter<LastMessage> {

	List<LastMessage> data;
	Context context;

	/**
	 * data is kept by reference and sorted in place, so the caller's list is reordered and also
	 * sees messages added later through this adapter.
	 */
	public MessageAdapter(Context context, List<LastMessage> data) {
		super(context, R.layout.message_item);
		this.data = data;
		this.context = context;
		sortByDate(data);
	}

	public void addMessage(LastMessage message) {
		data.add(message);
		sortByDate(data);
		notifyDataSetChanged();
	}

	/**
	 * Routes the base adapter's add through addMessage, so every added message is also sorted and
	 * grouped.
	 */
	@Override
	public void add(LastMessage message) {
		addMessage(message);
	}

	public void addMessages(List<LastMessage> messages) {
		newDate = "";
		data.addAll(messages);
		sortByDate(data);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return data != null ? data.size() : 0;
	}

	@Override
	public LastMessage getItem(int position) {
		return data != null ? data.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Scratch state for sortByDate: the date and sender of the run it is currently walking.
	 */
	String userId = "", newDate = "";
	LinearLayout.LayoutParams params;

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// createMessage inflates a new row on each call, whatever convertView is passed.
		return createMessage(convertView, data.get(position));
	}

	private View createMessage(View convertView, LastMessage bean) {
		View view;
		// A message with a null sender takes the own-message branch, just as one from the current
		// user does.
		if (bean.from != null && !bean.from.userId.equals(Utils.getUser().userId)) {
			view = View.inflate(context, R.layout.message_item, null);
			RelativeLayout container = (RelativeLayout) view.findViewById(R.id.messageContainer);
			TextView name = (TextView) view.findViewById(R.id.textNameMessage);
			TextView text = (TextView) view.findViewById(R.id.textMessage);
			TextView time = (TextView) view.findViewById(R.id.textTimeMessage);
			name.setTypeface(Utils.getFonts(Utils.FONT_BOLD));
			text.setTypeface(Utils.getFonts(Utils.FONT_REGULAR));
			time.setTypeface(Utils.getFonts(Utils.FONT_REGULAR));
			ImageView poloska = (ImageView) view.findViewById(R.id.poloska);

			// Only a run head shows the sender's name, upper-cased and followed by a colon, plus
			// the run's date and separator; every later row in the run gets 10 left, 10 right and
			// 5 bottom padding instead.
			if (bean.first) {
				name.setText(bean.from.firstName.toUpperCase() + ":");
				time.setText(bean.createdTime);
				name.setVisibility(View.VISIBLE);
				time.setVisibility(View.VISIBLE);
				poloska.setVisibility(View.VISIBLE);
			} else container.setPadding(getDp(10), 0, getDp(10), getDp(5));

			// A text that is one word wrapped in # is a drawable name, with the #s stripped. For
			// example, "#smile#" becomes smile. A name that is not found resolves to 0, which shows no
			// icon. Any other text, # or not, is shown as text.
			if (bean.text.matches("#\\w+#")) {
				String f = bean.text.substring(1, bean.text.length() - 1);
				int imageResource = context.getResources().getIdentifier(f, "drawable", context.getPackageName());
				text.setCompoundDrawablesWithIntrinsicBounds(imageResource, 0, 0, 0);
			} else text.setText(Html.fromHtml(bean.text));
		} else {
			view = View.inflate(context, R.layout.message_from_me, null);
			RelativeLayout container = (RelativeLayout) view.findViewById(R.id.messageContainer);
			TextView name = (TextView) view.findViewById(R.id.textNameMessage);
			TextView text = (TextView) view.findViewById(R.id.textMessage);
			TextView time = (TextView) view.findViewById(R.id.textTimeMessage);
			ImageView poloska = (ImageView) view.findViewById(R.id.poloska);
			// The own-message layout shows the time but sets no name text and no fonts.
			if (bean.first) {
				time.setText(bean.createdTime);
				name.setVisibility(View.VISIBLE);
				time.setVisibility(View.VISIBLE);
				poloska.setVisibility(View.VISIBLE);
			} else container.setPadding(getDp(10), 0, getDp(10), getDp(5));
			if (bean.text.matches("#\\w+#")) {
				String f = bean.text.substring(1, bean.text.length() - 1);
				int imageResource = context.getResources().getIdentifier(f, "drawable", context.getPackageName());
				text.setCompoundDrawablesWithIntrinsicBounds(imageResource, 0, 0, 0);
			} else text.setText(Html.fromHtml(bean.text));
		}
		return view;
	}

	/**
	 * Sorts by time, then groups the whole list afresh, so runs follow time order on every call.
	 * m.from must not be null here.
	 */
	private void sortByDate(List<LastMessage> data) {
		// Ascending by getDateTime, so the oldest message comes first.
		Collections.sort(data, new Comparator<LastMessage>() {

			@Override
			public int compare(LastMessage lhs, LastMessage rhs) {
				return lhs.getDateTime().compareTo(rhs.getDateTime());
			}
		});
		String date = "";
		newDate = userId = "";
		for (LastMessage m : data) {
			date = Utils.getDate(String.valueOf(m._created), false);
			// Example: messages from A, A, then B on one date get first = true, false, true; a
			// fourth message from B on a later date starts a new run with its own createdTime.
			if (date.equals(newDate) && userId.equals(m.from.userId)) m.first = false;
			else {
				newDate = date;
				m.createdTime = newDate;
				m.first = true;
				userId = m.from.userId;
			}
		}
	}
}
