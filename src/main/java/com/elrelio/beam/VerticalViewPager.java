package com.elrelio.beam;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A ViewPager whose pages move up and down. Each page is shifted back over the pager and slid
 * along Y instead of X, and touch events have X and Y swapped before the horizontal pager reads
 * them, so a vertical drag turns the page. setEnableSwiping(false) stops touch paging;
 * setCurrentItem still works.
 */
public class VerticalViewPager extends ViewPager {

    private boolean swipingEnabled = true;

    public VerticalViewPager(Context context) {
        this(context, null);
    }

    public VerticalViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPageTransformer(true, new VerticalPageTransformer());
        setOverScrollMode(OVER_SCROLL_NEVER);
    }

    public void setEnableSwiping(boolean enabled) {
        swipingEnabled = enabled;
    }

    private static class VerticalPageTransformer implements ViewPager.PageTransformer {
        @Override
        public void transformPage(View page, float position) {
            if (position < -1 || position > 1) {
                // off screen
                page.setAlpha(0);
            } else {
                page.setAlpha(1);
                // undo the horizontal slide and slide vertically instead
                page.setTranslationX(page.getWidth() * -position);
                page.setTranslationY(page.getHeight() * position);
            }
        }
    }

    /** Maps the event's X onto Y and Y onto X, scaled to the pager's size. */
    private MotionEvent swapXY(MotionEvent event) {
        float width = getWidth();
        float height = getHeight();
        event.setLocation((event.getY() / height) * width, (event.getX() / width) * height);
        return event;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (!swipingEnabled) {
            return false;
        }
        boolean intercepted = super.onInterceptTouchEvent(swapXY(event));
        // swap back so the page's own views get the event as it came
        swapXY(event);
        return intercepted;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return swipingEnabled && super.onTouchEvent(swapXY(event));
    }
}
