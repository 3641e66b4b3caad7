/*
 * Hosts a two-tab screen in which each tab keeps its own back stack of fragments, all shown in one
 * shared content container. createTabButton seeds each tab's stack with a root fragment and
 * records its index, and TabHost change events route through onTabChanged, which shows the top of
 * the selected tab's stack. pushFragments and popFragments grow and shrink the current tab's stack
 * and swap the container's fragment with a transaction. currentTab keeps the selected index so
 * onCreateView and onResume can restore it.
 */
package ru.telsalor.zemgo.tabs.balans;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TabHost;

import java.util.HashMap;
import java.util.Stack;

import ru.telsalor.zemgo.R;
import ru.telsalor.zemgo.tabs.base.BaseFragment;
import ru.telsalor.zemgo.utils.view.MainBarView;

public class BaseBalansTab extends BaseFragment implements
		TabHost.OnTabChangeListener {

	protected void setCount(int count) {
	}

	private View view;
	private static TabHost mTabHost;
	private HashMap<String, ImageView> tabButtons;
	private String mCurrentTab;
	int tabCount = 0;
	/**
	 * Per-tab stacks keyed by tab tag; the top element is the fragment that tab shows.
	 */
	private HashMap<String, Stack<Fragment>> mStacks;
	/**
	 * Tab tag to index in the order createTabButton was called, here tabBuy 0 and tabStore 1.
	 */
	private HashMap<String, Integer> mPosition;
	/**
	 * Index of the last selected tab; it outlives view re-creation and is read by onCreateView and
	 * onResume.
	 */
	private int currentTab = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tabButtons = new HashMap<String, ImageView>();// map tab buttons to
														// string tab tags.
		mStacks = new HashMap<String, Stack<Fragment>>();
		mPosition = new HashMap<String, Integer>();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.settings_screen, null);

		MainBarView.hideBar(false);

		mTabHost = (TabHost) view.findViewById(android.R.id.tabhost);
		// The listener is attached before any tab is added, so the selection events TabHost raises
		// while tabs are added reach onTabChanged and set mCurrentTab before setCurrentTab reads
		// it.
		mTabHost.setOnTabChangedListener(this);
		mTabHost.setup();

		// a view made again (back from a store screen) numbers its tabs from 0 again
		tabCount = 0;
		createTabButton("tabBuy", R.drawable.tab_button_balans_selected,
				new BalansFragment());
		createTabButton("tabStore", R.drawable.use_balans_tab,
				new StoreTabFragment());

		setCurrentTab(currentTab);

		return view;
	}

	@Override
	public void onTabChanged(String tabId) {
		mCurrentTab = tabId;
		// A tab with an empty stack leaves the shown fragment and currentTab as they are.
		if (mStacks.get(tabId).size() != 0) {
			// Re-shows the tab's top fragment with a fade; shouldAdd is false because it is
			// already on the stack.
			pushFragments(mStacks.get(tabId).lastElement(), true, false, true);
			currentTab = mPosition.get(mCurrentTab);
		}

	}

	protected void createTabButton(String tag, int indicator, BaseFragment f) {
		// put replaces any earlier stack under the same tag, so each call starts the tab afresh
		// with f as its only fragment.
		mStacks.put(tag, new Stack<Fragment>());
		mStacks.get(tag).push(f);
		mPosition.put(tag, tabCount);
		tabCount++;
		TabHost.TabSpec tabSpec = mTabHost.newTabSpec(tag);
		View tabView = View.inflate(getActivity(), R.layout.tab_button, null);
		ImageView tabBtn = (ImageView) tabView
				.findViewById(R.id.imageTabButton);
		tabBtn.setBackgroundResource(indicator);
		tabButtons.put(tag, tabBtn);
		tabSpec.setIndicator(tabView);
		// Every tab returns the same realtabcontent container, so tabs differ only by the fragment
		// placed into it.
		tabSpec.setContent(new TabHost.TabContentFactory() {
			@Override
			public View createTabContent(String tag) {
				return view.findViewById(R.id.realtabcontent);
			}
		});
		mTabHost.addTab(tabSpec);
	}

	public void setCurrentTab(int val) {
		mTabHost.setCurrentTab(val);
		// Marks the button of the tab recorded by onTabChanged, so a tab change must have been
		// reported before this runs.
		tabButtons.get(mCurrentTab).setSelected(true);
	}

	public int getCurrentPosition(String tag) {
		// An unknown tag gives null, and unboxing it throws NullPointerException.
		return mPosition.get(tag);
	}

	public void pushFragments(Fragment fragment, boolean shouldAnimate,
			boolean shouldAdd) {
		pushFragments(fragment, shouldAnimate, shouldAdd, false);
	}

	public void pushFragments(Fragment fragment, boolean shouldAnimate,
			boolean shouldAdd, boolean fadeAnim) {
		// With shouldAdd false the stack is unchanged, so back navigation does not return to this
		// fragment.
		if (shouldAdd)
			mStacks.get(mCurrentTab).push(fragment);
		FragmentManager manager = getActivity().getSupportFragmentManager();
		FragmentTransaction ft = manager.beginTransaction();
		if (shouldAnimate) {
			if (fadeAnim) {
				ft.setCustomAnimations(android.R.anim.fade_in,
						android.R.anim.fade_out);
			} else {
				ft.setCustomAnimations(R.anim.in_from_right,
						R.anim.out_to_left);
			}
		}
		// replace swaps whatever sits in the shared container; no FragmentManager back-stack entry
		// is added, the per-tab Stack takes that role.
		ft.replace(R.id.realtabcontent, fragment);
		ft.commit();
	}

	public BaseFragment getCurrentFragment() {
		return (BaseFragment) mStacks.get(mCurrentTab).lastElement();
	}

	public void popFragments() {
		// The top fragment's onBackPressed decides; only when it returns true is it removed.
		if (((BaseFragment) mStacks.get(mCurrentTab).lastElement())
				.onBackPressed()) {
			// Takes the element below the top before popping, e.g. stack [A, B, C] shows B and
			// leaves [A, B].
			Fragment fragment = mStacks.get(mCurrentTab).elementAt(
					mStacks.get(mCurrentTab).size() - 2);
			mStacks.get(mCurrentTab).pop();
			FragmentManager manager = getActivity().getSupportFragmentManager();
			FragmentTransaction ft = manager.beginTransaction();
			ft.setCustomAnimations(R.anim.in_from_left, R.anim.out_to_right);
			ft.replace(R.id.realtabcontent, fragment);
			ft.commit();
		}
	}

	@Override
	public void onResume() {
		// Reselects the remembered tab before the base class resumes.
		setCurrentTab(currentTab);
		super.onResume();
	}

}
