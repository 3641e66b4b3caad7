/*
 * Supplies a settings ViewPager with a page count set from outside and a new VerificationFragment
 * for every index.
 */
package ru.telsalor.zemgo.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import ru.telsalor.zemgo.tabs.settings.VerificationFragment;

public class ViewPagerSettingsAdapter extends FragmentPagerAdapter {

    private int count = 0;

    public ViewPagerSettingsAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * Replaces the count rather than adding to it; it stays zero, and the pager shows no pages,
     * until this is called.
     */
    public void addCount(int count) {
        this.count = count;
    }

    @Override
    public Fragment getItem(int i) {
        return new VerificationFragment();
    }

    @Override
    public int getCount() {
        return count;
    }

}
