/*
 * Shows the solution for a downloaded map by reading "<id>.map" and "<id>.step" from the net base
 * path, with the id taken from the "_id" intent extra. The base class's initMap and initStep hooks
 * return the parsed map and steps, or null if reading fails. After creation, a thread waits 200 ms
 * and then sends SHOW_AD to a handler, which shows the YoumiManager ad on the UI thread.
 */
package org.norvalio.pushbox.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Random;

import org.norvalio.android.ads.YoumiManager;
import org.norvalio.pushbox.config.Config;
import org.norvalio.pushbox.map.Boxmap;
import org.norvalio.pushbox.map.BoxmapUtil;
import org.norvalio.pushbox.map.Step;
import org.norvalio.pushbox.util.FileUtil;

/**
 * 显示网络地图的解答结果，地图和步骤数据从本机读取。
 */
public class NetBoxShowResultActivity extends AbstractShowResultActivity {
	private int map_id = -1;
	
	private final int SHOW_AD = 13579;
	private YoumiManager youmi = new YoumiManager(this);

	/**
	 * Runs on the thread that created the activity, so the ad is shown from the UI thread even
	 * though the delay thread sends the message.
	 */
	private Handler youmiHandle = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == SHOW_AD) {
				int showad = new Random(System.currentTimeMillis()).nextInt(99) + 1;
				if (showad < 100) {
					youmi.showYoumi(YoumiManager.Position.middle, Color.WHITE, Color.BLACK,
							170);
				}
			}
			super.handleMessage(msg);
		}
	};
	/**
	 * Sleeps 200 ms and then sends SHOW_AD; if interrupted, it only logs and no ad is shown.
	 */
	private Thread youmiDelayThread = new Thread() {
		public void run() {
			try {
				Thread.sleep(200);
				Message msg = new Message();
				msg.what = SHOW_AD;
				youmiHandle.sendMessage(msg);
			} catch (InterruptedException e) {
				Log.d(this.getClass().getName(), "", e);
			}
		}
	};

	@Override
	protected Boxmap initMap() {
		String folder = Config.getNetBasePath() + File.separator
				+ map_id + ".map";

		byte[] buf;
		Boxmap boxmap = null;
		try {
			buf = FileUtil.readFileByPath(folder);
			boxmap = BoxmapUtil.paraArrayToMap(buf);
		} catch (IOException e) {

		}
		return boxmap;// 读取失败时为null
	}

	@Override
	protected List<Step> initStep() {
		String folder = Config.getNetBasePath() + File.separator
				+ map_id + ".step";
		byte[] buf;
		List<Step> list = null;
		try {
			buf = FileUtil.readFileByPath(folder);
			list = BoxmapUtil.paraArrayToStep(buf);
		} catch (IOException e) {
			Log.e(getClass().getName(), "", e);
		}
		return list;// 读取失败时为null
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// init runs before super.onCreate, so map_id is already set whenever the base class's
		// onCreate reaches initMap or initStep.
		init();
		super.onCreate(savedInstanceState);
		youmiDelayThread.start();
	}

	/**
	 * Expects the intent to carry extras with "_id".
	 */
	private void init() {
		Intent intent = this.getIntent();
		Bundle childbundle = intent.getExtras();
		map_id = childbundle.getInt("_id");
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
}
