/*
 * Helpers for the soft keyboard: one toggles a set of views hidden while the keyboard appears to
 * be open, and the other closes the keyboard for the focused view.
 */
package com.elrelio.beam.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;

import com.elrelio.beam.R;

public class KeyboardUtils {
    /**
     * Registers a global layout listener on the view's main_parent child that runs on every layout
     * pass and is never removed. It measures how far the visible window frame ends above the root
     * view's bottom. Each id in idList must resolve under view, and all of them are hidden or
     * shown together.
     */
    public static void hideViewsOnKeyboard(final View view, final int[] idList){
        final ViewGroup mainParent = (ViewGroup) view.findViewById(R.id.main_parent);
        mainParent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                mainParent.getWindowVisibleDisplayFrame(r);
                // With a root height of 1920 and a visible frame bottom of 1100, the difference is
                // 820, so the views are hidden.
                int heightDiff = mainParent.getRootView().getHeight() - (r.bottom);

                if (heightDiff > 100) { // if more than 100 pixels, its probably a keyboard...
                    for (int id : idList) {
                        view.findViewById(id).setVisibility(View.GONE);
                    }
                }
                else{
                    for (int id : idList) {
                        view.findViewById(id).setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    public static void hideKeyboard(Activity activity) {
        View v = activity.getCurrentFocus();
        // Without a focused view there is no window token to pass, so nothing happens.
        if(v != null){
            InputMethodManager inputManager = (InputMethodManager) activity
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }
}
