/*
 * Replays a stored solution for a question map from local files. initMap and initStep read
 * <map_id>.map and <map_id>.step under Config.getNetBasePath() and parse them with BoxmapUtil.
 * onCreate reads map_id before super.onCreate and then starts a thread that shows an ad 200 ms
 * later through youmiHandle.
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

public class QuesstionBoxShowResultActivity extends AbstractShowResultActivity {

	private int map_id = -1;

	private final int SHOW_AD = 13579;

	private YoumiManager youmi = new YoumiManager(this);
	
	private Handler youmiHandle = new Handler(){
	
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == SHOW_AD) {
				// nextInt(99) yields 0 to 98, so this test always passes and the ad shows on every
				// SHOW_AD message.
				if (new Random(System.currentTimeMillis()).nextInt(99) < 100) {
					youmi.showYoumi(YoumiManager.Position.middle, Color.WHITE,Color.BLACK,170);
				}
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Started once from onCreate. It only waits and sends a message, leaving the ad display to the
	 * handler.
	 */
	private Thread youmiDelayThread = new Thread(){
		
		@Override
		public void run() {
			try {
				sleep(200);
				Message msg=new Message();
				msg.what=SHOW_AD;
				youmiHandle.sendMessage(msg);
			} catch (InterruptedException e) {
				Log.d(this.getClass().getName(), "",e);	
			}
		}
		
	};
	
	/**
	 * Reads and parses <map_id>.map. An IOException is logged and gives a null map.
	 */
	@Override
	protected Boxmap initMap() {
		String folder = Config.getNetBasePath() + File.separator
				+ String.valueOf(map_id) + ".map";
		byte[] buf;
		Boxmap retMap = null;
		try {
			buf = FileUtil.readFileByPath(folder);
			retMap = BoxmapUtil.paraArrayToMap(buf);
		} catch (IOException e) {
			Log.e(this.getClass().getName(), "", e);
			retMap = null;
		}
		return retMap;
	}

	@Override
	protected List<Step> initStep() {
		// The same <map_id>.step path that QuesstionPushBoxActivity writes. An IOException is
		// logged and gives a null list.
		String folder = Config.getNetBasePath() + File.separator
				+ String.valueOf(map_id) + ".step";
		byte[] buf;
		List<Step> list = null;
		try {
			buf = FileUtil.readFileByPath(folder);
			list = BoxmapUtil.paraArrayToStep(buf);
		} catch (IOException e) {
			Log.e(getClass().getName(), "", e);
			list = null;
		}
		return list;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// map_id must be set before the superclass's onCreate runs, in case its setup uses initMap
		// or initStep.
		init();
		super.onCreate(savedInstanceState);
		youmiDelayThread.start();
	}

	private void init() {
		Intent intent = this.getIntent();
		map_id = intent.getExtras().getInt("_id");
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
}
