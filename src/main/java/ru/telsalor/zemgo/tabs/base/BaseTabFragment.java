/*
 * Keeps a separate back stack of fragments for each TabHost tab, keyed by tab tag, and shows the
 * top of the current tab's stack in the single realtabcontent container. onCreate inflates the
 * layout and sets up the TabHost, so tabs can be registered with createTabButton only after it has
 * run. Switching tabs records the new tag and shows that tab's top fragment with a fade,
 * pushFragments adds to the current tab's stack, and popFragments steps back within it. The
 * TabHost field is static, so every instance shares it.
 */
package ru.telsalor.zemgo.tabs.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;

import java.util.HashMap;
import java.util.Stack;

import ru.telsalor.zemgo.R;
import ru.telsalor.zemgo.utils.view.MainBarView;

public class BaseTabFragment extends BaseFragment implements TabHost.OnTabChangeListener {
    private View view;
    private static TabHost mTabHost;
    /**
     * Tab tag to that tab's fragment stack; the last element is what the tab shows and the first
     * is the root given to createTabButton.
     */
    private HashMap<String, Stack<Fragment>> mStacks;
    private String mCurrentTab;
    private HashMap<String, ImageView> tabButtons;
    /**
     * Tab tag to its index in registration order; tabCount holds the next index to hand out.
     */
    private HashMap<String, Integer> mPosition;
    int tabCount = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tabButtons = new HashMap<String, ImageView>();
        mStacks = new HashMap<String, Stack<Fragment>>();
        mPosition = new HashMap<String, Integer>();
        view = View.inflate(getActivity(), R.layout.settings_screen, null);

        MainBarView.hideBar(false);
        mTabHost = (TabHost) view.findViewById(android.R.id.tabhost);

        mTabHost.setOnTabChangedListener(this);
        // setup has to run before any tab is added with addTab.
        mTabHost.setup();
    }

    protected void setCount(int count) {
    }

    @Override
    public void onTabChanged(String tabId) {

        mCurrentTab = tabId;
        // The tag must have been registered, or get returns null; shouldAdd is false so the
        // fragment shown again is not pushed a second time.
        if (mStacks.get(tabId).size() != 0) {
            pushFragments(mStacks.get(tabId).lastElement(), true, false, true);
        }

    }

    /**
     * Registers a tab with f as the bottom of its stack. Positions follow call order: the first
     * tab is 0, the next is 1, and so on. Calling this twice with the same tag replaces that tab's
     * stack.
     */
    protected void createTabButton(String tag, int indicator, BaseFragment f) {

        // The stack is filled before addTab because adding the first tab makes it current and can
        // call onTabChanged, which reads this stack.
        mStacks.put(tag, new Stack<Fragment>());
        mStacks.get(tag).push(f);
        mPosition.put(tag, tabCount);
        tabCount++;

        TabHost.TabSpec tabSpec = mTabHost.newTabSpec(tag);

        View tabView = View.inflate(getActivity(), R.layout.tab_button, null);

        ImageView tabBtn = (ImageView) tabView.findViewById(R.id.imageTabButton);
        tabBtn.setBackgroundResource(indicator);
        tabButtons.put(tag, tabBtn);
        tabSpec.setIndicator(tabView);

        tabSpec.setContent(new TabHost.TabContentFactory() {

            @Override
            public View createTabContent(String tag) {
                // Every tab returns the same container view; the visible content is switched by
                // fragment transactions, not by the TabHost.
                return view.findViewById(R.id.realtabcontent);
            }
        });

        mTabHost.addTab(tabSpec);

    }

    public void setCurrentTab(int val) {
        mTabHost.setCurrentTab(val);
        // By now the tab listener has updated mCurrentTab, so this marks the button of the tab
        // just shown as selected.
        tabButtons.get(mCurrentTab).setSelected(true);

    }

    public int getCurrentPosition(String tag) {
        // The tag must be registered; a missing entry unboxes null and throws.
        return mPosition.get(tag);

    }

    public void pushFragments(Fragment fragment, boolean shouldAnimate, boolean shouldAdd) {
        pushFragments(fragment, shouldAnimate, shouldAdd, false);
    }


    /**
     * With shouldAnimate false no animation is set, whatever fadeAnim is; commit schedules the
     * replacement rather than running it at once.
     */
    public void pushFragments(Fragment fragment, boolean shouldAnimate, boolean shouldAdd, boolean fadeAnim) {
        if (shouldAdd) {
            mStacks.get(mCurrentTab).push(fragment);
        }
        FragmentManager manager = getActivity().getSupportFragmentManager();
        FragmentTransaction ft = manager.beginTransaction();

        if (shouldAnimate) {
            if (fadeAnim) {
                ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
            } else {
                ft.setCustomAnimations(R.anim.in_from_right, R.anim.out_to_left);
            }
        }
        ft.replace(R.id.realtabcontent, fragment);
        ft.commit();
    }


    public BaseFragment getCurrentFragment() {
        return (BaseFragment) mStacks.get(mCurrentTab).lastElement();
    }


    public void popFragments() {

        // The top fragment decides through onBackPressed; true means leave it. The stack needs at
        // least two entries: with [A, B] the code reads A, pops B and shows A with a reverse
        // slide.
        BaseFragment fragment = (BaseFragment) mStacks.get(mCurrentTab).lastElement();

        if (fragment.onBackPressed()) {
            Fragment frg = mStacks.get(mCurrentTab).elementAt(mStacks.get(mCurrentTab).size() - 2);

            mStacks.get(mCurrentTab).pop();
            FragmentManager manager = getActivity().getSupportFragmentManager();
            FragmentTransaction ft = manager.beginTransaction();

            ft.setCustomAnimations(R.anim.in_from_left, R.anim.out_to_right);
            ft.replace(R.id.realtabcontent, frg);

            ft.commit();
        }

    }
}
