// Stand-in for emojicon's EmojiconsPopup (github.ankushsachdeva.emojicon), in the variant with
// sticker pages: a PopupWindow over the soft keyboard with an emoji grid, sticker pages (drawables
// bot01.., tag 3, and smiley01.., tag 4) and a backspace key, built in code.
package github.ankushsachdeva.emojicon;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import github.ankushsachdeva.emojicon.emoji.Emojicon;

/**
 * The library pages its emoji by category in a ViewPager with a recents page and saves recents on
 * dismiss; here one grid holds a fixed set of emoji and no recents are kept.
 */
public class EmojiconsPopup extends PopupWindow {

	public interface OnEmojiconBackspaceClickedListener {
		void onEmojiconBackspaceClicked(View v);
	}

	public interface OnSoftKeyboardOpenCloseListener {
		void onKeyboardOpen(int keyBoardHeight);

		void onKeyboardClose();
	}

	/** A sticker tapped: its index on its page and the page's tag (3 bot, 4 smiley). */
	public interface OnStickerClickedListener {
		void onStickerClicked(int index, int tag);
	}

	private static final int[] EMOJI = {0x1F600, 0x1F601, 0x1F602, 0x1F609, 0x1F60A, 0x1F60D,
			0x1F618, 0x1F60E, 0x1F622, 0x1F62D, 0x1F621, 0x1F62E, 0x1F634, 0x1F44D, 0x1F44B,
			0x1F64F, 0x1F44F, 0x1F389, 0x1F525, 0x2764};
	private static final String[] STICKER_PREFIXES = {"bot", "smiley"};
	private static final int[] STICKER_TAGS = {3, 4};

	EmojiconGridView.OnEmojiconClickedListener onEmojiconClickedListener;
	private OnEmojiconBackspaceClickedListener onEmojiconBackspaceClickedListener;
	private OnSoftKeyboardOpenCloseListener onSoftKeyboardOpenCloseListener;
	private OnStickerClickedListener onStickerClickedListener;

	private final View rootView;
	private final Context mContext;
	private final FrameLayout pages;
	private int keyBoardHeight = 0;
	private boolean isOpened = false;
	private boolean pendingOpen = false;

