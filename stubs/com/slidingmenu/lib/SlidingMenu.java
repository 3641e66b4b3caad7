/*
 * Stand-in for the SlidingMenu library (com.slidingmenu.lib, not served by any registry): a side
 * menu attached to an activity, with only the members the app calls. attachToActivity moves the
 * activity's content into this view; setMenu inflates the menu beside it. The menu lies over the
 * content at the left or right edge and is hidden while the content shows.
 */
package com.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	public static final int SLIDING_CONTENT = 1;

	public static final int LEFT = 0;
	public static final int RIGHT = 1;

	/** A swipe from the menu's edge of the content opens the menu. */
	public static final int TOUCHMODE_MARGIN = 0;
	/** A swipe anywhere on the content opens the menu. */
	public static final int TOUCHMODE_FULLSCREEN = 1;
	/** Only showMenu() opens the menu. */
	public static final int TOUCHMODE_NONE = 2;

	private static final int MARGIN_DP = 48;

	private View content;
	private View menu;
	private int mode = LEFT;
	private int touchMode = TOUCHMODE_MARGIN;
	private int behindOffset;
	private float fadeDegree;
	private int menuBackground;

	private final int touchSlop;
	private float downX, downY;
	private boolean swipeAllowed;
	private boolean tapBesideMenu;

	public SlidingMenu(Context context) {
		super(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/**
	 * Puts this view where the activity's content was and the content inside it. Attaching a
	 * second menu to the same activity wraps the first one.
	 */
	public void attachToActivity(Activity activity, int slideStyle) {
		if (slideStyle != SLIDING_CONTENT)
			throw new IllegalArgumentException("slideStyle must be SLIDING_CONTENT");
		ViewGroup contentParent = (ViewGroup) activity.findViewById(android.R.id.content);
		content = contentParent.getChildAt(0);
		contentParent.removeView(content);
		addView(content, 0);
		contentParent.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		// The menu covers the content, so a menu without its own background gets the window's.
		TypedArray a = activity.getTheme().obtainStyledAttributes(
				new int[] { android.R.attr.windowBackground });
		menuBackground = a.getResourceId(0, 0);
		a.recycle();
	}

	/**
	 * Inflates the menu; it is part of the activity's views at once, hidden until shown but laid out
	 * (INVISIBLE, as the library's menu behind the content), so its views have their size.
	 */
	public void setMenu(int layoutRes) {
		if (menu != null)
			removeView(menu);
		menu = LayoutInflater.from(getContext()).inflate(layoutRes, this, false);
		if (menu.getBackground() == null && menuBackground != 0)
			menu.setBackgroundResource(menuBackground);
		menu.setVisibility(View.INVISIBLE);
		addView(menu, new FrameLayout.LayoutParams(menuWidth(), ViewGroup.LayoutParams.MATCH_PARENT,
				menuGravity()));
	}

	public void setMode(int mode) {
		this.mode = mode;
		updateMenuLayout();
	}

	public void setTouchModeAbove(int touchMode) {
		this.touchMode = touchMode;
	}

	/** The content stays visible by this much beside the open menu. */
	public void setBehindOffsetRes(int resId) {
		behindOffset = getResources().getDimensionPixelSize(resId);
		updateMenuLayout();
	}

	/** How much the content is darkened while the menu is open, from 0 to 1. */
	public void setFadeDegree(float degree) {
		fadeDegree = degree;
		invalidate();
	}

	public boolean isMenuShowing() {
		return menu != null && menu.getVisibility() == View.VISIBLE;
	}

	public void showMenu() {
		if (menu == null)
			return;
		menu.setVisibility(View.VISIBLE);
		invalidate();
	}

	public void showContent() {
		if (menu == null)
			return;
		menu.setVisibility(View.INVISIBLE);
		invalidate();
	}

	private int menuWidth() {
		return Math.max(0, getResources().getDisplayMetrics().widthPixels - behindOffset);
	}

	private int menuGravity() {
		return (mode == RIGHT ? Gravity.RIGHT : Gravity.LEFT) | Gravity.TOP;
	}

	private void updateMenuLayout() {
		if (menu == null)
			return;
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) menu.getLayoutParams();
		params.width = menuWidth();
		params.gravity = menuGravity();
		menu.setLayoutParams(params);
	}

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		boolean more = super.drawChild(canvas, child, drawingTime);
		if (child == content && isMenuShowing() && fadeDegree > 0)
			canvas.drawColor(Color.argb((int) (fadeDegree * 255), 0, 0, 0));
		return more;
	}

	// Touch: a swipe towards the menu's side closes it, a swipe away from it (from the edge in
	// TOUCHMODE_MARGIN, anywhere in TOUCHMODE_FULLSCREEN) opens it, and a tap on the content
	// beside the open menu closes it.

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			swipeAllowed = isMenuShowing() || touchMode == TOUCHMODE_FULLSCREEN
					|| (touchMode == TOUCHMODE_MARGIN && isInMargin(downX));
			tapBesideMenu = isMenuShowing() && !isOverMenu(downX);
			return tapBesideMenu;
		case MotionEvent.ACTION_MOVE:
			return swipe(ev);
		default:
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			return swipeAllowed || tapBesideMenu;
		case MotionEvent.ACTION_MOVE:
			swipe(ev);
			return true;
		case MotionEvent.ACTION_UP:
			if (tapBesideMenu)
				showContent();
			return true;
		default:
			return true;
		}
	}

	private boolean swipe(MotionEvent ev) {
		float dx = ev.getX() - downX;
		float dy = ev.getY() - downY;
		if (!swipeAllowed || Math.abs(dx) <= touchSlop || Math.abs(dx) <= Math.abs(dy))
			return false;
		boolean towardsOpen = mode == RIGHT ? dx < 0 : dx > 0;
		swipeAllowed = false;
		tapBesideMenu = false;
		if (towardsOpen && !isMenuShowing())
			showMenu();
		else if (!towardsOpen && isMenuShowing())
			showContent();
		else
			return false;
		return true;
	}

	private boolean isInMargin(float x) {
		float margin = MARGIN_DP * getResources().getDisplayMetrics().density;
		return mode == RIGHT ? x > getWidth() - margin : x < margin;
	}

	private boolean isOverMenu(float x) {
		return isMenuShowing() && x >= menu.getLeft() && x < menu.getRight();
	}
}
