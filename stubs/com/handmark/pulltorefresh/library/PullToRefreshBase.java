/*
 * Stand-in for the Android-PullToRefresh library (com.handmark.pulltorefresh.library, not served
 * by any registry), with only the members the app calls: a vertical layout holding the refreshable
 * view between two spinners. A drag down while the view is at its top asks the listener for a
 * pull-down refresh; a drag up while it is at its end asks for a pull-up refresh, as the mode
 * allows. The spinner shows until onRefreshComplete().
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public enum Mode {
		DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH;

		boolean permitsPullFromStart() {
			return this == PULL_FROM_START || this == BOTH;
		}

		boolean permitsPullFromEnd() {
			return this == PULL_FROM_END || this == BOTH;
		}
	}

	public interface OnRefreshListener2<V extends View> {
		void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

		void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
	}

	/** How far the finger must travel past the view's edge before a refresh starts. */
	private static final int PULL_DISTANCE_DP = 48;

	private final T refreshableView;
	private final ProgressBar headerSpinner;
	private final ProgressBar footerSpinner;
	private final float pullDistance;

	private Mode mode = Mode.PULL_FROM_START;
	private OnRefreshListener2<T> listener;
	private boolean refreshing;
	private float startY;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		pullDistance = PULL_DISTANCE_DP * getResources().getDisplayMetrics().density;

		// The inner view is built from the same XML attributes (columns, divider, spacing...),
		// so the attributes that belong to this wrapper are taken back from it.
		refreshableView = createRefreshableView(context, attrs);
		refreshableView.setId(View.NO_ID);
		refreshableView.setVisibility(View.VISIBLE);
		refreshableView.setBackground(null);
		setPadding(0, 0, 0, 0);

		headerSpinner = newSpinner(context);
		footerSpinner = newSpinner(context);
		addView(headerSpinner);
		addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
		addView(footerSpinner);
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	private static ProgressBar newSpinner(Context context) {
		ProgressBar spinner = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER_HORIZONTAL;
		spinner.setLayoutParams(params);
		spinner.setVisibility(View.GONE);
		return spinner;
	}

	public final T getRefreshableView() {
		return refreshableView;
	}

	public final void setMode(Mode mode) {
		this.mode = mode;
	}

	public final void setOnRefreshListener(OnRefreshListener2<T> listener) {
		this.listener = listener;
	}

	/** Ends the running refresh: the spinner goes away and the next pull can start one. */
	public final void onRefreshComplete() {
		refreshing = false;
		headerSpinner.setVisibility(View.GONE);
		footerSpinner.setVisibility(View.GONE);
	}

	/**
	 * Every touch passes here on its way to the inner view, even after the scrolling view has asked
	 * its parents not to intercept, so the pull is followed here and the touch goes on unchanged.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		trackPull(ev);
		return super.dispatchTouchEvent(ev);
	}

	/** Keeps the touch coming when the inner view takes none, e.g. when it is empty or hidden. */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return mode != Mode.DISABLED;
	}

	private void trackPull(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			startY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			float y = ev.getY();
			boolean down = y > startY;
			if (refreshing || !(down ? canPullDown() : canPullUp())) {
				// The pull is measured from where the view reached its edge.
				startY = y;
			} else if (Math.abs(y - startY) > pullDistance) {
				startRefresh(down);
			}
			break;
		default:
			break;
		}
	}

	private boolean canPullDown() {
		return mode.permitsPullFromStart() && !refreshableView.canScrollVertically(-1);
	}

	private boolean canPullUp() {
		return mode.permitsPullFromEnd() && !refreshableView.canScrollVertically(1);
	}

	private void startRefresh(boolean down) {
		refreshing = true;
		(down ? headerSpinner : footerSpinner).setVisibility(View.VISIBLE);
		if (listener == null)
			return;
		if (down)
			listener.onPullDownToRefresh(this);
		else
			listener.onPullUpToRefresh(this);
	}
}
