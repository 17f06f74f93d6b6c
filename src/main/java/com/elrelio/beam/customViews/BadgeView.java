/*
 * An ImageView that draws a red-dot drawable over another view. If a target is given, the
 * constructor splices a FrameLayout into the layout so the target and the badge share it; if there
 * is no target, it shows the badge at once. For a TabWidget the FrameLayout goes inside the tab
 * child at tabIndex. The badge starts GONE. show() sets the drawable, rebuilds its FrameLayout
 * params from the position code and margins, and makes it visible. Position and margin changes
 * therefore only take effect on the next show().
 */
package com.elrelio.beam.customViews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TabWidget;

import com.elrelio.beam.R;

/**
 * Suppresses the API-level lint check; setBackground, called in setBadgeBackgroundColor, needs API
 * 16.
 */
@SuppressLint("NewApi")
public class BadgeView extends ImageView {

    /**
     * Default sizes are in dp and are turned into pixels by dpToPx during init.
     */
    private static final int DEFAULT_MARGIN_DIP = 11;
    private static final int DEFAULT_LR_PADDING_DIP = 3;
    private static final int DEFAULT_CORNER_RADIUS_DIP = 8;
    /**
     * Position codes 1 to 6 are interpreted by the switch in applyLayoutParams.
     */
    private static final int DEFAULT_POSITION = 2; // top right
    /**
     * ARGB colour parsed once at class load and used as the initial badgeBackgroundColor.
     */
    private static final int DEFAULT_BADGE_COLOR = Color.parseColor("#CCFF0000");
    /**
     * Static, so all badges share these two animations, and each new badge's init replaces them.
     */
    private static Animation fadeIn;
    private static Animation fadeOut;
    private Context context;
    /**
     * After applyTo runs on a TabWidget, this holds the tab child view rather than the widget
     * itself.
     */
    private View target;
    private int badgePosition;
    private int horizontalBadgeMargin;
    private int verticalBadgeMargin;
    private int badgeBackgroundColor;
    /**
     * Only read when the target is a TabWidget, to pick which tab child gets the badge.
     */
    private int tabIndex;
    /**
     * Set by show and hide, and returned by the isShown override.
     */
    private boolean isShown;
    private ShapeDrawable badgeBg;

    public BadgeView(Context context, View target) {
        // Uses the framework text view style as the default style attribute, with tab index 0.
        this(context, null, android.R.attr.textViewStyle, target, 0);

    }

    public BadgeView(Context context, AttributeSet attrs, int defStyle, View target, int tabIndex) {
        super(context, attrs, defStyle);
        init(context, target, tabIndex);
    }

    /**
     * The defaults must be set before applyTo or show, because show reads badgePosition and the
     * margins through applyLayoutParams.
     */
    private void init(Context context, View target, int tabIndex) {

        this.context = context;
        this.target = target;
        this.tabIndex = tabIndex;

        // apply defaults
        this.badgePosition = DEFAULT_POSITION;
        this.horizontalBadgeMargin = dpToPx(DEFAULT_MARGIN_DIP);
        this.verticalBadgeMargin = dpToPx(DEFAULT_MARGIN_DIP);
        this.badgeBackgroundColor = DEFAULT_BADGE_COLOR;

        // Padding is applied on the left and right only; top and bottom stay 0.
        int paddingPixels = dpToPx(DEFAULT_LR_PADDING_DIP);
        setPadding(paddingPixels, 0, paddingPixels, 0);

        this.fadeIn = new AlphaAnimation(0, 1);
        fadeIn.setInterpolator(new DecelerateInterpolator());
        fadeIn.setDuration(200);

        this.fadeOut = new AlphaAnimation(1, 0);
        fadeOut.setInterpolator(new AccelerateInterpolator());
        fadeOut.setDuration(200);

        this.isShown = false;

        // With no target the badge is shown immediately but is not added to any parent here.
        if (this.target != null) {
            applyTo(this.target);
        } else {
            show();
        }

    }

