package com.elrelio.beam;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * The three pages of VerifyActivity at its PAGE_ENTRY, PAGE_VERIFYING and PAGE_VERIFIED positions:
 * the number entry, the SMS code and the verified number.
 */
public class VerifyPagerAdapter extends FragmentPagerAdapter {

    final int pageCount = 3;

    public VerifyPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        if (position == VerifyActivity.PAGE_VERIFYING) {
            return new VerifyCodeFragment();
        } else if (position == VerifyActivity.PAGE_VERIFIED) {
            return new VerifiedFragment();
        }
        return new VerifyPhoneFragment();
    }

    @Override
    public int getCount() {
        return pageCount;
    }
}
