/*
 * Builds the side menu as an expandable list of ten groups, where only the likes group at index 5
 * has children, and turns each click into a fragment switch on the hosting MainActivity. A group
 * click passes its own index (0 to 8) to openFragment, and a child click passes one of the codes 9
 * to 12. The adapter records the choice as its selected value, so clicking the entry that is
 * already current opens nothing new. The adapter sits in a static field, so other views, such as
 * MainBarView when pushes change, can redraw the menu through refreshMenu or setCurrentItem
 * without holding this view.
 */
package ru.telsalor.zemgo.utils.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;

import java.util.ArrayList;

import ru.telsalor.zemgo.R;
import ru.telsalor.zemgo.adapters.ListLikesMenuAdapter;
import ru.telsalor.zemgo.models.Push;
import ru.telsalor.zemgo.models.PushType;
import ru.telsalor.zemgo.tabs.MainActivity;

public class ListLikesMenuView extends LinearLayout {

    private Context mContext;
    /**
     * The host activity, cast from the constructor's context in init; building this view under any
     * other context fails with a ClassCastException.
     */
    private MainActivity act;
    private View view;
    /**
     * Static, so every instance shares it: each construction replaces it, and the static helpers
     * below act on the adapter of the most recently built menu.
     */
    private static ListLikesMenuAdapter adapter;
    private static int selected;

    /**
     * Fragment codes for the four children of the likes group. They start at 9 so they never equal
     * a group index (0 to 8), which keeps them distinct both in openFragment and in the adapter's
     * selected value.
     */
    public static final int USER_LIKES = 9;
    public static final int USER_I_LIKES = 10;
    public static final int USER_MUT_LIKES = 11;
    public static final int USER_VISITORS = 12;

    public ListLikesMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    public ListLikesMenuView(Context context) {
        super(context);
        mContext = context;
        init();
    }

    private void init() {

        act = (MainActivity) mContext;

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        // Inflated without a parent, so the layout's own root parameters are dropped; the
        // match-parent width is set explicitly on the next line instead.
        view = View.inflate(getContext(), R.layout.list_likes_item, null);
        view.setLayoutParams(params);

        initUI(view);

        addView(view);

    }

