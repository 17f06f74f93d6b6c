/*
 * Supplies the six registration pages to a ViewPager in a fixed order: credentials, phone,
 * verification, country picker, profile, then the Facebook invite step. Because getItemPosition
 * always returns POSITION_NONE, the pager treats every page as changed whenever the adapter
 * reports a data change.
 */
package com.elrelio.beam.firstTime;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public class RegisterPagerAdapter extends FragmentPagerAdapter {

    String logTag = "Beam_App";
    /**
     * Must match the cases in getItem, 0 to 5; any other position gets a null fragment.
     */
    final int pageCount = 6;// total page count

    public RegisterPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        Fragment frag = null;
        switch (position) {
            case 0:
                frag = new RegisterFragment();
                break;
            case 1:
                frag = new RegisterPhoneFragment();
                break;
            case 2:
                frag = new VerifyFragment();
                break;
            case 3:
                frag = new CountryPickerFragment();
                break;
            case 4:
                frag = new ProfileFragment();
                break;
            case 5:
                frag = new FacebookInviteFragment();
                break;
        }
        return frag;
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE; // always treat pages as changed so they are recreated
    }

    @Override
    public int getCount() {
        return pageCount;
    }
}
