/*
 * Drives a side menu shown as an ExpandableListView: each group position from 0 to 9 gets a fixed
 * layout and role, groups 1 to 8 take their label from settings and their icon from icons, and the
 * child rows take their labels from that group's list in mGroups. When Push reports a non-zero
 * count for a row's type, initTextCount recolours the label, swaps in the coloured icon and shows
 * a count badge. The caller marks the current row through setSelected, which hides the separator
 * of the row just above it, and toggleGroupSelected flips groupChecked so that group 5 draws a
 * rotated arrow until a child is clicked.
 */
package ru.telsalor.zemgo.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import ru.telsalor.zemgo.R;
import ru.telsalor.zemgo.models.Push;
import ru.telsalor.zemgo.models.PushType;
import ru.telsalor.zemgo.utils.Utils;

public class ListLikesMenuAdapter extends BaseExpandableListAdapter implements ExpandableListView.OnChildClickListener {
	private Context context;
	private ArrayList<ArrayList<String>> mGroups;
	/**
	 * Group position of the current row, set by setSelected; getGroupView compares it with each
	 * row's own position and with the position below it.
	 */
	private int selected;
	/**
	 * Indices into colorText and colorCount. colorCount has only two entries, so COLOR_DEFAULT is
	 * only valid for colorText.
	 */
	public static final int COLOR_LIKES = 0;
	public static final int COLOR_MESSAGES = 1;
	public static final int COLOR_DEFAULT = 2;
	private View view;
	/**
	 * Plain icons for groups 1 to 8, read as icons[groupPosition - 1]; for example group 4 takes
	 * icons[3], the message icon. Order must match settings and iconsDouble.
	 */
	int[] icons = { R.drawable.people, R.drawable.zaceni, R.drawable.avatar_icon, R.drawable.message, R.drawable.arrow_simpatii_mini, R.drawable.balans_icon, R.drawable.feedback,
			R.drawable.setting };
	/**
	 * Same order as icons, used by initTextCount when a row shows a badge; group 4 then switches
	 * from message to message_color.
	 */
	int[] iconsDouble = { R.drawable.people, R.drawable.zaceni, R.drawable.avatar_icon_color, R.drawable.message_color, R.drawable.arrow_simpatii_mini, R.drawable.balans_icon, R.drawable.feedback,
			R.drawable.setting };
	/**
	 * Child icons are indexed by childPosition itself, so a group can hold at most four children,
	 * indices 0 to 3.
	 */
	int[] iconsSecond = { R.drawable.heart_icon, R.drawable.avatar_icon, R.drawable.vzaimno, R.drawable.posetiteli };
	
	int[] iconDoublesSecondMenu = { R.drawable.heart_icon, R.drawable.avatar_icon, R.drawable.vzaimno, R.drawable.posetiteli };
	
	int[] colorCount = { R.color.notif_likes, R.color.notif_message };
	int[] colorText = { R.color.notif_likes, R.color.notif_message, R.color.white };
	ArrayList<String> settings;
	
	/**
	 * groups holds one child list per group position and settings one label per group position.
	 * settings needs at least nine entries, because groups 1 to 8 read
	 * settings.get(groupPosition).
	 */
	public ListLikesMenuAdapter(Context context, ArrayList<ArrayList<String>> groups, ArrayList<String> settings) {
		this.context = context;
		this.mGroups = groups;
		this.settings = settings;
	}
	
	public int getGroupCount() {
		return mGroups.size();
	}
	
	public int getChildrenCount(int groupPosition) {
		return mGroups.get(groupPosition).size();
	}
	
	public Object getGroup(int groupPosition) {
		return mGroups.get(groupPosition);
	}
	