    private void initUI(View view){

        final ExpandableListView listView = (ExpandableListView) view.findViewById(R.id.listLikesMenu);
        // Removes the built-in expand/collapse arrow from every group row.
        listView.setGroupIndicator(null);

        //init data
        ArrayList<ArrayList<String>> childListMenu = new ArrayList<ArrayList<String>>();

        ArrayList<String> groupOne = new ArrayList<String>();
        ArrayList<String> groupTwo = new ArrayList<String>();
        ArrayList<String> groupThree = new ArrayList<String>();
        ArrayList<String> groupFour = new ArrayList<String>();
        ArrayList<String> groupFive = new ArrayList<String>();
        ArrayList<String> groupSix = new ArrayList<String>();
        ArrayList<String> groupSeven = new ArrayList<String>();
        ArrayList<String> groupEight = new ArrayList<String>();
        ArrayList<String> groupNine = new ArrayList<String>();
        ArrayList<String> groupTen = new ArrayList<String>();

        ArrayList<String> groupMenu = new ArrayList<String>();

        // Ten group titles in click order; the blank first and last entries still take positions 0
        // and 9, which the click handler's switch relies on.
        groupMenu.add("");
        groupMenu.add(mContext.getString(R.string.tab_poeples));
        groupMenu.add(mContext.getString(R.string.tab_stars));
        groupMenu.add(mContext.getString(R.string.set_friends));
        groupMenu.add(mContext.getString(R.string.tab_message));
        groupMenu.add(mContext.getString(R.string.likes));
        groupMenu.add(mContext.getString(R.string.set_balance));
        groupMenu.add(mContext.getString(R.string.feedback));
        groupMenu.add(mContext.getString(R.string.set_settings));
        groupMenu.add("");

        // children of the "likes" group (index 5)
        groupSix.add(mContext.getString(R.string.set_likes));
        groupSix.add(mContext.getString(R.string.set_i_likes));
        groupSix.add(mContext.getString(R.string.set_mut_likes));
        groupSix.add(mContext.getString(R.string.set_visitors));

        // One child list per group, in group order; the adapter counts groups by these lists, so
        // the tenth (the last-gift card, index 9) needs its own empty one.
        childListMenu.add(groupOne);
        childListMenu.add(groupTwo);
        childListMenu.add(groupThree);
        childListMenu.add(groupFour);
        childListMenu.add(groupFive);
        childListMenu.add(groupSix);
        childListMenu.add(groupSeven);
        childListMenu.add(groupEight);
        childListMenu.add(groupNine);
        childListMenu.add(groupTen);

        adapter = new ListLikesMenuAdapter(getContext(), childListMenu, groupMenu);
        listView.setAdapter(adapter);
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener(){

            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {

                // Every branch except 5 follows one pattern: if the clicked entry is not already
                // selected, drop the fragment back stack, mark it selected, open its fragment and
                // redraw. Clicking the current entry again skips all of that but still runs the
                // closing steps after the switch.
                switch (groupPosition){
                    case 0:
                        // Group 0 clears gift pushes on every click. It is tracked with the
                        // selected value -1 while it opens fragment 0, so its check compares
                        // against -1 rather than 0.
                        Push.clearPushByType(PushType.GIFT);
                        if (adapter.getSelected() != -1) {
                            act.clearFragmentBack();
                            adapter.setSelected(-1);
                            act.openFragment(0, true, false);
                            adapter.notifyDataSetChanged();
                        }
                        break;

                    case 1:
                        if (adapter.getSelected() != 1) {
                            act.clearFragmentBack();
                            adapter.setSelected(1);
                            act.openFragment(1, true, false);
                            adapter.notifyDataSetChanged();
                        }
                        break;

                    case 2:
                        if (adapter.getSelected() != 2) {
                            act.clearFragmentBack();
                            adapter.setSelected(2);
                            act.openFragment(2, true, false);
                            adapter.notifyDataSetChanged();
                        }
                        break;

                    case 3:
                        if (adapter.getSelected() != 3) {
                            act.clearFragmentBack();
                            adapter.setSelected(3);
                            act.openFragment(3, true, false);
                            adapter.notifyDataSetChanged();
                        }
                        break;

                    case 4:
                        if (adapter.getSelected() != 4) {
                            act.clearFragmentBack();
                            adapter.setSelected(4);
                            act.openFragment(4, true, false);
                            adapter.notifyDataSetChanged();
                        }
                        break;

                    case 5:
                        // The likes group only toggles the adapter's group state and returns false
                        // before the closing steps, so the list performs its default expand or
                        // collapse and the menu is not closed, leaving a child to be picked.
                        adapter.toggleGroupSelected();
                        return false;

                    case 6:
                        if (adapter.getSelected() != 6) {
                            act.clearFragmentBack();
                            adapter.setSelected(6);
                            act.openFragment(6, true, false);
                            adapter.notifyDataSetChanged();
                        }
                        break;

                    case 7:
                        if (adapter.getSelected() != 7) {
                            act.clearFragmentBack();
                            adapter.setSelected(7);
                            act.openFragment(7, true, false);
                            adapter.notifyDataSetChanged();
                        }
                        break;

                    case 8:
                        if (adapter.getSelected() != 8) {
                            act.clearFragmentBack();
                            adapter.setSelected(8);
                            act.openFragment(8, true, false);
                            adapter.notifyDataSetChanged();
                        }
                        break;

                    // Group 9, the blank last entry, and any other index open nothing and go
                    // straight to the closing steps.
                    default:
                        break;
                }
                // Closing steps for every group except 5: toggle the adapter's group state,
                // redraw, fold the likes group back up, refresh the push badge in the top bar and
                // switch the menu to show the content.
                adapter.toggleGroupSelected();
                adapter.notifyDataSetChanged();
                listView.collapseGroup(5);
                MainBarView.updatePushes();
                MainActivity.menu.showContent();

                return false;
            }
        });
        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener(){

            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

                // Only group 5 has children, so the child position alone picks the entry:
                // positions 0 to 3 map to USER_LIKES, USER_I_LIKES, USER_MUT_LIKES and
                // USER_VISITORS, in the order the children were added.
                switch (childPosition){
                    case 0:
                        if (adapter.getSelected() != USER_LIKES) {
                            act.clearFragmentBack();
                            adapter.setSelected(USER_LIKES);
                            act.openFragment(USER_LIKES, true, false);
                            adapter.notifyDataSetChanged();
                        }
                        break;

                    // Position 0 clears no push type. Positions 1 to 3 each clear their own type
                    // before the selection check, so those pushes are cleared even when that entry
                    // is already open.
                    case 1:
                        Push.clearPushByType(PushType.LIKE);
                        if (adapter.getSelected() != USER_I_LIKES) {
                            act.clearFragmentBack();
                            adapter.setSelected(USER_I_LIKES);
                            act.openFragment(USER_I_LIKES, true, false);
                            adapter.notifyDataSetChanged();
                        }
                        break;

                    case 2:
                        Push.clearPushByType(PushType.MUTUAL_LIKE);
                        if (adapter.getSelected() != USER_MUT_LIKES) {
                            act.clearFragmentBack();
                            adapter.setSelected(USER_MUT_LIKES);
                            act.openFragment(USER_MUT_LIKES, true, false);
                            adapter.notifyDataSetChanged();
                        }
                        break;

                    case 3:
                        Push.clearPushByType(PushType.VISITOR);
                        if (adapter.getSelected() != USER_VISITORS) {
                            act.clearFragmentBack();
                            adapter.setSelected(USER_VISITORS);
                            act.openFragment(USER_VISITORS, true, false);
                            adapter.notifyDataSetChanged();
                        }
                        break;

                    default:
                        break;
                }
                // Same closing steps as a group click, followed by refreshMenu, which issues
                // another redraw on the static adapter.
                adapter.toggleGroupSelected();
                adapter.notifyDataSetChanged();
                listView.collapseGroup(5);
                MainBarView.updatePushes();
                MainActivity.menu.showContent();
                refreshMenu();

                return false;
            }
        });

    }

    /**
     * Returns null until the first menu has been built.
     */
    public static ListLikesMenuAdapter getAdapter(){
        return adapter;
    }

    public static int getSelected(){
        return selected;
    }

    /**
     * Takes a value on the same scale the click handlers store: -1 for group 0, a group index, or
     * a 9 to 12 code. Unlike refreshMenu it does not check the adapter for null, so it must not
     * run before a menu has been built.
     */
    public static void setCurrentItem(int current){
        adapter.setSelected(current);
        ListLikesMenuView.refreshMenu();
    }

    /**
     * Does nothing until a menu exists. MainBarView.updatePushes calls it whenever the push count
     * is non-zero.
     */
    public static void refreshMenu(){
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }
}
