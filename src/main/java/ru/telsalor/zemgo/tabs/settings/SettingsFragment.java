/*
 * Shows a settings screen as a TabHost with three tabs, each keeping its own stack of fragments
 * whose top one is shown in one shared content container. Tab changes show the top of the selected
 * tab's stack; pushFragments and popFragments change the current tab's stack and swap the
 * container by fragment transactions. The maps built in onCreate must exist before onCreateView
 * adds tabs, and mCurrentTab, set in onTabChanged, decides which stack the other methods use.
 */
package ru.telsalor.zemgo.tabs.settings;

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

public class SettingsFragment extends BaseFragment implements TabHost.OnTabChangeListener {
 
	private View view;
	/**
	 * Counter that gives each new tab its position index.
	 */
	int tabCount = 0;
	private TabHost mTabHost;
	private HashMap<String, Stack<Fragment>> mStacks;
	private HashMap<String,Integer> mPosition; 
	private HashMap<String, ImageView> tabButtons;
	private String mCurrentTab;
	/**
	 * Index of the tab last shown, restored in onResume.
	 */
	private int currentTab = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    tabButtons = new HashMap<String, ImageView>();
	    mStacks = new HashMap<String, Stack<Fragment>>();
	    mPosition = new HashMap<String,Integer>();
	}
	
	protected void setCount(int count) {}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, 
            Bundle savedInstanceState) {
	    
        view = inflater.inflate(R.layout.settings_screen, null);
        MainBarView.hideBar(false);
        
        mTabHost = (TabHost) view.findViewById(android.R.id.tabhost);
        mTabHost.setOnTabChangedListener(this);
        mTabHost.setup();
        tabCount = 0;
        
	    createTabButton("tabPersonalSettings",R.drawable.info_tab_select, new ProfileSettingsFragment());
	    createTabButton("tabVerification",R.drawable.verif_tab_select, new VerificationFragment());
	    createTabButton("tabMainSettings",R.drawable.settings_tab_select, new GeneralSettingsFragment());
	    
	    setCurrentTab(0);	    
	    
        return view;
	}
	
	@Override
	public void onTabChanged(String tabId) {
	  mCurrentTab = tabId;
	  // The stack is only read here, so switching tabs never grows it.
	  if(mStacks.get(tabId).size() != 0) {
	      // Show the top fragment of the selected tab's stack
	      this.pushFragments(mStacks.get(tabId).lastElement() , true,false,true);
	      // Kept so onResume can reselect this tab, e.g. switching to tabMainSettings stores 2.
	      currentTab = mPosition.get(mCurrentTab);
	  }
	}
	
	protected void createTabButton(String tag, int indicator, BaseFragment rootFragment) {
	    
        mStacks.put(tag, new Stack<Fragment>());
        mStacks.get(tag).push(rootFragment);
	    // Positions follow the order of createTabButton calls: 0, 1, 2 for the three tabs in
	    // onCreateView, which starts the count again each time it runs.
	    mPosition.put(tag, tabCount);
	    tabCount++;
	    
	    TabHost.TabSpec tabSpec = mTabHost.newTabSpec(tag);
	    View tabView = View.inflate(this.getActivity(), R.layout.tab_button, null);
	    ImageView tabBtn = (ImageView) tabView.findViewById(R.id.imageTabButton);
	    tabBtn.setBackgroundResource(indicator);
	    tabButtons.put(tag, tabBtn);
	    tabSpec.setIndicator(tabView);
	    
	    tabSpec.setContent(new TabHost.TabContentFactory() {
            @Override
            public View createTabContent(String tag) {
                // Every tab returns the same container, so what each tab shows comes only from the
                // fragment transactions.
                return view.findViewById(R.id.realtabcontent);
            }
        });
	    
	    mTabHost.addTab(tabSpec);
	}
	
	public void setCurrentTab(int tabIndex) {
	    mTabHost.setCurrentTab(tabIndex);
	    // Marks the button of mCurrentTab, the tag last recorded by onTabChanged, as selected.
	    tabButtons.get(mCurrentTab).setSelected(true);
	}
	
	public int getCurrentPosition(String tag) {
	    return mPosition.get(tag);
	}
	 
	/**
	 * Uses the slide-in-from-right animation when shouldAnimate is true, since fadeAnim is passed
	 * as false.
	 */
	public void pushFragments(Fragment fragment, boolean shouldAnimate, boolean shouldAdd){
	    this.pushFragments(fragment, shouldAnimate, shouldAdd, false);
	}
	public void pushFragments(Fragment fragment, boolean shouldAnimate, boolean shouldAdd, boolean fadeAnim){
	    if(shouldAdd) {
	        // Pushed before the transaction so getCurrentFragment returns the new fragment at
	        // once.
	        mStacks.get(mCurrentTab).push(fragment);
	    }
	    FragmentManager manager = this.getActivity().getSupportFragmentManager();
	    FragmentTransaction ft = manager.beginTransaction();
	    if(shouldAnimate){
	        if(fadeAnim){
	            ft.setCustomAnimations(android.R.anim.fade_in,android.R.anim.fade_out);
	        }else{
	            ft.setCustomAnimations(R.anim.in_from_right, R.anim.out_to_left);
	        }
	    }
	    // Replaces whatever fragment holds the shared container, whichever tab it came from.
	    ft.replace(R.id.realtabcontent, fragment);
	    ft.commit();
	}
	 
	public BaseFragment getCurrentFragment(){
	    return (BaseFragment)mStacks.get(mCurrentTab).lastElement();
	}
	 
	public void popFragments() {   
	    /*
	     *    Select the second last fragment in current tab's stack.. 
	     *    which will be shown after the fragment transaction given below 
	     */
		BaseFragment b = (BaseFragment)mStacks.get(mCurrentTab).lastElement();
		// The top fragment decides whether the back step happens; when it returns false the stack
		// and screen stay as they are.
		if(b.onBackPressed()){
		    // With the stack [root, A], size 2 gives elementAt(0), so root is shown once A is
		    // popped.
		    Fragment fragment =  mStacks.get(mCurrentTab).elementAt(mStacks.get(mCurrentTab).size() - 2);
		 
		    /*pop current fragment from stack.. */
		    mStacks.get(mCurrentTab).pop();
		 
		    /* We have the target fragment in hand.. Just show it.. Show a standard navigation animation*/
		    FragmentManager manager =  this.getActivity().getSupportFragmentManager();
		    FragmentTransaction ft = manager.beginTransaction();
		    ft.setCustomAnimations(R.anim.in_from_left, R.anim.out_to_right);
		    ft.replace(R.id.realtabcontent, fragment);
		    ft.commit();
		}
	}
	 
	@Override
	public void onResume() {
		// Reselects the saved tab index before the base class resumes.
		setCurrentTab(currentTab);
		super.onResume();
	}
}
