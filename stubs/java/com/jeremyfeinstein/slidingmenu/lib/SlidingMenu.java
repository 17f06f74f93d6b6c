// Stand-in for SlidingMenu (com.jeremyfeinstein.slidingmenu.lib): a menu drawer beside the content,
// done by the support library's DrawerLayout, with the members the app calls.
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;

public class SlidingMenu extends DrawerLayout {

	public static final int TOUCHMODE_MARGIN = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;
	public static final int TOUCHMODE_NONE = 2;

	private View mContent;
	private View mMenu;
	private int mBehindWidth = ViewGroup.LayoutParams.MATCH_PARENT;

	public SlidingMenu(Context context) {
		super(context);
	}

	/** The view shown above the menu; it fills the layout. */
	public void setContent(View view) {
		if (mContent != null)
			removeView(mContent);
		mContent = view;
		addView(view, 0, new DrawerLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/** The menu view, opened from the left edge. */
	public void setMenu(View view) {
		if (mMenu != null)
			removeView(mMenu);
		mMenu = view;
		// The drawer slides over the content, so it needs a ground of its own.
		if (view.getBackground() == null)
			view.setBackgroundColor(Color.WHITE);
		view.setClickable(true);
		addView(view, new DrawerLayout.LayoutParams(mBehindWidth,
				ViewGroup.LayoutParams.MATCH_PARENT, GravityCompat.START));
	}

	public void setBehindWidth(int width) {
		mBehindWidth = width;
		if (mMenu != null) {
			mMenu.getLayoutParams().width = width;
			mMenu.requestLayout();
		}
	}

	public void setBehindWidthRes(int resId) {
		setBehindWidth((int) getContext().getResources().getDimension(resId));
	}

	/** TOUCHMODE_NONE stops the menu being swiped open; the other modes allow it. */
	public void setTouchModeAbove(int i) {
		setDrawerLockMode(i == TOUCHMODE_NONE ? LOCK_MODE_LOCKED_CLOSED : LOCK_MODE_UNLOCKED);
	}

	public boolean isMenuShowing() {
		return isDrawerOpen(GravityCompat.START);
	}

	public boolean isSecondaryMenuShowing() {
		return isDrawerOpen(GravityCompat.END);
	}

	/** Closes the menu at once, without the slide. */
	public void showContent() {
		if (mMenu != null)
			closeDrawer(mMenu, false);
	}
}
