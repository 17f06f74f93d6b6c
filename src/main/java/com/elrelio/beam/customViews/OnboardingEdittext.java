package com.elrelio.beam.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The text field of the sign-in screens, inflated from their layouts. Its hint colour and cursor
 * come from the layout attributes; callers set the input type and typeface themselves.
 */
public class OnboardingEdittext extends EditText {

    public OnboardingEdittext(Context context) {
        super(context);
    }

    public OnboardingEdittext(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OnboardingEdittext(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