	public EmojiconsPopup(View rootView, Context mContext) {
		super(mContext);
		this.rootView = rootView;
		this.mContext = mContext;
		float density = mContext.getResources().getDisplayMetrics().density;

		LinearLayout content = new LinearLayout(mContext);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setBackgroundColor(Color.rgb(0xEE, 0xEE, 0xEE));
		LinearLayout tabs = new LinearLayout(mContext);
		pages = new FrameLayout(mContext);
		content.addView(tabs, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, (int) (44 * density)));
		content.addView(pages, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

		Emojicon[] emojicons = new Emojicon[EMOJI.length];
		for (int i = 0; i < EMOJI.length; i++)
			emojicons[i] = Emojicon.fromCodePoint(EMOJI[i]);
		addPage(tabs, textTab(emojicons[0].getEmoji()),
				new EmojiconGridView(mContext, emojicons, this));

		for (int p = 0; p < STICKER_PREFIXES.length; p++) {
			List<Integer> ids = new ArrayList<>();
			int id;
			while ((id = mContext.getResources().getIdentifier(STICKER_PREFIXES[p]
					+ String.format("%02d", ids.size() + 1), "drawable", mContext.getPackageName())) != 0)
				ids.add(id);
			if (ids.isEmpty())
				continue;
			ImageView tab = new ImageView(mContext);
			tab.setImageResource(ids.get(0));
			tab.setScaleType(ImageView.ScaleType.FIT_CENTER);
			tab.setPadding(0, (int) (4 * density), 0, (int) (4 * density));
			addPage(tabs, tab, stickerGrid(ids, STICKER_TAGS[p]));
		}

		TextView backspace = textTab("\u232B");
		// A click deletes once; the library's backspace key keeps repeating while it is held down.
		backspace.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onEmojiconBackspaceClickedListener != null)
					onEmojiconBackspaceClickedListener.onEmojiconBackspaceClicked(v);
			}
		});
		tabs.addView(backspace, new LinearLayout.LayoutParams(0,
				ViewGroup.LayoutParams.MATCH_PARENT, 1));
		selectPage(tabs, 0);

		setContentView(content);
		setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		setSize(ViewGroup.LayoutParams.MATCH_PARENT, (int) (250 * density));
	}

	private TextView textTab(String text) {
		TextView tab = new TextView(mContext);
		tab.setText(text);
		tab.setTextSize(22);
		tab.setGravity(Gravity.CENTER);
		return tab;
	}

	/** Adds a tab and its page; a tap on the tab shows that page. */
	private void addPage(final LinearLayout tabs, View tab, View page) {
		final int index = pages.getChildCount();
		pages.addView(page, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		tabs.addView(tab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
		tab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectPage(tabs, index);
			}
		});
	}

	private void selectPage(LinearLayout tabs, int index) {
		for (int i = 0; i < pages.getChildCount(); i++) {
			pages.getChildAt(i).setVisibility(i == index ? View.VISIBLE : View.GONE);
			tabs.getChildAt(i).setBackgroundColor(i == index ? Color.WHITE : Color.TRANSPARENT);
		}
	}

	private GridView stickerGrid(final List<Integer> ids, final int tag) {
		final int size = (int) (72 * mContext.getResources().getDisplayMetrics().density);
		GridView grid = new GridView(mContext);
		grid.setNumColumns(GridView.AUTO_FIT);
		grid.setColumnWidth(size);
		grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		grid.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return ids.size();
			}

			@Override
			public Integer getItem(int position) {
				return ids.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ImageView iv = (ImageView) convertView;
				if (iv == null) {
					iv = new ImageView(parent.getContext());
					iv.setLayoutParams(new GridView.LayoutParams(size, size));
					iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
				}
				iv.setImageResource(ids.get(position));
				return iv;
			}
		});
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (onStickerClickedListener != null)
					onStickerClickedListener.onStickerClicked(position, tag);
			}
		});
		return grid;
	}

	public void setOnSoftKeyboardOpenCloseListener(OnSoftKeyboardOpenCloseListener listener) {
		this.onSoftKeyboardOpenCloseListener = listener;
	}

	public void setOnEmojiconClickedListener(EmojiconGridView.OnEmojiconClickedListener listener) {
		this.onEmojiconClickedListener = listener;
	}

	public void setOnEmojiconBackspaceClickedListener(OnEmojiconBackspaceClickedListener listener) {
		this.onEmojiconBackspaceClickedListener = listener;
	}

	public void setOnStickerClickedListener(OnStickerClickedListener listener) {
		this.onStickerClickedListener = listener;
	}

	/** Shows the popup at the bottom of the root view's window, over the keyboard's place. */
	public void showAtBottom() {
		showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
	}

	/** Shows the popup now if the keyboard is open, or else as soon as it opens. */
	public void showAtBottomPending() {
		if (isKeyBoardOpen())
			showAtBottom();
		else
			pendingOpen = true;
	}

	public boolean isKeyBoardOpen() {
		return isOpened;
	}

	/**
	 * Watches the root view's layout: when the visible frame shrinks by more than 100 dp beyond
	 * the status bar, the keyboard is open and the popup takes its height.
	 */
	public void setSizeForSoftKeyboard() {
		rootView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				Rect r = new Rect();
				rootView.getWindowVisibleDisplayFrame(r);
				int heightDifference = rootView.getRootView().getHeight() - (r.bottom - r.top);
				int resourceId = mContext.getResources().getIdentifier("status_bar_height",
						"dimen", "android");
				if (resourceId > 0)
					heightDifference -= mContext.getResources().getDimensionPixelSize(resourceId);
				// The library compares the difference with 100 raw pixels; here the threshold is
				// 100 dp, so on a density-3 screen the visible frame must shrink by more than 300
				// px beyond the status bar.
				if (heightDifference > 100 * mContext.getResources().getDisplayMetrics().density) {
					keyBoardHeight = heightDifference;
					setSize(ViewGroup.LayoutParams.MATCH_PARENT, keyBoardHeight);
					if (!isOpened && onSoftKeyboardOpenCloseListener != null)
						onSoftKeyboardOpenCloseListener.onKeyboardOpen(keyBoardHeight);
					isOpened = true;
					if (pendingOpen) {
						showAtBottom();
						pendingOpen = false;
					}
				} else {
					if (isOpened && onSoftKeyboardOpenCloseListener != null)
						onSoftKeyboardOpenCloseListener.onKeyboardClose();
					isOpened = false;
				}
			}
		});
	}

	private void setSize(int width, int height) {
		setWidth(width);
		setHeight(height);
	}
}
