/*
 * Shows the details of one network push-box map and lets the user rate it, open its solver and
 * comment lists, open the uploader's profile or play it. onCreate binds the views and starts the
 * ad delay thread. Each onStart clears the notification that launched the screen, rereads the map
 * id and reloads the details on a worker thread. The parsed NetPushBoxMapBean is kept in
 * netMapBean, which fills the text views and drives the thumbnail, the flower/egg counters and the
 * answer target. Buttons that need the bean do nothing until it has loaded, and on load failure a
 * dialog offers a retry or closes the screen.
 */
package org.norvalio.pushbox.activity2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Random;

import org.norvalio.android.ads.YoumiManager;
import org.norvalio.pushbox.R;
import org.norvalio.pushbox.activity.QuesstionAnswerListActivity;
import org.norvalio.pushbox.activity.QuesstionBoxShowResultActivity;
import org.norvalio.pushbox.activity.QuesstionPushBoxActivity;
import org.norvalio.pushbox.config.Config;
import org.norvalio.pushbox.download.DownloadMap;
import org.norvalio.pushbox.download.ParaDownloadRetValue;
import org.norvalio.pushbox.map.AsyncGenerateNetMapThumbImage;
import org.norvalio.pushbox.map.Boxmap;
import org.norvalio.pushbox.map.BoxmapUtil;
import org.norvalio.pushbox.model.NetPushBoxMapBean;
import org.norvalio.pushbox.upload.SendFlowerOrEggUpload;

/**
 * 显示地图的详细信息.
 */

public class ShowAnswerMapDetailActivity extends Activity {

	private ProgressDialog progress;
	private Handler mHandler = new Handler();
	private DownloadMap download = null;
	private int map_id = -1;
	private AsyncGenerateNetMapThumbImage.NetImageCallBack callback;
	private NetPushBoxMapBean netMapBean;
	private ImageView imageView;
	private TextView upporTextView;
	private TextView updateTextView;
	private TextView eggFlowerTextView;
	private TextView resolvedCountTextView;
	private TextView replyCountTextView;
	private TextView isMyResolvedTextView;
	private TextView psTextView;
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private Button flowerButton;
	private Button eggButton;
	private Button resolvedDetailButton;
	private Button replyDetailButton;
	private Button startButton;
	private Button userDetailButton;
	private SendFlowerOrEggUpload uploadBean;
	/**
	 * Message code posted by youmiDelayThread and checked by youmiHandle.
	 */
	private final int SHOW_AD = 13579;

	
	private void doViewUserDetail(int id, String nickName) {
		Intent in = new Intent();
		Bundle extras = new Bundle();
		extras.putInt("_id", id);
		extras.putString("nick_name", nickName);
		in.putExtras(extras);
		in.setClass(this, ShowUserDetailActivity.class);
		startActivity(in);
	}

	private void doAnswer(int id) {
		Intent in = new Intent();
		Bundle extras = new Bundle();
		extras.putInt("_id", id);
		in.putExtras(extras);

		// The result view opens only for a map the user has already solved, and only when its
		// saved steps file exists; for example, id 42 looks for "42.step" under the net base path.
		// Every other case opens the puzzle.
		if (netMapBean.isMyresolved()) {
			String filePath = Config.getNetBasePath() + File.separator + id
					+ ".step";
			File file = new File(filePath);
			if (!file.exists()) {
				in.setClass(this, QuesstionPushBoxActivity.class);
			} else {
				in.setClass(this, QuesstionBoxShowResultActivity.class);
			}
		} else {
			in.setClass(this, QuesstionPushBoxActivity.class);
		}
		startActivity(in);
	}

	private void replyDetail() {
		Intent intent = new Intent();
		intent.setClass(this, MessageBoardActivity.class);
		Bundle extras = new Bundle();
		extras.putInt("_id", map_id);
		intent.putExtras(extras);
		startActivity(intent);
	}

	private void resovedDetail() {
		Intent in = new Intent();
		Bundle extras = new Bundle();
		extras.putInt("_id", map_id);
		in.putExtras(extras);
		in.setClass(this, QuesstionAnswerListActivity.class);
		startActivity(in);
	}

	private void sendFlower() {
		SendFlowerOrEggUpload.UpdateShowMapDetail call = new SendFlowerOrEggUpload.UpdateShowMapDetail() {
			@Override
			public void update(int count) {
				// Counters show as "flowers/eggs". The callback's count replaces the flower side,
				// so count 6 with 2 eggs shows "6/2", and the bean is updated so that sendEgg
				// keeps the new figure.
				ShowAnswerMapDetailActivity.this.eggFlowerTextView.setText(""
						+ count + "/" + netMapBean.getEggCount());
				netMapBean.setFlowerCount(String.valueOf(count));
			}
		};
		uploadBean.postFlower(call, this.map_id);
	}

