/*
 * Replays a recorded solution on a box-pushing map, step by step, in a ShowResultView. Subclasses
 * supply the start map through initMap and the step list through initStep. onCreate shows the map,
 * loads the steps on a background thread behind a progress dialog, and wires the four buttons.
 * play, pause, stop, pre and nxt share two fields: stepIndex, the index of the last applied step
 * with -1 meaning none, and status. origenMap keeps an untouched copy of the start map so that
 * reDrawMap can reset the view to it.
 */
package org.norvalio.pushbox.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Random;

import org.norvalio.android.ads.YoumiManager;
import org.norvalio.pushbox.R;
import org.norvalio.pushbox.map.Boxmap;
import org.norvalio.pushbox.map.Step;
import org.norvalio.pushbox.view.ShowResultView;

public abstract class AbstractShowResultActivity extends Activity {
	
	protected ShowResultView m_boxView;
	protected List<Step> stepList = null;
	
	/**
	 * Index into stepList of the last step drawn; -1 means the view shows the start map, so the
	 * range is -1 to stepList.size() - 1.
	 */
	protected int stepIndex = -1;
	
	protected Handler mHandler = new Handler();
	
	private static final int STATUS_STOP = 0;
	private static final int STATUS_RUN = 1;
	/**
	 * STATUS_RUN only while the play chain is stepping; every other button action sets
	 * STATUS_STOP, which the pending run checks before it acts.
	 */
	protected int status = STATUS_STOP;
	private Runnable playRunnable;
	
	protected ImageButton mPlayButton;
	protected ImageButton mStopButton;
	protected ImageButton mNxtButton;
	protected ImageButton mPreButton;

	/**
	 * The same button toggles between play and pause, so its icon is refreshed after every status
	 * change.
	 */
	private void setPlayButtonBack(){
		if (status == STATUS_RUN){
			mPlayButton.setImageResource(android.R.drawable.ic_media_pause);
		}else{
			mPlayButton.setImageResource(android.R.drawable.ic_media_play);
		}
	}
	
	private void play(){
		if (status != STATUS_RUN){
			status = STATUS_RUN;
			setPlayButtonBack();
			if (stepIndex == stepList.size() - 1){
				// already at the last step: restart from the initial map
				reDrawMap();
				stepIndex = -1;
			}
			// Applies one step per run and reposts itself DELAY_TIME ms later. It stops at the
			// last step or when pause, stop, pre or nxt set STATUS_STOP, since a pending run then
			// does nothing and does not repost. A run still pending from an earlier play is
			// removed, so that only one chain steps.
			mHandler.removeCallbacks(playRunnable);
			mHandler.post(playRunnable = new Runnable(){

				public void run() {
					if (status != STATUS_STOP){
						stepIndex++;
						Step step = stepList.get(stepIndex);
						m_boxView.forwardStep(step);
						if (stepIndex == stepList.size() - 1){
							status = STATUS_STOP;
							setPlayButtonBack();
						}else{
							mHandler.postDelayed(this, DELAY_TIME);
						}
					}
				}
				
			});
		}
	}
	
	private void stop(){
		status = STATUS_STOP;
		stepIndex = -1;
		reDrawMap();
		setPlayButtonBack();
	}
	
	/**
	 * Copies origenMap afresh each time, so moves applied through forwardStep on m_map never reach
	 * the kept original.
	 */
	private void reDrawMap(){
		m_map = Boxmap.copy(origenMap);
		m_boxView.setMap(m_map);
		m_boxView.generateBitmap();
	}
	
	private void pause(){
		status = STATUS_STOP;
		setPlayButtonBack();
	}
	
	/**
	 * Undoes the current step. backStep gets that step and the one before it, or null when
	 * stepIndex is 0; for example, at index 2 it gets steps 2 and 1 and leaves stepIndex at 1.
	 */
	private void pre(){
		status = STATUS_STOP;
		setPlayButtonBack();
		if (stepIndex == -1){
			Toast.makeText(this, R.string.show_result_firststep, Toast.LENGTH_SHORT).show();
		}else{
			Step step = stepList.get(stepIndex);
			Step preStep = null;
			if (stepIndex - 1 >= 0){
				preStep = stepList.get(stepIndex - 1);
			}
			m_boxView.backStep(step, preStep);
			stepIndex--;
		}
	}
	
