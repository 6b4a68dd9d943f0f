/*
 * Adds one ad banner with a close button on top of an activity's existing content, and removes it
 * on request. showYoumi builds a full-screen transparent RelativeLayout overlay the first time it
 * runs for an instance, then adds the banner into it. hideYoumi empties that overlay and clears
 * the banner reference, so the next showYoumi builds a fresh banner in the same overlay. The ad
 * SDK is initialised once, in the static block, when the class loads.
 */
package org.norvalio.android.ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import net.youmi.android.AdManager;
import net.youmi.android.AdView;

import org.norvalio.pushbox.R;

public class YoumiManager {
	public enum Position {
		top, middle, bottom;
	}

	static {
		// 初始化有米广告
		AdManager.init("YOUR_YOUMI_APP_ID", "YOUR_YOUMI_APP_SECRET", 30, false);
	}
	private Activity activity = null;
	private RelativeLayout container = null;
	private AdView ads = null;

	public YoumiManager(Activity activity) {
		super();
		this.activity = activity;
	}

	/**
	 * @param position
	 *            top,middle,bottom
	 * @param bgColor
	 * @param textColor
	 * @param bgTransparency
	 */
	public void showYoumi(Position position, int bgColor, int textColor,
			int bgTransparency) {
		// addContentView runs only once per instance. The overlay stays attached after hideYoumi,
		// which removes only its children.
		if (container == null) {
			RelativeLayout.LayoutParams containerLP = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT,
					RelativeLayout.LayoutParams.FILL_PARENT);
			container = new RelativeLayout(activity);
			container.setLayoutParams(containerLP);
			container.setBackgroundColor(Color.TRANSPARENT);
			activity.addContentView(container, containerLP);
		}

		// While a banner exists, further calls do nothing, so a new position or new colours take
		// effect only after hideYoumi.
		if (ads == null) {
			int where = 0;

			switch (position) {
			case top:
				where = RelativeLayout.ALIGN_PARENT_TOP;
				break;
			case middle:
				where = RelativeLayout.CENTER_VERTICAL;
				break;
			case bottom:
				where = RelativeLayout.ALIGN_PARENT_BOTTOM;
				break;
			default:
				break;
			}

			RelativeLayout.LayoutParams adLP = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			adLP.addRule(where);
			// 实例化广告条

			ads = new AdView(activity, bgColor, textColor, bgTransparency);
			ads.setLayoutParams(adLP);
			container.addView(ads);
			// 这里自定义用于关闭广告条的 Widget

			RelativeLayout.LayoutParams imgLP = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			imgLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			imgLP.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			// 广告条的点击 "关闭"按钮
			ImageView img = new ImageView(activity);
			img.setLayoutParams(imgLP);
			img.setImageResource(R.drawable.ads_button_close);
			img.setClickable(true);
			img.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The close image sits inside the banner, and the banner sits in the overlay,
					// so emptying the overlay removes both at once.
					hideYoumi();
				}
			});
			ads.addView(img);
		}
	}

	public void hideYoumi() {
		if (ads != null && container != null) {
			container.removeAllViews();
			ads = null;
		}
	}

}