	private void sendEgg() {
		SendFlowerOrEggUpload.UpdateShowMapDetail call = new SendFlowerOrEggUpload.UpdateShowMapDetail() {
			@Override
			public void update(int count) {
				// Mirrors sendFlower on the egg side: count 3 with 6 flowers shows "6/3".
				ShowAnswerMapDetailActivity.this.eggFlowerTextView.setText(""
						+ netMapBean.getFlowerCount() + "/" + count);
				netMapBean.setEggCount(String.valueOf(count));
			}
		};
		uploadBean.postEgg(call, this.map_id);
	}

	private void setViewMessage() {
		// Guards against a bean that has not loaded. Counts and dates come from the bean as they
		// are, and a null ps shows the "none" label.
		if (netMapBean != null) {
			upporTextView.setText(netMapBean.getUploader());
			updateTextView.setText(sdf.format(netMapBean.getUploadDate()));
			eggFlowerTextView.setText("" + netMapBean.getFlowerCount() + "/"
					+ netMapBean.getEggCount());
			resolvedCountTextView.setText(netMapBean.getResolvedCount());
			replyCountTextView.setText(netMapBean.getRplyCount());
			if (netMapBean.isMyresolved()) {
				isMyResolvedTextView
						.setText(getText(R.string.showmap_detail_activity_yes));
			} else {
				isMyResolvedTextView
						.setText(getText(R.string.showmap_detail_activity_no));
			}

			if (netMapBean.getPs() != null) {
				psTextView.setText(netMapBean.getPs());
			} else {
				psTextView
						.setText(getText(R.string.showmap_detail_activity_none));
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// A non-negative "__NOTIFY_TAG__" extra names the notification that opened this screen,
		// and it is cancelled under that same tag and id; the -1 default skips this step.
		int notifyId = this.getIntent().getIntExtra("__NOTIFY_TAG__", -1);
		if (notifyId >= 0) {
			NotificationManager nf = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			nf.cancel("__NOTIFY_TAG__", notifyId);
		}
		Intent intent = getIntent();
		map_id = intent.getExtras().getInt("_id");
		// The map reloads on every onStart, not just in onCreate, so coming back from a child
		// screen shows fresh counts.
		readMapFromNet();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.show_map_detail_activity);
		download = new DownloadMap(this);
		uploadBean = new SendFlowerOrEggUpload(this);
		init();
	}

	/**
	 * Binds the views and starts the delayed ad display.
	 */
	private void init() {
		flowerButton = (Button) findViewById(R.id.throwflower);
		flowerButton.setOnClickListener(new ButtonOnclickListener());

		eggButton = (Button) findViewById(R.id.throwegg);
		eggButton.setOnClickListener(new ButtonOnclickListener());

		resolvedDetailButton = (Button) findViewById(R.id.resolved_count_detail);
		resolvedDetailButton.setOnClickListener(new ButtonOnclickListener());

		replyDetailButton = (Button) findViewById(R.id.reply_count_detail);
		replyDetailButton.setOnClickListener(new ButtonOnclickListener());

		userDetailButton = (Button) findViewById(R.id.user_detail);
		userDetailButton.setOnClickListener(new ButtonOnclickListener());

		startButton = (Button) findViewById(R.id.button_start);
		startButton.setOnClickListener(new ButtonOnclickListener());

		upporTextView = (TextView) findViewById(R.id.uppor);
		updateTextView = (TextView) findViewById(R.id.update);
		psTextView = (TextView) findViewById(R.id.showmap_detail_ps);
		eggFlowerTextView = (TextView) findViewById(R.id.fl_egg_count);
		resolvedCountTextView = (TextView) findViewById(R.id.resolved_count);
		replyCountTextView = (TextView) findViewById(R.id.reply_count);
		isMyResolvedTextView = (TextView) findViewById(R.id.is_myresolved);
		
		// The Thread object is a field, so this start must run only once per instance, which
		// onCreate guarantees.
		youmiDelayThread.start();
	}

	private void readMapFromNet() {
		// Each call makes a new dialog, including each retry from readMessageError, and the field
		// then points to the latest one.
		progress = new ProgressDialog(this);
		progress.setTitle(R.string.showmap_detail_activity);
		progress.setMessage(getText(R.string.showmap_detail_activity_loading));
		progress.show();
		final ProgressDialog shown = progress;
		Thread thread = new Thread() {
			public void run() {
				// Runs off the UI thread. The views are touched only through runnables posted to
				// mHandler. Each thread dismisses the dialog it was started with.
				String ret = download.readMapDetailFromNet(map_id);
				shown.dismiss();
				if (ret == null) {
					// 显示无法读取的消息.
					readMessageError();
				} else {
					// netMapBean is written on this worker thread and read on the UI thread by the
					// button listener and setViewData. A failed parse sets it to null, which the
					// listener checks for.
					netMapBean = ParaDownloadRetValue.paraNetMapDetail(ret);
					if (netMapBean == null) {
						readMessageError();
					} else {
						mHandler.post(new Runnable() {
							public void run() {
								setViewData();
							}
						});
					}
				}
			}
		};
		thread.start();
	}

	private void readMessageError() {
		mHandler.post(new Runnable() {

			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						ShowAnswerMapDetailActivity.this);
				AlertDialog alert = builder.create();
				alert.setTitle(R.string.error);
				alert.setMessage(getText(R.string.read_net_error));
				// OK starts a fresh load with a new progress dialog; Cancel closes the screen.
				alert.setButton(AlertDialog.BUTTON_POSITIVE,
						getText(android.R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								readMapFromNet();
							}
						});
				alert.setButton(AlertDialog.BUTTON_NEGATIVE,
						getText(android.R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								finish();
							}
						});
				// Skips the dialog when the activity is already finishing, since the result can
				// arrive after the user has left.
				if (!isFinishing()) {
					alert.show();
				}
			}
		});
	}

	/**
	 * 设置数据.
	 */
	private void setViewData() {
		this.imageView = (ImageView) findViewById(R.id.push_box_image);
		callback = new AsyncGenerateNetMapThumbImage.NetImageCallBack() {
			public void processImage(Bitmap bit) {
				ShowAnswerMapDetailActivity.this.imageView.setImageBitmap(bit);
			}
		};
		// Passes the image view's current width and height to the generator and then starts it;
		// the callback puts the bitmap it receives on imageView.
		netThumbImage = new AsyncGenerateNetMapThumbImage(imageView.getWidth(),
				imageView.getHeight(), callback, this) {

			@Override
			protected Bitmap generateImage() {
				// Prefers the cached "<map id>.bigthrumb" in the net base path. If that file is
				// missing or unreadable, the map data is read from the local file and then from
				// the network, parsed into a Boxmap, drawn and saved as the new cache. Null is
				// returned when no data can be got.
				Bitmap bitmap = null;
				String thrumb = this.getThumbNailPath() + File.separator
						+ this.getNetMapId() + ".bigthrumb";
				Bitmap bmp = null;
				// 先检查是否有缩略图.
				File file = new File(thrumb);
				if (file.exists()) {
					bmp = this.readBitmap(file);
				}
				if (bmp != null) {
					bitmap = bmp;
				} else {
					// 读取数据文件.
					byte[] buf = null;
					// An exception from readFile counts as having no local data, so the network
					// read follows.
					try {
						buf = readFile();
					} catch (Exception e) {

					}
					if (buf == null) {
						buf = readMapFromNet();
					}
					if (buf != null) {
						Boxmap map = BoxmapUtil.paraArrayToMap(buf);
						mapThumbnailDraw.setMap(map);
						bmp = mapThumbnailDraw.draw();
						generateThumbnail(bmp, thrumb);
						bitmap = bmp;
					}
				}
				return bitmap;
			}

			@Override
			public int getNetMapId() {
				return map_id;
			}

			@Override
			public String getMapFilePath() {
				return Config.getNetBasePath();
			}

			@Override
			public String getThumbNailPath() {
				return Config.getNetBasePath();
			}
		};
		netThumbImage.start();
		setViewMessage();
	}

	private class ButtonOnclickListener implements View.OnClickListener {
		public void onClick(View v) {
			// Flower, egg, start and user detail need the loaded bean and are ignored before it
			// arrives; the two list buttons use only map_id.
			if (v == flowerButton && netMapBean != null) {
				sendFlower();
			} else if (v == eggButton && netMapBean != null) {
				sendEgg();
			} else if (v == resolvedDetailButton) {
				resovedDetail();
			} else if (v == replyDetailButton) {
				replyDetail();
			} else if (v == startButton && netMapBean != null) {
				doAnswer(netMapBean.getId());
			} else if (v == userDetailButton && netMapBean != null) {
				doViewUserDetail(netMapBean.getUploaderId(), netMapBean.getUploader());				
			}
		}
	}

	private AsyncGenerateNetMapThumbImage netThumbImage = null;
	
	/**
	 * Built when the activity object is constructed, before onCreate, together with the handler
	 * and thread below.
	 */
	private YoumiManager youmi = new YoumiManager(this);
	private Handler youmiHandle = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == SHOW_AD) {
				// nextInt(99) yields 0 to 98, so 70 of the 99 values, about 71%, show the ad. A
				// new Random seeded from the clock is made for each message.
				if (new Random(System.currentTimeMillis()).nextInt(99) < 70) {
					youmi.showYoumi(YoumiManager.Position.middle, Color.WHITE, Color.BLACK, 170);
				}
			}
			super.handleMessage(msg);
		}
	};
	private Thread youmiDelayThread = new Thread() {
		public void run() {
			try {
				// Waits 200 ms and then hands the ad to youmiHandle, which was created on the main
				// thread and so runs handleMessage there.
				sleep(200);
				Message msg = new Message();
				msg.what = SHOW_AD;
				youmiHandle.sendMessage(msg);
			} catch (InterruptedException e) {
				Log.d(getClass().getName(), "", e);
			}
		}
	};
}
