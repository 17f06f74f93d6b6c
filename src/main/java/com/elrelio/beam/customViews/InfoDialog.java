/*
 * Builds a title-less, cancelable dialog from a caller-supplied layout and sizes its window to a
 * fraction of the screen width, 0.7 by default, with the height wrapping the content. The setters
 * and hide methods look up fixed view ids (title, description, dialog_image) in that layout, so
 * the layout must contain each id a called method uses. The context must be an Activity, because
 * the width is computed from the display of its window manager.
 */
package com.elrelio.beam.customViews;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrelio.beam.R;

public class InfoDialog extends Dialog {

	Context context;
	final double widthRatio = 0.7;
	int dialogWidth = 0;

	public InfoDialog(Context context, int layout) {
		super(context);
		this.context = context;
		// Window features must be requested before content is set, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCancelable(true);
		setCanceledOnTouchOutside(true);
		setContentView(layout);
		setWidthRatio(widthRatio);
	}

	/**
	 * Example: a 1080 px wide screen with ratio 0.7 gives a 756 px dialog, the int cast truncating
	 * any fraction.
	 */
	public void setWidthRatio(double ratio) {
		Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
		Point screenSize = new Point();
		display.getSize(screenSize);
		int screenWidth = screenSize.x;
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		// Copying the current attributes keeps the window's other settings; only width and height
		// are replaced.
		lp.copyFrom(getWindow().getAttributes());
		dialogWidth = (int)(screenWidth * ratio);
		lp.width = dialogWidth;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		getWindow().setAttributes(lp);
	}

	/**
	 * Holds the width computed by the latest setWidthRatio call, which the constructor already
	 * makes.
	 */
	public int getDialogWidth() {
		return dialogWidth;
	}

	public void hideImage() {
		findViewById(R.id.dialog_image).setVisibility(View.GONE);
	}

	public void hideTitle() {
		findViewById(R.id.title).setVisibility(View.GONE);
		// With the title gone, the description gets a top padding from list_padding_begin and its
		// other paddings set to zero.
		float topPadding = getContext().getResources().getDimension(R.dimen.list_padding_begin);
		((TextView)findViewById(R.id.description)).setPadding(0, (int)topPadding, 0, 0);
	}

	public void setImage(int resId) {
		((ImageView) findViewById(R.id.dialog_image)).setImageResource(resId);
	}

	/**
	 * Writes into the layout's own title view, since the window title feature was removed in the
	 * constructor.
	 */
	@Override
	public void setTitle(int resId) {
		((TextView)findViewById(R.id.title)).setText(resId);
	}

	public void setDescriptionRes(int resId) {
		((TextView)findViewById(R.id.description)).setText(resId);
	}

	public void setDescription(String string) {
		((TextView)findViewById(R.id.description)).setText(string);
	}

	public void setDescriptionColor(int resColorId) {
		((TextView)findViewById(R.id.description)).setTextColor(context.getResources().getColor(resColorId));
	}
}
