/*
 * Supplies the five onboarding pages to the vertical pager: the typewriter intro, three numbered
 * info pages and the email page. Each page is built fresh on request and removed from its fragment
 * manager when the pager destroys it.
 */
package com.elrelio.beam.firstTime;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

public class OnboardingPagerAdapter extends FragmentPagerAdapter {
    String logTag = "Beam_App";
    int baseOffset = 5;
    int pageCount = 5;

    public OnboardingPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        // The shift is baseOffset minus pageCount, which is zero with both at 5. Position 2 stays
        // 2 and becomes an OnboardingPageFragment with pageNum 2. Values below 0 or above 4 after
        // the shift return null.
        position += baseOffset - pageCount;
        if (position >= 0) {
            if (position == 0) {
                return new TypewriterFragment();
            } else if (position > 0 && position < 4) {
                OnboardingPageFragment fragment = new OnboardingPageFragment();
                Bundle args = new Bundle();
                args.putInt("pageNum", position);
                fragment.setArguments(args);
                return fragment;
            } else if (position == 4) {
                return new EmailFragment();
            }
        }
        return null;
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE; // every page is recreated on refresh
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // FragmentPagerAdapter's own destroyItem only detaches; the transaction below removes the
        // fragment, so getItem builds a new one when the page returns.
        super.destroyItem(container, position, object);
        // also drop the fragment from its manager
        FragmentTransaction trans = ((Fragment) object).getFragmentManager().beginTransaction();
        trans.remove((Fragment) object);
        trans.commit();
    }
}
