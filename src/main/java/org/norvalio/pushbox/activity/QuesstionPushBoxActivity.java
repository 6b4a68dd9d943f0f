/*
 * Game screen for a question map downloaded by id. onCreate reads map_id from the "_id" extra and
 * creates its helpers before the superclass starts. initTheBoxMap loads the map from the network
 * or local storage, and solutions go to <map_id>.step under the net base path, the file
 * QuesstionBoxShowResultActivity replays. On success a dialog appears after 300 ms, and confirming
 * it uploads that step file together with map_id. The options menu switches full screen and shake,
 * restarts the game and undoes a step.
 */
package org.norvalio.pushbox.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;

import java.io.File;

import org.norvalio.pushbox.R;
import org.norvalio.pushbox.config.Config;
import org.norvalio.pushbox.db.PushBoxMapBeanManage;
import org.norvalio.pushbox.download.DownloadMap;
import org.norvalio.pushbox.map.Boxmap;
import org.norvalio.pushbox.map.BoxmapUtil;
import org.norvalio.pushbox.upload.UploadMap;

public class QuesstionPushBoxActivity extends AbstractPushBoxActivity {

	/**
	 * Menu.FIRST plus 0 to 3 gives four distinct ids, used as switch labels in
	 * onOptionsItemSelected.
	 */
	private final int FULL_UNFULL_SCREEN_ID = Menu.FIRST;

	private final int RESTART_GAME = Menu.FIRST + 1;

	private final int PRE_STEP = RESTART_GAME + 1;

	private final int SHOCK_UNSHOCK_ID = PRE_STEP + 1;

	private static final int DELAY = 300;

	private int map_id = -1;

	PushBoxMapBeanManage manage = null;

	private Handler mHandler = new Handler();

	private UploadMap uploadBean = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// These fields are set before super.onCreate, so map_id and uploadBean are ready if the
		// superclass's setup calls getStepFileName or initTheBoxMap.
		manage = new PushBoxMapBeanManage(this);
		Intent intent = this.getIntent();
		map_id = intent.getExtras().getInt("_id");
		uploadBean = new UploadMap(this);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void successOperation() {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						QuesstionPushBoxActivity.this);
				AlertDialog dialog = builder.create();
				dialog.setTitle(R.string.push_map_success);
				dialog.setMessage(QuesstionPushBoxActivity.this
						.getText(R.string.quesstion_map_resolved));
				dialog.setButton(DialogInterface.BUTTON_POSITIVE,
						QuesstionPushBoxActivity.this
								.getText(android.R.string.ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Sends the step file written during play together with the map
								// id. Cancel uploads nothing.
								uploadBean.uploadQuesstionMapResolved(
										getStepFileName(), map_id);
							}
						});
				dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
						QuesstionPushBoxActivity.this
								.getText(android.R.string.cancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						});
				dialog.show();
			}
		}, DELAY);
	}

	@Override
	protected String getStepFileName() {
		return Config.getNetBasePath() + File.separator
				+ String.valueOf(map_id) + ".step";
	}

	@Override
	protected Boxmap initTheBoxMap() {
		DownloadMap down = new DownloadMap(this);
		byte[] buf = down.readMapFromNetOrLocal(map_id);
		// Stores the parsed map in the inherited m_map as well as returning it.
		m_map = BoxmapUtil.paraArrayToMap(buf);
		return m_map;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = super.onCreateOptionsMenu(menu);
		// A flag of 0 shows the full_screen title and icon, and any other value shows
		// un_full_screen. The shake item below follows the same rule.
		if (m_pushConfig.getFullScreenOn() == 0) {
			menu.add(Menu.NONE, FULL_UNFULL_SCREEN_ID, 0,
					R.string.full_screen).setIcon(R.drawable.full_screen_on);
		} else {
			menu.add(Menu.NONE, FULL_UNFULL_SCREEN_ID, 0,
					R.string.un_full_screen).setIcon(R.drawable.full_screen_off);
		}
		menu.add(Menu.NONE, RESTART_GAME, 1, R.string.restart_game).setIcon(
				R.drawable.reset);
		menu.add(Menu.NONE, PRE_STEP, 2, R.string.pre_step).setIcon(
				R.drawable.go_back);
		if (m_pushConfig.getShakeOn() == 0) {
			menu.add(Menu.NONE, SHOCK_UNSHOCK_ID, 3, R.string.shock_open)
					.setIcon(R.drawable.shaken_on);
		} else {
			menu.add(Menu.NONE, SHOCK_UNSHOCK_ID, 3, R.string.shock_close)
					.setIcon(R.drawable.shaken_off);
		}
		return result;
	}

	/**
	 * The titles and icons are set again each time the menu opens, because fullScreen and onShock
	 * change m_pushConfig after onCreateOptionsMenu has run.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem fullItem = menu.findItem(FULL_UNFULL_SCREEN_ID);
		if (m_pushConfig.getFullScreenOn() == 0) {
			fullItem.setIcon(R.drawable.full_screen_on);
			fullItem.setTitle(R.string.full_screen);
		} else {
			fullItem.setIcon(R.drawable.full_screen_off);
			fullItem.setTitle(R.string.un_full_screen);
		}
		MenuItem shakeItem = menu.findItem(SHOCK_UNSHOCK_ID);
		if (m_pushConfig.getShakeOn() == 0) {
			shakeItem.setIcon(R.drawable.shaken_on);
			shakeItem.setTitle(R.string.shock_open);
		} else {
			shakeItem.setIcon(R.drawable.shaken_off);
			shakeItem.setTitle(R.string.shock_close);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case FULL_UNFULL_SCREEN_ID:
			fullScreen();
			break;
		case RESTART_GAME:
			restart();
			break;
		case PRE_STEP:
			revert();
			break;
		case SHOCK_UNSHOCK_ID:
			onShock();
			break;
		}
		// The superclass result is returned for every item, handled or not.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
}