	/**
	 * Pauses any play and applies the following step; at the last index it only shows a toast.
	 */
	private void nxt(){
		status = STATUS_STOP;
		setPlayButtonBack();
		if (stepIndex == stepList.size() - 1){
			Toast.makeText(this, R.string.show_result_laststep, Toast.LENGTH_SHORT).show();
		}else{
			stepIndex++;
			Step step = stepList.get(stepIndex);
			m_boxView.forwardStep(step);
		}
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.show_result_activity);
        m_boxView = (ShowResultView)findViewById(R.id.boxview);
        init();
    }
    
    /**
     * Milliseconds between steps during play.
     */
    private final long DELAY_TIME = 700;
    
    protected Boxmap m_map, origenMap;
    private ProgressDialog progress;
    
    private final int SHOW_AD = 13579;
    private YoumiManager youmi = new YoumiManager(this);
    private Handler youmiHandle = new Handler() {  
        @Override  
        public void handleMessage(Message msg) {  
	    	if(msg.what == SHOW_AD){
	    		Random rand = new Random(System.currentTimeMillis());
	        	// nextInt(99) returns 0 to 98, so 70 of 99 values, about 71%, show the ad.
	        	if ( rand.nextInt(99) <70){
	    	    	youmi.showYoumi(YoumiManager.Position.middle
	    	    			, Color.WHITE, Color.BLACK, 170);
	        	}
	    	}
            super.handleMessage(msg);  
        }  
      
    };
    /**
     * Waits 200 ms off the UI thread, then sends SHOW_AD to youmiHandle, which handles it on the
     * thread that created it.
     */
    private Thread youmiDelayThread = new Thread(){
		@Override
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
    
    /**
     * origenMap is copied before any step can move m_map. The buttons are wired here while the
     * steps are still loading in the background.
     */
    private void init(){
    	
    	m_map = initMap();
    	origenMap = Boxmap.copy(m_map);
    	m_boxView.setMap(m_map);
    	readStepList();
    	mPlayButton = (ImageButton)findViewById(R.id.play_button);
    	mPlayButton.setOnTouchListener(new ButtonOnTouchListener());
    	mNxtButton = (ImageButton)findViewById(R.id.nxt_button);
    	mNxtButton.setOnTouchListener(new ButtonOnTouchListener());
    	mPreButton = (ImageButton)findViewById(R.id.pre_button);
    	mPreButton.setOnTouchListener(new ButtonOnTouchListener());
    	mStopButton = (ImageButton)findViewById(R.id.stop_button);
    	mStopButton.setOnTouchListener(new ButtonOnTouchListener());
    	
    	youmiDelayThread.start();
    }
    
    private void readStepList(){

    	progress = new ProgressDialog(this);
    	progress.setTitle(R.string.answer_load);
    	
    	progress.setMessage(this.getText(R.string.answer_loading));
    	progress.show();
    	// initStep runs off the UI thread, and the UI work for both outcomes is posted to
    	// mHandler, which was created on the UI thread; a null list counts as a load failure.
    	Thread loadFileThread = new Thread() {
			@Override
			public void run() {
				stepList = initStep();
				progress.dismiss();
				if (stepList == null){
					mHandler.post(new Runnable(){
						public void run() {
							showReadStepErrorDialog();
						}
					});
				}else{
					mHandler.post(new Runnable(){

						public void run() {
							// On success the view is rebuilt from origenMap, so it starts at the
							// map before step 0.
							reDrawMap();
						}
						
					});
					
				}
				
			}
    	};
		loadFileThread.start();
    }
    
    /**
     * The dialog's only button finishes the activity, so a failed load closes the replay.
     */
    private void showReadStepErrorDialog(){
    	AlertDialog.Builder builder = 
    		new AlertDialog.Builder(this);
    	AlertDialog alert = builder.create();
    	alert.setTitle(R.string.answer_load);
    	alert.setMessage(this.getText(R.string.answer_load_error));
    	alert.setButton(AlertDialog.BUTTON_POSITIVE, 
    			this.getText(android.R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
    		
    	});
    	alert.show();
    }
    
    protected abstract Boxmap initMap();
    
    protected abstract List<Step> initStep();
    
    /**
     * Returns the whole file as bytes, read one byte at a time, or null if no file exists at
     * filename; read errors propagate as IOException.
     */
    protected byte[] readFileByPath(String filename) throws IOException{
		File file = new File(filename);
		if(file.exists()){
			InputStream in = new FileInputStream (file) ;
			ByteArrayOutputStream byteout = new ByteArrayOutputStream() ;
			while ( true ){
				int value = in.read();
				if (value == -1){
					break;
				}
				byteout.write(value) ;
			}
			in.close();
			return byteout.toByteArray();
		}else{
			return null;
		}
    }
    
    private class ButtonOnTouchListener implements View.OnTouchListener{

		public boolean onTouch(View v, MotionEvent event) {
			// Acts on the press rather than the release, and returns true to consume every event
			// on these buttons.
			if (event.getAction() == MotionEvent.ACTION_DOWN){
				if (v == mPlayButton){
					if (status == STATUS_STOP){
						play();
					}else{
						pause();
					}
				}else if (v == mNxtButton){
					nxt();
				}else if (v == mPreButton){
					pre();
				}else if (v == mStopButton){
					stop();
				}
			}
			return true;
		}
    	
    }
    
}
