/*
 * Creates a new fragment for each of four positions. Page titles are read from the TITLES string
 * resources through the application context.
 */
package com.elrelio.beam;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * The four pages of InAppActivity, in the order of its tabTitles: Discover, Friends, chats and
 * settings.
 */
public class MainPagerAdapter extends FragmentPagerAdapter {

    /**
     * Its length sets getCount, so its order must match the cases in getItem. Any position past 2
     * gets SettingsFragment.
     */
    static final int[] TITLES = {R.string.ia_discover, R.string.ia_friend, R.string.ia_beamchat, R.string.action_settings};

    public MainPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return new DiscoverFragment();
            case 1:
                return new RosterFragment();
            case 2:
                return new ChatsFragment();
            default:
                return new SettingsFragment();
        }
    }

    @Override
    public int getCount() {
        return TITLES.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return InitApplication.getAppContext().getString(TITLES[position]);
    }
}
