/*
 * Stand-in for the Youmi ad SDK's AdView: a plain banner that shows the word "Ad" in the colours
 * it is given. It fetches nothing.
 */
package net.youmi.android;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class AdView extends RelativeLayout {

	public AdView(Activity activity, int bgColor, int textColor, int bgTransparency) {
		super(activity);
		setBackgroundColor(Color.argb(255 - bgTransparency, Color.red(bgColor), Color.green(bgColor),
				Color.blue(bgColor)));
		TextView text = new TextView(activity);
		text.setText("Ad");
		text.setTextColor(textColor);
		text.setGravity(Gravity.CENTER);
		text.setPadding(0, 16, 0, 16);
		addView(text, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}
}
