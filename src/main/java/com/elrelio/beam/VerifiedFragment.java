/*
 * Builds a centred text view in code and fills it with the verified-number message. Under it goes
 * the number as +code and number, read from VerifyActivity's registration info. showNumber runs
 * both when the view is created and when the page becomes visible. This way a view built before
 * the number was stored is refreshed when it is shown.
 */
package com.elrelio.beam;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Last page of VerifyActivity: shows the number that has just been verified, as "+<country code>
 * <number>" from the registration info the first page stored.
 */
public class VerifiedFragment extends Fragment {

    TextView numberText;

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Can run before onCreateView while numberText is still null. showNumber then does
        // nothing.
        if (isVisibleToUser) showNumber();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        numberText = new TextView(getActivity());
        numberText.setGravity(Gravity.CENTER);
        numberText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        numberText.setBackgroundColor(getResources().getColor(R.color.rd_bg_light_gray));
        showNumber();
        return numberText;
    }

    void showNumber() {
        VerifyActivity activity = (VerifyActivity) getActivity();
        // Returns without change when the fragment is detached, the view is not built, or no
        // registration info is stored yet.
        if (activity == null || numberText == null || activity.registrationInfo == null) return;
        String code = activity.getRegistrationValue(VerifyActivity.COUNTRY_CODE_KEY);
        String number = activity.getRegistrationValue(VerifyActivity.NUMBER_KEY);
        // For code "1" and number "5550100" the second line reads "+1 5550100".
        numberText.setText(getString(R.string.pref_num_verified) + "\n+" + code + " " + number);
    }
}
