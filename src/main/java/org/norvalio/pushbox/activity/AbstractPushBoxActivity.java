/*
 * Base screen for playing one push-box level; subclasses supply the map, the file name for a
 * solved level's moves and the action to take on success. Moves arrive from the on-screen buttons,
 * the D-pad and swipes that start on the person. Each move goes through checkState, which saves
 * the move stack and calls successOperation once the view reports success. The shared
 * m_pushConfig, loaded in onCreate, controls haptic feedback and whether the button panel is
 * shown, and fullScreen and onShock toggle it and save it. About 200 ms after creation an ad may
 * be shown.
 */
package org.norvalio.pushbox.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import org.norvalio.android.ads.YoumiManager;
import org.norvalio.pushbox.R;
import org.norvalio.pushbox.config.Config;
import org.norvalio.pushbox.map.Boxmap;
import org.norvalio.pushbox.map.BoxmapUtil;
import org.norvalio.pushbox.map.Step;
import org.norvalio.pushbox.util.Statck;
import org.norvalio.pushbox.view.PushBoxView;

public abstract class AbstractPushBoxActivity extends Activity {

	protected PushBoxView m_boxView;
	protected LinearLayout m_pushBoxView;
	protected Config.PushBoxConfig m_pushConfig;

	protected Boxmap m_map;
	protected Button m_left;
	protected Button m_up;
	protected Button m_right;
	protected Button m_down;
	protected Button m_revert;
	protected Button m_restart;

	protected final int PANNELHEIGHT = 145;
	protected Handler mHandler = new Handler();

	/**
	 * Vibrates only when the shake setting is 1. FLAG_IGNORE_GLOBAL_SETTING makes it fire even
	 * when system haptic feedback is off.
	 */
	private void shake(View v) {
		if (m_pushConfig.getShakeOn() == 1) {
			v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS,
					HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
		}
	}

	private void readConfig() {
		m_pushConfig = Config.readPushBoxConfig(this);
	}

