/*
 * Store menu: each tappable image opens another screen through the host activity's openFragment,
 * and onCreate sets the top bar to its store state first.
 */
package ru.telsalor.zemgo.tabs.balans;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import ru.telsalor.zemgo.R;
import ru.telsalor.zemgo.tabs.MainActivity;
import ru.telsalor.zemgo.tabs.base.BaseFragment;
import ru.telsalor.zemgo.utils.view.ListLikesMenuView;
import ru.telsalor.zemgo.utils.view.MainBarView;

public class StoreTabFragment extends BaseFragment implements View.OnClickListener {

    ImageView  zasvetis, up, invisible, star, gifts, videlenie;


    /**
     * The shared static top bar is reset here, showing the settings and the bar and hiding the
     * back button, because other screens change these same controls.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        MainBarView.showHideFilter(false);
        MainBarView.hideMonety(false);
        MainBarView.showHideMessage(false);
        MainBarView.showHideBack(false);
        MainBarView.showHideAddPhoto(false);
        MainBarView.showHideAvatar(false);
        MainBarView.hideSettings(false);
        MainBarView.hideBar(false);
        MainBarView.setTitle(getString(R.string.buy));

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.store_srceen, null);
        initUI(view);

        return view;
    }

    private void initUI(View view) {
        zasvetis = (ImageView) view.findViewById(R.id.imageZasvetis);
        up = (ImageView) view.findViewById(R.id.imageUp);
        invisible = (ImageView) view.findViewById(R.id.imageNevidimost);
        star = (ImageView) view.findViewById(R.id.imageStar);
        gifts = (ImageView) view.findViewById(R.id.imageGifts);
        videlenie = (ImageView) view.findViewById(R.id.imageVudelenie);

        zasvetis.setOnClickListener(this);
        up.setOnClickListener(this);
        invisible.setOnClickListener(this);
        star.setOnClickListener(this);
        gifts.setOnClickListener(this);
        videlenie.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imageZasvetis:
                // Each tile passes a MainActivity screen constant with the same two true flags.
                mActivity.openFragment(MainActivity.ZASVETIS, true, true);
                break;
            case R.id.imageNevidimost:
                mActivity.openFragment(MainActivity.NEVIDIMOST, true, true);
                break;
            case R.id.imageUp:
                mActivity.openFragment(MainActivity.UP, true, true);
                break;
            case R.id.imageStar:
                mActivity.openFragment(MainActivity.STAR, true, true);
                break;
            case R.id.imageGifts:
                // Gifts moves ListLikesMenuView to item 3 and opens the raw index 3, not a
                // MainActivity constant.
                ListLikesMenuView.setCurrentItem(3);
                mActivity.openFragment(3, true, true);
                break;
            default:
                break;
        }
    }

}
