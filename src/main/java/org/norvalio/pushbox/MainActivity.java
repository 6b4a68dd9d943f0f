/*
 * Launch screen. On the first run it shows a full-screen splash, builds 80 level records on a
 * background thread and opens PushBoxMainActivity once they are stored. On later runs it forwards
 * at once. Config's inited flag, saved at the end of initData, decides which path runs.
 */
package org.norvalio.pushbox;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

import org.norvalio.pushbox.activity.PushBoxMainActivity;
import org.norvalio.pushbox.config.Config;
import org.norvalio.pushbox.db.PushBoxMapBeanManage;
import org.norvalio.pushbox.model.PushBoxMapBean;

/**
 * MainActivity 启动页
 */
public class MainActivity extends Activity {

	Handler handler = new Handler();
	private boolean initDone = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Intent intent = new Intent();
		intent.setClass(MainActivity.this, PushBoxMainActivity.class);

		/**
		 *第一次启动游戏
		 */
		if (!Config.isInited(this)) {
			// Window features must be requested before setContentView, so the splash layout is set
			// only after the title bar is removed and the fullscreen flag is applied.
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);
			this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			this.setContentView(R.layout.main);
			Thread thread = new Thread() {
				public void run() {
					initData();
				};
			};
			thread.start();

			// Checks every 2000 ms until initData sets initDone. The next screen opens at least 2 s
			// after launch, and later if inserting takes longer.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (!initDone) {
						handler.postDelayed(this, 2000);
					} else {
						MainActivity.this.startActivity(intent);
						MainActivity.this.finish();
					}
				}
			}, 2000);
		}
		/**
		 * 非第一次启动游戏
		 */
		else {
			// No layout is set on this path. The activity finishes straight away, so Back does not
			// return to it.
			MainActivity.this.startActivity(intent);
			MainActivity.this.finish();
		}

	}

	/**
	 * 初始化数据库
	 */
	private void initData() {
		List<PushBoxMapBean> pushboxmaplist = new ArrayList<PushBoxMapBean>();
		for (int i = 1; i <= 80; i++) {
			PushBoxMapBean bean = new PushBoxMapBean();

			// Only level 1 gets status 2 and levels 2 to 80 get 0. Every record has type 1 and a
			// mission id equal to its index.
			if (i == 1) {
				bean.setIssolved(2);
			} else {
				bean.setIssolved(0);
			}

			bean.setType(1);
			bean.setMissionid(i);
			pushboxmaplist.add(bean);
		}

		PushBoxMapBeanManage beanmanage = new PushBoxMapBeanManage(this);
		beanmanage.insertPushBoxMapBean(pushboxmaplist);
		initDone = true;
		Config.saveInited(this);
	}

}