    private void applyTo(View target) {

        // The target's params and parent are read before removeView, so the container can take
        // over the target's slot with the same params.
        ViewGroup.LayoutParams lp = target.getLayoutParams();
        ViewParent parent = target.getParent();
        FrameLayout container = new FrameLayout(context);

        // Tab case: the container is added as the last child of the chosen tab view, which is cast
        // to ViewGroup.
        if (target instanceof TabWidget) {

            // set target to the relevant tab child container
            target = ((TabWidget)target).getChildTabViewAt(tabIndex);
            this.target = target;

            ((ViewGroup)target).addView(container,
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));

            // The badge stays hidden until show() is called.
            this.setVisibility(View.GONE);
            container.addView(this);

        } else {

            // TODO verify that parent is indeed a ViewGroup
            ViewGroup group = (ViewGroup)parent;
            // The container reuses the target's index so sibling order does not change; for
            // example, a target at index 2 is replaced by a container at index 2.
            int index = group.indexOfChild(target);

            group.removeView(target);
            group.addView(container, index, lp);

            // The target is added before the badge, so the FrameLayout draws the badge on top of
            // it.
            container.addView(target);

            this.setVisibility(View.GONE);
            container.addView(this);

            group.invalidate();

        }

    }

    /**
     * The public show and hide never animate.
     */
    public void show() {
        show(false, null);
    }
    public void hide() {
        hide(false, null);
    }

    private void show(boolean animate, Animation anim) {
        // The drawable and layout params are reapplied on every show, so position or margin
        // changes made since the last show take effect here.
        setImageResource(R.drawable.red_dot);

        applyLayoutParams();

        if (animate) {
            this.startAnimation(anim);
        }
        this.setVisibility(View.VISIBLE);
        isShown = true;
    }

    private void hide(boolean animate, Animation anim) {

        // Visibility becomes GONE before any animation starts.
        this.setVisibility(View.GONE);
        if (animate) {
            this.startAnimation(anim);
        }
        isShown = false;
    }

    /**
     * Builds a plain rectangle ShapeDrawable filled with the current badgeBackgroundColor.
     */
    private ShapeDrawable getDefaultBackground() {

        int r = dpToPx(DEFAULT_CORNER_RADIUS_DIP);
        float[] outerR = new float[]{r, r, r, r, r, r, r, r};

        RectShape rr = new RectShape();
        ShapeDrawable drawable = new ShapeDrawable(rr);
        drawable.getPaint().setColor(badgeBackgroundColor);
        return drawable;
    }

    /**
     * A position outside 1 to 6 matches no case, so the params keep no gravity and zero margins.
     * For the default position 2 with an 11dp margin at density 2, the badge sits top-right with
     * 22px top and right margins.
     */
    private void applyLayoutParams() {

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);

        switch (badgePosition) {
            case 1: // top left
                lp.gravity = Gravity.LEFT | Gravity.TOP;
                lp.setMargins(horizontalBadgeMargin, verticalBadgeMargin, 0, 0);
                break;
            case 2: // top right
                lp.gravity = Gravity.RIGHT | Gravity.TOP;
                lp.setMargins(0, verticalBadgeMargin, horizontalBadgeMargin, 0);
                break;
            case 3: // bottom left
                lp.gravity = Gravity.LEFT | Gravity.BOTTOM;
                lp.setMargins(horizontalBadgeMargin, 0, 0, verticalBadgeMargin);
                break;
            case 4: // bottom right
                lp.gravity = Gravity.RIGHT | Gravity.BOTTOM;
                lp.setMargins(0, 0, horizontalBadgeMargin, verticalBadgeMargin);
                break;
            case 5: // center
                lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
                lp.setMargins(0, 0, 0, 0);
                break;
            case 6: // center right
                lp.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
                lp.setMargins(0, 0, 0, 0);
                break;

        }
        setLayoutParams(lp);

    }

    public View getTarget() {
        return target;
    }

    /**
     * Returns the show/hide flag instead of View's check of this view and its ancestors.
     */
    @Override
    public boolean isShown() {
        return isShown;
    }

    public int getBadgePosition() {
        return badgePosition;
    }

    /**
     * Takes effect on the next show(); valid codes are 1 to 6.
     */
    public void setBadgePosition(int layoutPosition) {
        this.badgePosition = layoutPosition;
    }

    public int getHorizontalBadgeMargin() {
        return horizontalBadgeMargin;
    }

    public int getVerticalBadgeMargin() {
        return verticalBadgeMargin;
    }

    /**
     * Takes raw pixels, unlike the dp defaults, and applies on the next show().
     */
    public void setBadgeMargin(int badgeMargin) {
        this.horizontalBadgeMargin = badgeMargin;
        this.verticalBadgeMargin = badgeMargin;
    }

    public void setBadgeMargins(int horizontalMargin, int verticalMargin) {
        this.horizontalBadgeMargin = horizontalMargin;
        this.verticalBadgeMargin = verticalMargin;
    }

    public int getBadgeBackgroundColor() {
        return badgeBackgroundColor;
    }

    /**
     * Unlike position and margins, this replaces the background immediately.
     */
    public void setBadgeBackgroundColor(int badgeColor) {
        this.badgeBackgroundColor = badgeColor;
        badgeBg = getDefaultBackground();
        setBackground(badgeBg);
    }


    /**
     * The cast truncates the float result; for example, 3dp at density 1.5 gives 4.5, which
     * becomes 4px.
     */
    private int dpToPx(int dp) {

        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

}
