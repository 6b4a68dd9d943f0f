/*
 * Plays one classic mission and records its progress in the mission table. The "_id" extra is a
 * table key; readFile turns it into a mission number, loads that mission's raw map resource and
 * hands the bytes to BoxmapUtil for parsing. The options menu toggles full screen and shake,
 * restarts and undoes steps, and reads its titles from m_pushConfig each time it is shown. When
 * the board is solved, a worker thread reads and updates mission status through pushBoxManage and
 * posts each result dialog back through mHandler. The step file path is built from the same
 * mission number.
 */
package org.norvalio.pushbox.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.norvalio.pushbox.R;
import org.norvalio.pushbox.config.Config;
import org.norvalio.pushbox.db.PushBoxMapBeanManage;
import org.norvalio.pushbox.map.Boxmap;
import org.norvalio.pushbox.map.BoxmapUtil;
import org.norvalio.pushbox.util.Resource;

public class ClassicPushBoxActivity extends AbstractPushBoxActivity {
	private final int FULL_UNFULL_SCREEN_ID = 1;
	private final int RESTART_GAME = 2;
	private final int PRE_STEP = 3;
	private final int SHOCK_UNSHOCK_ID = 4;
	
	private PushBoxMapBeanManage pushBoxManage;
	/**
	 * Stays -1 until initTheBoxMap reads the "_id" extra; getStepFileName and the success thread
	 * both depend on it being set by then.
	 */
	private int map_id = -1; //表格的主键，区别于关卡
	/**
	 * Created with the activity on the UI thread, so runnables posted from the success thread run
	 * there, where dialogs can be shown.
	 */
	private Handler mHandler = new Handler();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Assigned before the superclass setup runs, because readFile and getStepFileName use it
		// and must not meet a null manager.
		pushBoxManage = new PushBoxMapBeanManage(this);
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Maps the table key to a mission number, opens that mission's raw resource, and copies it one
	 * byte at a time until read returns -1.
	 */
	private byte[] readFile(int map_id) throws IOException {
		int missionId = pushBoxManage.getMissionId(map_id);
		InputStream bin = this.getResources().openRawResource(Resource.getMapResourceByMission(missionId));
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		int value;
		while (true) {
			value = bin.read();
			if (value == -1)
				break;
			bo.write(value);
		}
		byte[] buf = bo.toByteArray();
		bin.close();
		bo.close();
		return buf;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = super.onCreateOptionsMenu(menu);
		// A value of 0 means full screen is off, so the item offers to turn it on. Shake follows
		// the same 0/other rule below.
		if (m_pushConfig.getFullScreenOn() == 0) {
			menu.add(0, FULL_UNFULL_SCREEN_ID, 0, R.string.full_screen)
			.setIcon(R.drawable.full_screen_on);
		} else {
			menu.add(0, FULL_UNFULL_SCREEN_ID, 0, R.string.un_full_screen)
			.setIcon(R.drawable.full_screen_off);
		}
		menu.add(0, RESTART_GAME, 1, R.string.restart_game).setIcon(R.drawable.reset);
		menu.add(0, PRE_STEP, 2, R.string.pre_step).setIcon(R.drawable.go_back);
		if (m_pushConfig.getShakeOn() == 0) {
			menu.add(0, SHOCK_UNSHOCK_ID, 3, R.string.shock_open)
				.setIcon(R.drawable.shaken_on);
		} else {
			menu.add(0, SHOCK_UNSHOCK_ID, 3, R.string.shock_close)
				.setIcon(R.drawable.shaken_off);
		}
		return  result;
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
		// Still passes the item to the superclass, so its own handling also runs after the local
		// action.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// onCreateOptionsMenu builds the items only once, so titles and icons are refreshed here
		// from the current config each time the menu opens, keeping them in step after a toggle.
		MenuItem fullScreenMenuItem = menu.findItem(FULL_UNFULL_SCREEN_ID);
		if (m_pushConfig.getFullScreenOn() == 0) {
			fullScreenMenuItem.setIcon(R.drawable.full_screen_on);
			fullScreenMenuItem.setTitle(R.string.full_screen);
		} else {
			fullScreenMenuItem.setIcon(R.drawable.full_screen_off);
			fullScreenMenuItem.setTitle(R.string.un_full_screen);
		}
		
		MenuItem shakeMenuItem = menu.findItem(SHOCK_UNSHOCK_ID);
		if (m_pushConfig.getShakeOn() == 0) {
			shakeMenuItem.setIcon(R.drawable.shaken_on);
			shakeMenuItem.setTitle(R.string.shock_open);
		} else {
			shakeMenuItem.setIcon(R.drawable.shaken_off);
			shakeMenuItem.setTitle(R.string.shock_close);
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	protected Boxmap initTheBoxMap() {
		Intent intent = getIntent();
		// This key selects both the map resource (through readFile) and, later, the mission whose
		// status the success thread updates.
		map_id = intent.getExtras().getInt("_id");
		byte[] buf = null;
		try {
			buf = readFile(map_id);
		}
		catch (IOException e) {
		}
		m_map = BoxmapUtil.paraArrayToMap(buf);
		return m_map;
	}
	
	@Override
	protected void successOperation() {
		// The database reads and writes run on this thread rather than the UI thread, and every
		// dialog is posted back through mHandler.
		Thread thread = new Thread() {
			@Override
			public void run() {
				int missionId = pushBoxManage.getMissionId(map_id);
				int success = pushBoxManage.getMissionStatus(map_id);
				//状态为1时，提示经典关卡可以进行重新挑战
				if (success == 1) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							AlertDialog.Builder builder = new AlertDialog.Builder(ClassicPushBoxActivity.this);
							AlertDialog dialog = builder.create();
							dialog.setTitle(R.string.push_map_success);
							dialog.setMessage(getText(R.string.classic_map_re_resolved));
							dialog.setButton(AlertDialog.BUTTON_POSITIVE, getText(android.R.string.ok),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
										}
							});
							dialog.show();
						}
					});
					return;
				}
				
				//如果不是，直接返回成功
				pushBoxManage.updatePushBoxMapBeanSuccess(map_id);
				// When missionId equals 80, no next mission is looked up or unlocked, and only an
				// all-resolved message is shown.
				if (missionId == 80) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							AlertDialog.Builder builder = new AlertDialog.Builder(ClassicPushBoxActivity.this);
							AlertDialog dialog = builder.create();
							dialog.setTitle(R.string.push_map_success);
							dialog.setMessage(getText(R.string.classic_map_allresolved));
							dialog.setButton(AlertDialog.BUTTON_POSITIVE, getText(android.R.string.ok),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
										}
							});
							dialog.show();
						}
					});
				} else {
					// For example, finishing mission 12 looks up the table key of mission 13 and
					// marks it ready to push. The value is final because the OK listener captures
					// it.
					final int nxtId = pushBoxManage.getIdByMission(missionId + 1);
					pushBoxManage.updatePushBoxMapBeanToPush(nxtId);
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							AlertDialog.Builder builder = new AlertDialog.Builder(ClassicPushBoxActivity.this);
							AlertDialog dialog = builder.create();
							dialog.setTitle(R.string.push_map_success);
							dialog.setMessage(getText(R.string.classic_map_resolved));
							dialog.setButton(AlertDialog.BUTTON_POSITIVE, getText(android.R.string.ok),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											//开始下一关
											Intent in = new Intent();
											Bundle bundle = new Bundle();
											bundle.putInt("_id", nxtId);
											in.putExtras(bundle);
											in.setClass(ClassicPushBoxActivity.this, ClassicPushBoxActivity.class);
											// Starts a fresh instance for the next key and
											// finishes this one, so going back does not return to
											// the solved board. Cancel leaves the player on it.
											startActivity(in);
											finish();
										}
							});
							dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getText(android.R.string.cancel),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
										}
							});
							dialog.show();
						}
					});
				}
			}
		};
		thread.start();
	}
	
	@Override
	protected String getStepFileName() {
		int missionId = pushBoxManage.getMissionId(map_id);
		// For mission 7 this gives the classic base path followed by "7.step", the same name
		// ClassicShowResultActivity.initStep reads back.
		return Config.getClassicBasePath() + File.separator + missionId + ".step";
	}
}
