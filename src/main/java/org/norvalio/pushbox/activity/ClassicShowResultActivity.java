/*
 * Replays the recorded solution of a classic mission. init takes the table key from the "_id"
 * extra and looks up its mission number, then initMap loads that mission's raw map resource and
 * initStep parses the "<mission>.step" file under the classic base path. A thread started from
 * init waits briefly and then signals youmiHandle, which shows the ad on the UI thread. The
 * restart item reopens ClassicPushBoxActivity for the same key and closes this screen.
 */
package org.norvalio.pushbox.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Random;

import org.norvalio.android.ads.YoumiManager;
import org.norvalio.pushbox.R;
import org.norvalio.pushbox.config.Config;
import org.norvalio.pushbox.db.PushBoxMapBeanManage;
import org.norvalio.pushbox.map.Boxmap;
import org.norvalio.pushbox.map.BoxmapUtil;
import org.norvalio.pushbox.map.Step;
import org.norvalio.pushbox.util.Resource;

public class ClassicShowResultActivity extends AbstractShowResultActivity {
	private PushBoxMapBeanManage manage;
	private int map_id = -1; //表格id
	private int mission_id = -1;
	private final int REPUSHMAP_ID = 1;
	private final int SHOW_AD = 13579;

	private YoumiManager youmi = new YoumiManager(this);
	
	/**
	 * Created on the UI thread, so the ad call in handleMessage runs there even though the message
	 * comes from youmiDelayThread.
	 */
	private Handler youmiHandle = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == SHOW_AD) {
				Random rand = new Random(System.currentTimeMillis());
				if ((rand.nextInt(99) % 100) < 100) {
					youmi.showYoumi(YoumiManager.Position.middle, Color.WHITE, Color.BLACK, 170);
				}
			}
			super.handleMessage(msg);
		}
		
	};

	/**
	 * Sleeps 200 ms before sending SHOW_AD. Since a Thread object can start only once, it relies
	 * on init running only once per instance.
	 */
	private Thread youmiDelayThread = new Thread() {
		public void run() {
			try {
				Thread.sleep(200);
				Message msg = new Message();
				msg.what = SHOW_AD;
				youmiHandle.sendMessage(msg);
			} catch (InterruptedException e) {
				Log.d(getClass().getName(), "", e);
			}
		}
	};
		
	@Override
	protected Boxmap initMap() {
		byte[] buf = null;
		try {
			buf = readFile(map_id);
		} catch (IOException e) {

		}
		m_map = BoxmapUtil.paraArrayToMap(buf);
		return m_map;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = super.onCreateOptionsMenu(menu);
		menu.add(0, REPUSHMAP_ID, 1, R.string.restart_game).setIcon(
				R.drawable.reset);
		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case REPUSHMAP_ID:
			restart();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Passes the same table key back, so ClassicPushBoxActivity reloads the same mission from its
	 * start.
	 */
	private void restart() {
		Intent in = new Intent();
		Bundle bundle = new Bundle();
		bundle.putInt("_id", map_id);
		in.putExtras(bundle);
		in.setClass(this, ClassicPushBoxActivity.class);
		startActivity(in);
		finish();
	}

	private byte[] readFile(int map_id) throws IOException {
		int missionId = manage.getMissionId(map_id);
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
	protected List<Step> initStep() {
		String filepath = Config.getClassicBasePath() + File.separator
				+ mission_id + ".step";
		List<Step> list = null;
		try {
			byte[] buf = readFileByPath(filepath);
			list = BoxmapUtil.paraArrayToStep(buf);
		} catch (IOException e) {
			Log.e(getClass().getName(), "", e);
			list = null;
		}
		return list;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// init sets map_id and mission_id before the superclass setup, because initMap and
		// initStep read those fields.
		init();
		super.onCreate(savedInstanceState);
	}
	
	private void init() {
		Intent intent = getIntent();
		manage = new PushBoxMapBeanManage(this);
		
		map_id = intent.getExtras().getInt("_id");
		mission_id = manage.getMissionId(map_id);

		youmiDelayThread.start();
	}
}
