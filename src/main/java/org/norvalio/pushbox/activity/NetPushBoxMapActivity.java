/*
 * Plays one network map chosen by the "_id" extra of the launching intent. onCreate reads the id
 * and builds an UploadMap before handing over to the superclass. initTheBoxMap loads and parses
 * the map bytes for that id, and getStepFileName names the step file after the same id. When the
 * map is solved, a dialog appears after a short delay and offers to mark it resolved. The options
 * menu adds full-screen, restart, undo and shake items whose titles and icons follow the stored
 * config, and it refreshes them before each display.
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
import org.norvalio.pushbox.download.DownloadMap;
import org.norvalio.pushbox.map.Boxmap;
import org.norvalio.pushbox.map.BoxmapUtil;
import org.norvalio.pushbox.upload.UploadMap;

/**
 * 显示网络推箱子地图
 *
 */
public class NetPushBoxMapActivity extends AbstractPushBoxActivity{
	
	/**
	 * Menu item ids. onOptionsItemSelected switches on these same values, so they must stay
	 * distinct.
	 */
	private final int FULL_UNFULL_SCREEN_ID = 1;
	
    private final int RESTART_GAME = 2;
    
    private final int PRE_STEP = 3;
    
    private final int SHOCK_UNSHOCK_ID = 4;
	
	/**
	 * Stays -1 until onCreate reads the "_id" extra. Map loading, the step file path and resolved
	 * marking all use it.
	 */
	private int map_id = -1;
	
	/**
	 * Milliseconds the success dialog waits before it is shown.
	 */
	private static final int DELAY = 300;
	
	/**
	 * Built on the thread that creates the activity, so the posted Runnable runs there and may
	 * show a dialog.
	 */
	private Handler mHandler = new Handler();
	
	private UploadMap uploadBean = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Intent intent = getIntent();
		// The launching intent must carry extras. If the "_id" key is absent, getInt returns 0.
		map_id = intent.getExtras().getInt("_id");
		uploadBean = new UploadMap(this);
		// Both fields are set before super.onCreate, so any override the superclass calls during
		// creation already sees the id and the upload helper.
		super.onCreate(savedInstanceState);
	}

	/* (non-Javadoc)
	 * @see org.norvalio.pushbox.activity.AbstractPushBoxActivity#successOperation()
	 */
	@Override
	protected void successOperation() {
		
		// The dialog is posted DELAY ms later rather than shown at once.
		mHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				AlertDialog.Builder adb = new AlertDialog.Builder(NetPushBoxMapActivity.this);
				final AlertDialog dialog = adb.create();
				dialog.setTitle(R.string.push_map_success);
				dialog.setMessage(NetPushBoxMapActivity.this.getText(R.string.net_map_resolved));
				dialog.setButton(DialogInterface.BUTTON_POSITIVE,
						NetPushBoxMapActivity.this.getText(android.R.string.ok),
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only the positive button records the map as resolved. The negative
						// listener does nothing beyond dismissing.
						uploadBean.markNetMapResolved(map_id);
					}
				});
				dialog.setButton(DialogInterface.BUTTON_NEGATIVE, 
						NetPushBoxMapActivity.this.getText(android.R.string.cancel), 
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				dialog.show();
			}
		}, DELAY);
	}

	/**
	 * 路径为
	 * 		${NetBasePath}/${map_id}.step
	 * @see org.norvalio.pushbox.activity.AbstractPushBoxActivity#getStepFileName()
	 */
	@Override
	protected String getStepFileName() {
		// For example, map_id 42 gives the net base path followed by the separator and "42.step",
		// e.g. ".../42.step" on Android.
		return Config.getNetBasePath()+ File.separator+map_id+".step";
	}

	/* (non-Javadoc)
	 * @see org.norvalio.pushbox.activity.AbstractPushBoxActivity#initTheBoxMap()
	 */
	@Override
	protected Boxmap initTheBoxMap() {
		DownloadMap down = new DownloadMap(this);
		// The raw map bytes for map_id are parsed by BoxmapUtil, and the result is kept in m_map
		// as well as returned.
		byte[] buf = down.readMapFromNetOrLocal(map_id);
		m_map = BoxmapUtil.paraArrayToMap(buf);
		return m_map;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The superclass adds its items first, and its result is what this method returns.
		boolean res = super.onCreateOptionsMenu(menu);
		//判断是否为全屏模式
		if (m_pushConfig.getFullScreenOn() == 0) {
			menu.add(0, FULL_UNFULL_SCREEN_ID, 0, R.string.full_screen)
			.setIcon(R.drawable.full_screen_on);
		} else {
			menu.add(0, FULL_UNFULL_SCREEN_ID, 0, R.string.un_full_screen)
			.setIcon(R.drawable.full_screen_off);
		}
		
		// Order values 0 to 3 fix the menu position of the four items.
		menu.add(0, RESTART_GAME, 1, R.string.restart_game)
				.setIcon(R.drawable.reset);
		
		menu.add(0, PRE_STEP, 2, R.string.pre_step)
				.setIcon(R.drawable.go_back);
		
		// A value of 0 means shaking is off, so the item offers to turn it on.
		if( m_pushConfig.getShakeOn() == 0){
			menu.add(0, SHOCK_UNSHOCK_ID, 3, R.string.shock_open)
			.setIcon(R.drawable.shaken_on);
		}
		else{
			menu.add(0, SHOCK_UNSHOCK_ID, 3, R.string.shock_close)
			.setIcon(R.drawable.shaken_off);
		}
		
		return res;
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// This runs before every menu display, so toggles made since creation show up. findItem
		// relies on the items added in onCreateOptionsMenu.
		MenuItem fullItem = menu.findItem(FULL_UNFULL_SCREEN_ID);
		// 判断是否为全屏模式
		if (m_pushConfig.getFullScreenOn() == 0) {
			fullItem.setIcon(R.drawable.full_screen_on);
			fullItem.setTitle(R.string.full_screen);
		} else {
			fullItem.setIcon(R.drawable.full_screen_off);
			fullItem.setTitle(R.string.un_full_screen);
		}
		MenuItem shockItem = menu.findItem(SHOCK_UNSHOCK_ID);
		if( m_pushConfig.getShakeOn() == 0){
			shockItem.setIcon(R.drawable.shaken_on);
			shockItem.setTitle(R.string.shock_open);
		}
		else{
			shockItem.setIcon(R.drawable.shaken_off);
			shockItem.setTitle(R.string.shock_close);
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
		// The superclass is still called after the local action has run.
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
}
