/*
 * Shows the detail screen for one network map. onStart reads the map id from the launching intent,
 * and a worker thread downloads the detail and parses it into netMapBean. A post on mHandler then
 * runs setViewData on the UI thread, which fills the text views and starts an asynchronous
 * thumbnail load. If the download or parse fails, an alert offers a retry, which repeats the
 * download, or closes the screen. The buttons open related screens or post a flower or egg vote,
 * whose callback updates the shown count; separately, a delayed thread asks a handler to show an
 * ad.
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
import org.norvalio.pushbox.activity.NetBoxShowResultActivity;
import org.norvalio.pushbox.activity.NetPushBoxMapActivity;
import org.norvalio.pushbox.config.Config;
import org.norvalio.pushbox.download.DownloadMap;
import org.norvalio.pushbox.download.ParaDownloadRetValue;
import org.norvalio.pushbox.map.AsyncGenerateNetMapThumbImage;
import org.norvalio.pushbox.map.Boxmap;
import org.norvalio.pushbox.map.BoxmapUtil;
import org.norvalio.pushbox.model.NetPushBoxMapBean;
import org.norvalio.pushbox.upload.SendFlowerOrEggUpload;

public class ShowMapDetailActivity extends Activity {	
	private TextView eggFlowerTextView,resolvedCountTextView,upporTextView;
	private TextView updateTextView,psTextView,isMyResolvedTextView;
	private TextView replyCountTextView;
	private Button flowerButton,eggButton;
	private Button resolvedDetailButton,replyDetailButton,userDetailButton;
	private Button startButton;
	private ImageView imageView;
	private ProgressDialog progress;
	/**
	 * Created during field initialisation, so it posts to the thread that builds the activity; the
	 * worker threads use it to get back to that thread before touching views.
	 */
	private Handler mHandler=new Handler();
	private DownloadMap download=null;
	private NetPushBoxMapBean netMapBean;
	/**
	 * Stays -1 until onStart reads "_id". The download, the thumbnail id and the reply and
	 * resolved screens all use this value.
	 */
	private int map_id=-1;
	private SendFlowerOrEggUpload uploadBean;
	private SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {			
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_map_detail_activity);		
		download=new DownloadMap(ShowMapDetailActivity.this);
		uploadBean=new SendFlowerOrEggUpload(ShowMapDetailActivity.this);
		init();		
	}
	
	@Override
	public void onStart(){
		super.onStart();
		
		// A launch from a notification carries its numeric id here; the notification posted under
		// tag "__NOTIFY_TAG__" with that id is cancelled. A missing or negative id skips this
		// step.
		int noti_tag=getIntent().getIntExtra("__NOTIFY_TAG__",-1);
		if(noti_tag>=0){
			NotificationManager nm=(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
			nm.cancel("__NOTIFY_TAG__", noti_tag);
		}
		
		Intent intent=getIntent();		
		// getExtras() must not be null. onStart runs each time the screen becomes visible again,
		// so the detail is downloaded again each time.
		map_id=intent.getExtras().getInt("_id");
		readMapFromNet();
	}

	private void init() {			
		flowerButton=(Button)findViewById(R.id.throwflower);
		flowerButton.setOnClickListener(new ButtonOnclickListener());	
		eggButton=(Button)findViewById(R.id.throwegg);
		eggButton.setOnClickListener(new ButtonOnclickListener());				
		resolvedDetailButton=(Button)findViewById(R.id.resolved_count_detail);
		resolvedDetailButton.setOnClickListener(new ButtonOnclickListener());
		
		replyDetailButton=(Button)findViewById(R.id.reply_count_detail);
		replyDetailButton.setOnClickListener(new ButtonOnclickListener());
		
		userDetailButton=(Button)findViewById(R.id.user_detail);
		userDetailButton.setOnClickListener(new ButtonOnclickListener());
		
		startButton=(Button)findViewById(R.id.button_start);
		startButton.setOnClickListener(new ButtonOnclickListener());		
				
		upporTextView=(TextView)findViewById(R.id.uppor);				
		updateTextView=(TextView)findViewById(R.id.update);
		psTextView=(TextView)findViewById(R.id.showmap_detail_ps);
		eggFlowerTextView=(TextView)findViewById(R.id.fl_egg_count);		
		resolvedCountTextView=(TextView)findViewById(R.id.resolved_count);
		replyCountTextView=(TextView)findViewById(R.id.reply_count);
		isMyResolvedTextView=(TextView)findViewById(R.id.is_myresolved);
		
		// A Thread can be started only once; init is reached only from onCreate.
		youmiDelayThread.start();
	}
	
	/**
	 * One listener for all buttons, dispatched by view identity. The flower, egg, start and user
	 * buttons read netMapBean, which is set only after the detail download parses, so they do
	 * nothing before then.
	 */
	private class ButtonOnclickListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			if(v==flowerButton&&netMapBean!=null){
				sendFlower();	
			}else if(v==eggButton&&netMapBean!=null){
				sendEgg();
			}else if(v==resolvedDetailButton){
				resovedDetail();
			}else if(v==replyDetailButton){
				replyDetail();
			}else if(v==startButton&&netMapBean!=null){
				doAnswer(netMapBean.getId());
			}else if(v==userDetailButton&&netMapBean!=null){
				doViewUserDetail(netMapBean.getUploaderId(),netMapBean.getUploader());
			}			
		}
	}
	
	private void readMapFromNet(){
		progress=new ProgressDialog(ShowMapDetailActivity.this);		
		progress.setTitle(R.string.showmap_detail_activity);
		progress.setMessage(getText(R.string.showmap_detail_activity_loading));
		progress.show();		
		final ProgressDialog shown=progress;
		
		Thread thread=new Thread(){
			@Override
			public void run() {
				// Runs off the UI thread; a null result is handled as a read failure.
				String ret=download.readMapDetailFromNet(map_id);
				// Dismissed before the result is checked, so the dialog closes on both the success
				// and error paths. Each thread dismisses the dialog it was started with.
				shown.dismiss();
				if(ret==null){
					readMessageError();
				}else{			
					// Assigned from the worker thread. A failed parse writes null here, which
					// makes the flower, egg, start and user buttons do nothing.
					netMapBean=ParaDownloadRetValue.paraNetMapDetail(ret);
					if(netMapBean==null){
						readMessageError();
					}else{						
						// Views may only be changed on the UI thread, so setViewData is posted
						// rather than called here.
						mHandler.post(new Runnable(){
							@Override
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
	
	
	
	private void readMessageError(){
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(ShowMapDetailActivity.this);
				AlertDialog alert = builder.create();
				alert.setTitle(R.string.error);
				alert.setMessage(getText(R.string.read_net_error));
				alert.setButton(DialogInterface.BUTTON_POSITIVE,
						getText(android.R.string.ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {									
								// OK retries by running readMapFromNet again, with a new progress
								// dialog and a new thread.
								readMapFromNet();
							}
						});
				alert.setButton(DialogInterface.BUTTON_NEGATIVE,
						getText(android.R.string.cancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {									
								finish();									
							}
						});
				// The alert is skipped once the activity is finishing, because the screen it would
				// appear on is going away.
				if(!isFinishing())
					alert.show();
			}			
		});
	}
	private AsyncGenerateNetMapThumbImage.NetImageCallBack callback;
	private AsyncGenerateNetMapThumbImage netThumbImage=null;
	/**
	 * Runs on the UI thread, and only after the detail parsed into a non-null netMapBean.
	 */
	private void setViewData(){
		imageView=(ImageView)findViewById(R.id.push_box_image);		
		callback=new AsyncGenerateNetMapThumbImage.NetImageCallBack(){			
			@Override
			public void processImage(Bitmap bit) {
				imageView.setImageBitmap(bit);			
			}			
		};		
		
		netThumbImage=new AsyncGenerateNetMapThumbImage(imageView.getWidth(),imageView.getHeight(),callback,ShowMapDetailActivity.this){			
			@Override
			protected Bitmap generateImage() {		
				// Tries the cached "<net base>/<id>.bigthrumb" first. If that file is missing or
				// unreadable, it reads the map bytes from a local file, then from the network,
				// parses them into a Boxmap, draws the map and saves the drawing to the same cache
				// path. It returns null when no bytes are found.
				Bitmap bitmap=null;
				String thrumb=getThumbNailPath()+File.separator+this.getNetMapId()+".bigthrumb";			
				Bitmap bmp=null;
				
				File file=new File(thrumb);
				if(file.exists()){
					bmp=readBitmap(file);
				}
				
				if(bmp!=null){
					bitmap=bmp;
				}else{
					byte[] buf=null;
					try {
						// An exception here is ignored on purpose, so buf stays null and the
						// network read below is tried instead.
						buf=readFile();
					} catch (Exception e) {}
					
					if(buf==null)
						buf=readMapFromNet();	
					
					if(buf!=null){					
						Boxmap map=BoxmapUtil.paraArrayToMap(buf);					
						mapThumbnailDraw.setMap(map);					
						bmp=mapThumbnailDraw.draw();					
						generateThumbnail(bmp,thrumb);
						bitmap=bmp;
					}
				}
				return bitmap;
			}
			@Override
			public int getNetMapId() {
				// Both the cached thumbnail name and the map lookup use the map id from the
				// intent, so the cache file is per map.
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
		// The text fields are filled at once while the image is still loading in the background.
		setViewMessage();		
	}
	
	private void doViewUserDetail(int _id, String nick_name) {
		Intent in=new Intent();
		Bundle bundle=new Bundle();
		bundle.putInt("_id",_id);
		bundle.putString("nick_name",nick_name);
		in.putExtras(bundle);
		in.setClass(ShowMapDetailActivity.this, ShowUserDetailActivity.class);
		startActivity(in);		
	}
	
	private void doAnswer(int _id){
		Intent in = new Intent();
		Bundle bundle = new Bundle();
		bundle.putInt("_id", _id);
		in.putExtras(bundle);
		// A user who has already solved the map and has a saved "<id>.step" file gets the result
		// screen; for id 42 that file is "<net base>/42.step". Every other case opens the play
		// screen.
		if(netMapBean.isMyresolved()){			
			String filePath=Config.getNetBasePath()+File.separator+String.valueOf(_id)+".step";
			File file = new File(filePath);
			if (!file.exists()) {
				in.setClass(ShowMapDetailActivity.this, NetPushBoxMapActivity.class);
			}else{
				in.setClass(ShowMapDetailActivity.this, NetBoxShowResultActivity.class);
			}			
		}else{
			in.setClass(ShowMapDetailActivity.this, NetPushBoxMapActivity.class);
		}
		
		startActivity(in);
	}
	
	private void replyDetail(){
		Intent intent=new Intent();
		intent.setClass(ShowMapDetailActivity.this, MessageBoardActivity.class);
		Bundle bundle=new Bundle();
		bundle.putInt("_id", map_id);
		intent.putExtras(bundle);
		startActivity(intent);
	}
	
	private void resovedDetail(){
		Intent intent=new Intent();
		intent.setClass(ShowMapDetailActivity.this, ResovedMapUserList.class);
		Bundle bundle=new Bundle();
		bundle.putInt("_id", map_id);
		intent.putExtras(bundle);
		startActivity(intent);
	}
	
	private void sendFlower(){		
		SendFlowerOrEggUpload.UpdateShowMapDetail call=new SendFlowerOrEggUpload.UpdateShowMapDetail(){
			// Gets the new flower count and keeps the egg count already in netMapBean; for a count
			// of 5 and an egg count of "2", the label shows "5/2". The bean is updated so a later
			// egg vote shows this count.
			@Override
			public void update(int count) {				
				eggFlowerTextView.setText(count+"/"+netMapBean.getEggCount());
				netMapBean.setFlowerCount(String.valueOf(count));
			}		
		};
		uploadBean.postFlower(call,map_id);		
	}
	
	private void sendEgg(){		
		SendFlowerOrEggUpload.UpdateShowMapDetail call=new SendFlowerOrEggUpload.UpdateShowMapDetail(){
			// Mirror of the flower callback: the first part of the label comes from netMapBean and
			// the second is the new egg count.
			@Override
			public void update(int count) {				
				eggFlowerTextView.setText(netMapBean.getFlowerCount()+"/"+count);
				netMapBean.setEggCount(String.valueOf(count));
			}		
		};
		uploadBean.postEgg(call,map_id);		
	}
	
	private void setViewMessage(){
		if (netMapBean != null) {
			upporTextView.setText(netMapBean.getUploader());
			// Formats the upload date with the pattern of the sdf field.
			updateTextView.setText(sdf.format(netMapBean.getUploadDate()));
			eggFlowerTextView.setText(netMapBean.getFlowerCount() + "/"
					+ netMapBean.getEggCount());
			resolvedCountTextView.setText(netMapBean.getResolvedCount());			
			replyCountTextView.setText(netMapBean.getRplyCount());
			if(netMapBean.isMyresolved()){
				isMyResolvedTextView.setText(getText(R.string.showmap_detail_activity_yes));
			}else{
				isMyResolvedTextView.setText(getText(R.string.showmap_detail_activity_no));
			}
			
			// A null PS text shows the "none" string instead of an empty field.
			if(netMapBean.getPs()!=null)				
				psTextView.setText(netMapBean.getPs());
			else
				psTextView.setText(getText(R.string.showmap_detail_activity_none));
		}
	}
	
	
/***************  youmi ad ****************/	
	private final int SHOW_AD=13579;
	private YoumiManager youmi=new YoumiManager(this);
	private Handler youmiHandle=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(msg.what==SHOW_AD){
				Random rand=new Random(System.currentTimeMillis());
				// nextInt(99) returns 0 to 98, so the ad shows for 70 of those 99 values, about 71
				// percent of the time.
				if(rand.nextInt(99)<70)
					youmi.showYoumi(YoumiManager.Position.middle, Color.WHITE, Color.BLACK,170);
			}
			
			super.handleMessage(msg);
		}		
	};
	
	private Thread youmiDelayThread=new Thread(){	
		@Override
		public void run() {
			try {
				// Waits 200 ms after init, then hands the request to youmiHandle so the ad is
				// shown on that handler's thread. An interrupt only logs and skips the ad.
				Thread.sleep(200);
				
				Message msg=new Message();
				msg.what=SHOW_AD;
				youmiHandle.sendMessage(msg);
				
			} catch (InterruptedException e) {
				Log.d(this.getClass().getName(),"",e);
			}			
		}
	};
}
