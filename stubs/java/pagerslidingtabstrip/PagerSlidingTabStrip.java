// Stand-in for PagerSlidingTabStrip (package pagerslidingtabstrip, the variant with
// getTabsContainer()): a scrollable row of tabs bound to a ViewPager; a tap on a tab selects its
// page, and the selected tab is marked and underlined.
package pagerslidingtabstrip;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PagerSlidingTabStrip extends HorizontalScrollView {

	private final LinearLayout tabsContainer;
	private final Paint indicatorPaint = new Paint();
	private ViewPager pager;
	private final int textColor;
	private int currentPosition = 0;
	private float currentPositionOffset = 0f;

	public PagerSlidingTabStrip(Context context) {
		this(context, null);
	}

	public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Only android:textColor is read here, so the indicator, underline, divider and text size
	 * attributes the library takes from the layout are ignored, and no dividers or full-width
	 * underline are drawn.
	 */
	public PagerSlidingTabStrip(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// The tabs' text and underline take the layout's android:textColor (grey without one).
		TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.textColor});
		textColor = a.getColor(0, 0xFF666666);
		a.recycle();
		setFillViewport(true);
		setWillNotDraw(false);
		setHorizontalScrollBarEnabled(false);
		tabsContainer = new LinearLayout(context);
		tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
		addView(tabsContainer, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public LinearLayout getTabsContainer() {
		return tabsContainer;
	}

	/**
	 * A pager without an adapter fails here with a NullPointerException in notifyDataSetChanged,
	 * while the library's setViewPager throws IllegalStateException for it.
	 */
	public void setViewPager(ViewPager pager) {
		this.pager = pager;
		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				currentPosition = position;
				currentPositionOffset = positionOffset;
				invalidate();
			}

			@Override
			public void onPageSelected(int position) {
				markSelected(position);
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		notifyDataSetChanged();
	}

	/** Rebuilds the tabs from the page titles of the pager's adapter. */
	public void notifyDataSetChanged() {
		tabsContainer.removeAllViews();
		PagerAdapter adapter = pager.getAdapter();
		float density = getResources().getDisplayMetrics().density;
		for (int i = 0; i < adapter.getCount(); i++) {
			TextView tab = new TextView(getContext());
			CharSequence text = adapter.getPageTitle(i);
			tab.setText(text == null ? "" : text);
			tab.setGravity(Gravity.CENTER);
			tab.setSingleLine();
			tab.setTextColor(textColor);
			tab.setFocusable(true);
			tab.setPadding((int) (16 * density), 0, (int) (16 * density), 0);
			final int position = i;
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					pager.setCurrentItem(position);
				}
			});
			tabsContainer.addView(tab, new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 1));
		}
		currentPosition = pager.getCurrentItem();
		currentPositionOffset = 0f;
		markSelected(currentPosition);
	}

	/** Marks the tab at position as selected, dims the others and scrolls it into view. */
	private void markSelected(int position) {
		for (int i = 0; i < tabsContainer.getChildCount(); i++) {
			View tab = tabsContainer.getChildAt(i);
			tab.setSelected(i == position);
			tab.setAlpha(i == position ? 1f : 0.6f);
		}
		final View selected = tabsContainer.getChildAt(position);
		if (selected != null) {
			post(new Runnable() {
				@Override
				public void run() {
					smoothScrollTo(selected.getLeft() - (getWidth() - selected.getWidth()) / 2, 0);
				}
			});
		}
		invalidate();
	}

	/** Underlines the current tab, sliding toward the next one while the pager is dragged. */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		View tab = tabsContainer.getChildAt(currentPosition);
		if (tab == null)
			return;
		float left = tab.getLeft(), right = tab.getRight();
		View next = tabsContainer.getChildAt(currentPosition + 1);
		if (currentPositionOffset > 0f && next != null) {
			left += (next.getLeft() - left) * currentPositionOffset;
			right += (next.getRight() - right) * currentPositionOffset;
		}
		indicatorPaint.setColor(textColor);
		float height = 3 * getResources().getDisplayMetrics().density;
		canvas.drawRect(left, getHeight() - height, right, getHeight(), indicatorPaint);
	}
}