	/**
	 * 重新开始。
	 */
	protected void restart() {
		// Only OK calls restartPush; Cancel just closes the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		AlertDialog dialog = builder.create();
		dialog.setTitle(getText(R.string.confirm_restart_title));
		dialog.setMessage(getText(R.string.confirm_restart));
		dialog.setButton(AlertDialog.BUTTON_POSITIVE,
				getText(android.R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						m_boxView.restartPush();
					}
				});
		dialog.setButton(AlertDialog.BUTTON_NEGATIVE,
				getText(android.R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

					}
				});

		dialog.show();
	}

	/**
	 * 撤销操作。
	 */
	protected void revert() {
		// Unlike the move methods, this does not call checkState.
		m_boxView.revertStep();
	}

	protected void moveup() {
		m_boxView.up();
		checkState();
	}

	protected void movedown() {
		m_boxView.down();

		checkState();
	}

	protected void moveleft() {
		m_boxView.left();

		checkState();
	}

	protected void moveright() {
		m_boxView.right();
		checkState();
	}

	/**
	 * Runs after every move. On success the move stack is written to getStepFileName(). A write
	 * IOException is logged, and setHasCompleted and successOperation still run.
	 */
	protected void checkState() {
		// The step file is written before setHasCompleted and successOperation, so it already
		// holds the winning moves when successOperation runs, unless the write failed.
		if (m_boxView.checkIsSuccess()) {

			Statck<Step> stack = m_boxView.getStackMap();
			byte[] buf = BoxmapUtil.paraStatckStepToArray(stack);

			try {
				writeFile(buf);
			} catch (IOException e) {
				Log.e(getClass().getName(), "", e);
			}
			m_boxView.setHasCompleted(true);
			successOperation();
		}
	}

	private void writeFile(byte[] buf) throws IOException {
		File file = new File(getStepFileName());
		// FileOutputStream truncates an existing file, so each success replaces the moves saved
		// before. close runs even if write throws.
		FileOutputStream os = new FileOutputStream(file);
		try {
			os.write(buf);
		} finally {
			os.close();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.push_box_activity);
		m_pushBoxView = (LinearLayout) this.findViewById(R.id.push_box_view);
		m_boxView = (PushBoxView) findViewById(R.id.boxview);

		m_up = (Button) findViewById(R.id.button_up);
		m_up.setOnTouchListener(new ButtonOnTouchListener());
		m_left = (Button) findViewById(R.id.button_left);
		m_left.setOnTouchListener(new ButtonOnTouchListener());

		m_down = (Button) findViewById(R.id.button_down);
		m_down.setOnTouchListener(new ButtonOnTouchListener());

		m_right = (Button) findViewById(R.id.button_right);
		m_right.setOnTouchListener(new ButtonOnTouchListener());

		m_revert = (Button) findViewById(R.id.button_revert);
		m_revert.setOnTouchListener(new ButtonOnTouchListener());

		m_restart = (Button) findViewById(R.id.button_restart);
		m_restart.setOnTouchListener(new ButtonOnTouchListener());

		// readConfig must precede resetLayOut, which depends on m_pushConfig. initTheBoxMap runs
		// inside this base onCreate, so a subclass implementation runs before anything the
		// subclass does after its super.onCreate call.
		readConfig();
		initBoxMap();
		// setMap needs m_map, so initBoxMap must come first.
		initBoxView();
		// A setting of 0 shows the control panel; any other value hides it.
		if (m_pushConfig.getFullScreenOn() == 0) {
			resetLayOut(false);
		} else {
			resetLayOut(true);
		}
		m_boxView.setLongClickable(true);
		m_boxView.setOnTouchListener(new View.OnTouchListener() {

			GestureDetector mGestureDetector = new GestureDetector(
					AbstractPushBoxActivity.this, gestureListener);

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				return mGestureDetector.onTouchEvent(event);
			}
		});

		youmiDelayThread.start();
	}

	private void resetLayOut(boolean fullscreeen) {
		TableLayout pannel = (TableLayout) this.findViewById(R.id.pannel_id);

		// Full screen here only shows or hides the button panel; no window flags change.
		if (!fullscreeen) {

			pannel.setVisibility(View.VISIBLE);

		} else {

			pannel.setVisibility(View.GONE);

		}

	}

	private int readScreenWidth() {
		WindowManager manage = this.getWindowManager();
		Display display = manage.getDefaultDisplay();
		return display.getWidth();
	}

	private int readScreenHeight() {
		WindowManager manage = this.getWindowManager();
		Display display = manage.getDefaultDisplay();
		return display.getHeight();
	}

	private void initBoxMap() {
		m_map = initTheBoxMap();
	}

	private void initBoxView() {
		m_boxView.setMap(m_map);
	}

	/**
	 * 全屏操作
	 */
	protected void fullScreen() {
		// Flips the setting between 0 and 1 and saves it at once. For example, 0 hides the panel
		// and stores 1.
		if (m_pushConfig.getFullScreenOn() == 0) {
			resetLayOut(true);
			m_pushConfig.setFullScreenOn(1);
		} else {
			resetLayOut(false);
			m_pushConfig.setFullScreenOn(0);
		}
		Config.savePushBoxConfig(this, m_pushConfig);

	}

	/**
	 * 震动反馈
	 */
	protected void onShock() {
		// Turns 0 into 1 and any other value into 0, then saves it. shake reads the new value on
		// the next move.
		if (m_pushConfig.getShakeOn() == 0) {
			m_pushConfig.setShakeOn(1);
		} else {
			m_pushConfig.setShakeOn(0);
		}
		Config.savePushBoxConfig(this, m_pushConfig);
	}

	private static final long KEYDOWNTIME = 200;

	private boolean keydownflag = false;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While the flag is set, key events skip game handling and go only to the superclass.
		// Example: D-pad up pressed twice 100 ms apart moves once.
		if (keydownflag) {
			return super.onKeyDown(keyCode, event);
		}
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_UP:
			moveup();
			break;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			movedown();
			break;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			moveleft();
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			moveright();
			break;
		case KeyEvent.KEYCODE_DPAD_CENTER:
			fullScreen();
			break;
		}
		// The flag is set after any key, including keys with no game action, so any key press
		// blocks game keys for KEYDOWNTIME ms.
		keydownflag = true;

		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				keydownflag = false;
			}
		}, KEYDOWNTIME);

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 从人物位置开始的滑动手势的监听
	 */
	private static final long REDOTIME = 200;

	protected GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
		// This field belongs to the listener object and is shared by every onScroll call. A
		// runnable posted REDOTIME ms after each move clears it.
		boolean moveLocked = false;

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {

			// e1 is the gesture's down event, so the start point stays fixed across onScroll
			// calls. Only swipes that start on the person count. moveLocked allows one move per
			// REDOTIME, so a long drag repeats the move every 200 ms.
			float x = e1.getX();
			float y = e1.getY();
			boolean handled = false;

			if (!m_boxView.isScrollStartPointOnPerson(x, y)) {
				handled = false;
			} else {
				if (!moveLocked) {

					shake(m_boxView);
					float x2 = e2.getX();
					float y2 = e2.getY();
					moveLocked = true;
					handled = true;

					float dx = x2 - x;
					float dy = y2 - y;

					// The dominant axis wins, and ties go to the vertical move. A zero on either
					// axis matches no branch: dx 0, dy 40 makes no move but still shakes and
					// sets moveLocked.
					if (dx > 0 && dy > 0) {
						// Example: dx 50, dy 20 gives 50 > 20, so the move is right. With dx 20,
						// dy 20 the tie moves down.
						if (Math.abs(dx) > Math.abs(dy)) {
							moveright();
						} else {
							movedown();
						}
					} else if (dx > 0 && dy < 0) {
						if (Math.abs(dx) > Math.abs(dy)) {
							moveright();
						} else {
							moveup();
						}
					} else if (dx < 0 && dy > 0) {
						if (Math.abs(dx) > Math.abs(dy)) {
							moveleft();
						} else {
							movedown();
						}
					} else if (dx < 0 && dy < 0) {
						if (Math.abs(dx) > Math.abs(dy)) {
							moveleft();
						} else {
							moveup();
						}
					}

					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							moveLocked = false;
						}
					}, REDOTIME);
				}
			}

			return handled;
		}
	};

	/**
	 * 创建游戏的关卡。
	 */
	protected abstract Boxmap initTheBoxMap();

	protected abstract String getStepFileName();

	/**
	 * 成功后的处理
	 */
	protected abstract void successOperation();

	/**
	 * Returns null, not an empty array, when the file does not exist, so callers must check for
	 * null. The file is read into memory one byte at a time, and the stream is closed in finally.
	 */
	protected byte[] readFileByPath(String path) throws IOException {
		File file = new File(path);
		if (file.exists()) {
			InputStream in = new FileInputStream(file);
			try {
				ByteArrayOutputStream byteout = new ByteArrayOutputStream();
				int value = 0;
				while ((value = in.read()) != -1) {
					byteout.write(value);
				}
				return byteout.toByteArray();
			} finally {
				in.close();
			}
		}
		return null;
	}

	/*********************** 广告相关 ****************************************/
	private YoumiManager youmi = new YoumiManager(this);;

	private final int SHOW_AD = 13579;

	/**
	 * A Handler built without a looper binds to the thread that constructs the activity. showYoumi
	 * therefore runs there, not on youmiDelayThread.
	 */
	private Handler youmiHandle = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == SHOW_AD) {

				Random r = new Random(System.currentTimeMillis());
				// nextInt(99) yields 0 to 98, so 30 of its 99 values show the ad. A new
				// time-seeded Random is built for each message.
				if (r.nextInt(99) < 30) // 30%的机会
				{
					youmi.showYoumi(YoumiManager.Position.middle, Color.WHITE, Color.BLACK,
							170);
				}
			}
			super.handleMessage(msg);
		}

	};

	/*********************** 广告相关 ****************************************/

	private Thread youmiDelayThread = new Thread() {
		@Override
		public void run() {
			try {

				// After the pause the work is handed to youmiHandle, because Android views must be
				// created on the UI thread and not on this worker thread.
				Thread.sleep(200);

				Message msg = new Message();
				msg.what = SHOW_AD;
				youmiHandle.sendMessage(msg);

			} catch (InterruptedException e) {
				Log.d(getClass().getName(), "", e);
			}

		}
	};
	/*********************** ButtonOnTouchListener ************************/
	protected class ButtonOnTouchListener implements View.OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Only ACTION_DOWN acts, so holding a button gives a single move. Returning true for
			// every event consumes the touch, so the buttons' own click handling never receives
			// it.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				shake(v);
				if (v == m_up) {
					moveup();
				} else if (v == m_left) {
					moveleft();
				} else if (v == m_down) {
					movedown();
				} else if(v==m_right)
				{
					moveright();
				}else if(v==m_restart)
				{
					restart();
				}else if(v==m_revert)
				{
					revert();
				}

			}
			return true;
		}

	}

}
