// Stand-in for emojicon's EmojiconGridView (github.ankushsachdeva.emojicon): a grid of emoji
// characters built in code; a tap hands the emoji to the popup's OnEmojiconClickedListener.
package github.ankushsachdeva.emojicon;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import github.ankushsachdeva.emojicon.emoji.Emojicon;

/**
 * Taps are not recorded as recents, unlike the library's grid, which takes a recents store and
 * adds each tapped emoji to it.
 */
public class EmojiconGridView extends GridView {

	public interface OnEmojiconClickedListener {
		void onEmojiconClicked(Emojicon emojicon);
	}

	public EmojiconGridView(Context context, final Emojicon[] emojicons, final EmojiconsPopup popup) {
		super(context);
		setNumColumns(GridView.AUTO_FIT);
		setColumnWidth((int) (48 * context.getResources().getDisplayMetrics().density));
		setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return emojicons.length;
			}

			@Override
			public Emojicon getItem(int position) {
				return emojicons[position];
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView tv = (TextView) convertView;
				if (tv == null) {
					tv = new TextView(parent.getContext());
					tv.setTextSize(28);
					tv.setGravity(Gravity.CENTER);
				}
				tv.setText(emojicons[position].getEmoji());
				return tv;
			}
		});
		setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (popup.onEmojiconClickedListener != null)
					popup.onEmojiconClickedListener.onEmojiconClicked(emojicons[position]);
			}
		});
	}
}