	public Object getChild(int groupPosition, int childPosition) {
		return mGroups.get(groupPosition).get(childPosition);
	}
	
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}
	
	/**
	 * Child ids repeat across groups; they are unique only within one group.
	 */
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}
	
	public boolean hasStableIds() {
		return true;
	}
	
	/**
	 * Inflates a new view on every call rather than reusing convertView, and picks layout and
	 * badge by position: 0 is the user header, 9 the gift container, and 1 to 8 are settings_item
	 * rows. A position outside 0 to 9 returns convertView unchanged.
	 */
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		TextView nameSettings = null;
		TextView count = null;
		switch (groupPosition) {
			case 0:
				convertView = View.inflate(context, R.layout.user, null);
				break;
			case 1:
				convertView = View.inflate(context, R.layout.settings_item, null);
				initTextSettings(nameSettings, convertView, groupPosition, -1, -1, colorText[COLOR_MESSAGES], true);
				break;
			case 2:
				convertView = View.inflate(context, R.layout.settings_item, null);
				// For selected == 4, row 3 hides its separator because 3 + 1 == 4, while row 4
				// keeps its own.
				setChangeBack(convertView, selected == groupPosition);
				hidePoloska(convertView, selected == groupPosition + 1);
				initTextSettings(nameSettings, convertView, groupPosition, -1, 15, colorText[COLOR_LIKES], true);
				break;
			case 3:
				convertView = View.inflate(context, R.layout.settings_item, null);
				setChangeBack(convertView, selected == groupPosition);
				hidePoloska(convertView, selected == groupPosition + 1);
				initTextSettings(nameSettings, convertView, groupPosition, -1, -1, colorText[COLOR_DEFAULT], true);
				// The badge is drawn only for a non-zero count, so with no pushes the row keeps
				// its plain icon and the count view stays as the layout inflates it.
				int countPushesFriends = Push.getPushByType(PushType.FRIEND_REQUEST);
				if (countPushesFriends != 0) initTextCount(nameSettings, groupPosition, count, convertView, 15, colorCount[COLOR_MESSAGES], PushType.FRIEND_REQUEST, true);
				break;
			case 4:
				convertView = View.inflate(context, R.layout.settings_item, null);
				setChangeBack(convertView, selected == groupPosition);
				hidePoloska(convertView, selected == groupPosition + 1);
				initTextSettings(nameSettings, convertView, groupPosition, -1, -1, colorText[COLOR_DEFAULT], true);
				int countPushes = Push.getPushByType(PushType.MESSAGE);
				if (countPushes != 0) initTextCount(nameSettings, groupPosition, count, convertView, 15, colorCount[COLOR_MESSAGES], PushType.MESSAGE, true);
				break;
			case 5:
				convertView = View.inflate(context, R.layout.settings_item, null);
				setChangeBack(convertView, selected == groupPosition);
				hidePoloska(convertView, selected == groupPosition + 1);
				initTextSettings(nameSettings, convertView, groupPosition, -1, -1, colorText[COLOR_DEFAULT], true);
				int countPushesLikes = Push.countLikesPushes();
				// The non-zero check uses countLikesPushes, but the badge text itself comes from
				// getPushByType(ALL_LIKES) inside initTextCount.
				if (countPushesLikes != 0) initTextCount(nameSettings, groupPosition, count, convertView, 15, colorCount[COLOR_MESSAGES], PushType.ALL_LIKES, true);
				break;
			case 6:
				convertView = View.inflate(context, R.layout.settings_item, null);
				setChangeBack(convertView, selected == groupPosition);
				hidePoloska(convertView, selected == groupPosition + 1);
				initTextSettings(nameSettings, convertView, groupPosition, -1, -1, colorText[COLOR_DEFAULT], true);
				
				break;
			case 7:
				convertView = View.inflate(context, R.layout.settings_item, null);
				setChangeBack(convertView, selected == groupPosition);
				hidePoloska(convertView, selected == groupPosition + 1);
				initTextSettings(nameSettings, convertView, groupPosition, -1, -1, colorText[COLOR_DEFAULT], true);
				
				break;
			case 8:
				convertView = View.inflate(context, R.layout.settings_item, null);
				setChangeBack(convertView, selected == groupPosition);
				// The last settings row always hides its separator, whatever is selected.
				hidePoloska(convertView, true);
				initTextSettings(nameSettings, convertView, groupPosition, -1, -1, colorText[COLOR_DEFAULT], true);
				
				break;
			case 9:
				convertView = View.inflate(context, R.layout.menu_gift_container, null);
				break;
		}
		return convertView;
	}
	
	/**
	 * Child rows use the settings_item layout with main set to false, so the label comes from
	 * mGroups, the icon from iconsSecond, and the text is indented by 30 pixels. Child 0 never
	 * gets a badge; children 1 to 3 show like, mutual-like and visitor counts in the likes colour
	 * when non-zero.
	 */
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		view = inflater.inflate(R.layout.settings_item, null);
		TextView textChild = (TextView) view.findViewById(R.id.nameSettings);
		TextView nameSettings = null;
		TextView count = null;
		int value = 15;
		initTextSettings(textChild, view, groupPosition, childPosition, -1, colorText[COLOR_DEFAULT], false);
		switch (childPosition) {
			case 1:
				if (Push.getPushByType(PushType.LIKE) != 0) {
					initTextCount(nameSettings, childPosition, count, view, value, colorCount[COLOR_LIKES], PushType.LIKE, false);
				}
				break;
			case 2:
				if (Push.getPushByType(PushType.MUTUAL_LIKE) != 0) {
					initTextCount(nameSettings, childPosition, count, view, value, colorCount[COLOR_LIKES], PushType.MUTUAL_LIKE, false);
				}
				break;
			case 3:
				if (Push.getPushByType(PushType.VISITOR) != 0) {
					initTextCount(nameSettings, childPosition, count, view, value, colorCount[COLOR_LIKES], PushType.VISITOR, false);
				}
				break;
			default:
				break;
		}
		return view;
	}
	
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
	
	private boolean groupChecked = false;
	
	/**
	 * Clearing groupChecked makes group 5 draw its normal icon the next time it is rendered.
	 * Returning false leaves the click unhandled, so the list's default child-click handling still
	 * runs.
	 */
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		groupChecked = false;
		return false;
	}
	
	private void setChangeBack(View convertView, boolean b) {
	}
	
	/**
	 * INVISIBLE keeps the separator's space in the layout, so a row's height does not change when
	 * it hides.
	 */
	private void hidePoloska(View convertView, boolean hide) {
		ImageView poloska = (ImageView) convertView.findViewById(R.id.poloska);
		poloska.setVisibility(hide == true ? View.INVISIBLE : View.VISIBLE);
	}
	
	/**
	 * main chooses group mode, with label settings.get(groupPosition) and icon icons[groupPosition
	 * - 1], or child mode, with the mGroups label and iconsSecond[childPosition]. Groups pass
	 * childPosition -1, which keeps the group-5 arrow swap off child rows.
	 */
	private void initTextSettings(TextView nameSettings, View view, int groupPosition, int childPosition, int value, int colorText, boolean main) {
		TextView nameTextView = (TextView) view.findViewById(R.id.nameSettings);
		nameTextView.setTypeface(Utils.getFonts(Utils.FONT_REGULAR));
		nameTextView.setText(main ? settings.get(groupPosition) : mGroups.get(groupPosition).get(childPosition));
		// While groupChecked is set, group 5 shows the arrow turned 90 degrees in place of its
		// icon.
		if (groupPosition == 5 && childPosition == -1 && groupChecked) nameTextView.setCompoundDrawablesWithIntrinsicBounds(getRotateDrawable(), null, null, null);
		else nameTextView.setCompoundDrawablesWithIntrinsicBounds(main == true ? icons[groupPosition - 1] : iconsSecond[childPosition], 0, 0, 0);
		if (!main) nameTextView.setPadding(30, 0, 0, 0);
	}
	
	/**
	 * Runs after initTextSettings on the same view and overrides its label colour and icon, then
	 * fills and shows countSettings. Example: with three message pushes, group 4 gets
	 * notif_message text, iconsDouble[3] (message_color) and a badge reading 3 on a notif_message
	 * background. position is a group index when main is true and a child index otherwise.
	 */
	private void initTextCount(TextView nameSettings, int position, TextView count, View view, int value, int color, PushType type, boolean main) {
		TextView nameTextView = (TextView) view.findViewById(R.id.nameSettings);
		nameTextView.setTextColor(context.getResources().getColor(color));
		// A value of -1 keeps the layout's label size, but the badge size below is set from value
		// in every case.
		if (value != -1) nameTextView.setTextSize(value);
		if (position == 5 && groupChecked) nameTextView.setCompoundDrawablesWithIntrinsicBounds(getRotateDrawable(), null, null, null);
		else nameTextView.setCompoundDrawablesWithIntrinsicBounds(main == true ? iconsDouble[position - 1] : iconDoublesSecondMenu[position], 0, 0, 0);
		TextView countView = (TextView) view.findViewById(R.id.countSettings);
		countView.setTypeface(Utils.getFonts(Utils.FONT_REGULAR));
		countView.setTextSize(value);
		countView.setText(String.valueOf(Push.getPushByType(type)));
		countView.setBackgroundResource(color);
		countView.setVisibility(View.VISIBLE);
	}
	
	public void setSelected(int select) {
		selected = select;
	}
	
	public int getSelected() {
		return selected;
	}
	
	/**
	 * Decodes the arrow bitmap anew on each call and wraps it in a drawable that rotates the
	 * canvas 90 degrees around the bitmap's centre before drawing. save and restore keep that
	 * rotation from affecting anything the canvas draws afterwards.
	 */
	Drawable getRotateDrawable() {
		final Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.arrow_simpatii_mini);
		return new BitmapDrawable(context.getResources(), bitmap) {
			@Override
			public void draw(final Canvas canvas) {
				canvas.save();
				canvas.rotate(90f, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
				super.draw(canvas);
				canvas.restore();
			}
		};
	}
	
	/**
	 * Flips the group-5 arrow state. Nothing here notifies the adapter, so the change shows only
	 * once the list redraws group 5.
	 */
	public void toggleGroupSelected() {
		groupChecked = !groupChecked;
	}
}
