/*
 * Lists the classic missions of type 1 from push_box_table, one row per mission with its name,
 * solved state, solve time and a thumbnail. A CursorAdapter fills each row in setView. It stores
 * the issolved value as an Integer span on the status text, so that onListItemClick can read it
 * back and choose between the replay and the game. A thumbnail comes from a cached .thumb file
 * under the classic base path. If that file is missing or fails to decode,
 * AsyncGenerateMapThumbImage builds one from the mission's raw map resource. The database helper
 * opened in onCreate is closed in onDestroy.
 */
package org.norvalio.pushbox.activity;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.SpannedString;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import org.norvalio.android.ads.YoumiManager;
import org.norvalio.pushbox.R;
import org.norvalio.pushbox.config.Config;
import org.norvalio.pushbox.db.PushBoxDbHelper;
import org.norvalio.pushbox.map.AsyncGenerateMapThumbImage;
import org.norvalio.pushbox.util.Resource;

public class ClassicMapActivity extends ListActivity {
	
	/**
	 * Thumbnail size handed to AsyncGenerateMapThumbImage.
	 */
	private final float WIDTH = 70;
	private final float HEIGHT = 70;
	
	private final int SHOW_AD = 13579;
    private YoumiManager youmi = new YoumiManager(this);
    private Handler youmiHandle = new Handler() {  
        @Override  
        public void handleMessage(Message msg) {  
	    	if(msg.what == SHOW_AD){
	    		Random rand = new Random(System.currentTimeMillis());
	        	// nextInt(99) gives 0 to 98, so 30 of 99 values, about 30%, show the ad at the
	        	// top.
	        	if ( rand.nextInt(99) < 30){
	    	    	youmi.showYoumi(YoumiManager.Position.top
	    	    			, Color.WHITE, Color.BLACK, 170);
	        	}
	    	}
            super.handleMessage(msg);  
        }  
      
    };
    /**
     * Sleeps 200 ms off the UI thread, then sends SHOW_AD to youmiHandle, whose messages run on
     * the UI thread that created it.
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
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.classic_map_activity);
		dbHelper = new PushBoxDbHelper(this);
		base = dbHelper.getWritableDatabase();
		cursor = getCursor();
		MapListAdapter adapter = new MapListAdapter(this, cursor);
		setListAdapter(adapter);
		// The activity manages the cursor's lifecycle along with its own.
		startManagingCursor(cursor);
		youmiDelayThread.start();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		dbHelper.close();
	}
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// the solved state is stored as an Integer span on the status text
    	TextView tv = (TextView)v.findViewById(R.id.status);
    	SpannedString spanned = (SpannedString)tv.getText();
    	Integer[] spans = spanned.getSpans(0, spanned.length(), Integer.class);
    	Intent in = new Intent();
    	
    	// spans[0] is the issolved value that setView stored as a span. 0 shows the locker and
    	// ignores taps, 1 opens the replay, and any other value opens the game.
    	if (spans[0] != 0){
				
	    	if (spans[0] == 1){
		    	
	    		in.setClass(this, ClassicShowResultActivity.class);
	    	}else{
	    		in.setClass(this, ClassicPushBoxActivity.class);
	    	}

	    	Bundle extras = new Bundle();
	    	// The row id becomes the _id extra for whichever activity opens.
	    	extras.putInt("_id", (int)id);
	    	in.putExtras(extras);
	    	
	    	this.startActivity(in) ;
    	}
	}
	
	private PushBoxDbHelper dbHelper;
	private SQLiteDatabase base;
	private Cursor cursor;

	private class MapListAdapter extends CursorAdapter{

		public MapListAdapter(Context context, Cursor c) {
			super(context, c);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			setView((ViewGroup)view, cursor);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return getLayoutInflater().inflate(R.layout.classic_map_list_item, parent, false);
		}
		
		/**
		 * Each field is reset first because CursorAdapter reuses row views, and a reused row would
		 * otherwise keep another mission's solve time or locker.
		 */
		private void setView(ViewGroup group, Cursor cursor){
	    	TextView missionName = (TextView)group.findViewById(R.id.missionname);
	    	ImageView image = (ImageView)group.findViewById(R.id.locker);
	    	TextView status = (TextView)group.findViewById(R.id.status);
	    	status.setText("");
	    	TextView resovedTime = (TextView)group.findViewById(R.id.resovedTime);
	    	resovedTime.setText("");

	    	int index = cursor.getColumnIndex("missionid");
	    	int missionId = cursor.getInt(index);
	    	missionName.setText(getText(R.string.mission) + String.valueOf(missionId));
	    	
	    	index = cursor.getColumnIndex("issolved");
	    	// 1 marks solved; any other value reads as unfinished. The locker shows unless the
	    	// value is 2, so 0 is locked and 2 is open but unsolved.
	    	int has_sovled = cursor.getInt(index);
	    	image.setVisibility(View.GONE);
	    	CharSequence statusText;
	    	SpannableStringBuilder builder = new SpannableStringBuilder();
	    	if (has_sovled == 1){
		    	statusText = getText(R.string.finish);
		    	builder.append(statusText);
		    	// The span object is the boxed issolved value, which onListItemClick reads back
		    	// with getSpans(..., Integer.class).
		    	builder.setSpan(has_sovled, 0, statusText.length(), 
		    			Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		    	
		    	status.setText(builder);
		    	index = cursor.getColumnIndex("resolve_time");
		    	String resolveTimeStr = cursor.getString(index);
		    	resovedTime.setText(resolveTimeStr);
	    	}else{
		    	statusText = getText(R.string.unfinish);
		    	builder.append(statusText);
		    	builder.setSpan(has_sovled, 0, statusText.length(), 
		    			Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		    	
		    	status.setText(builder);
		    	
		    	if (has_sovled != 2){
		    		image.setVisibility(View.VISIBLE);
		    	}
	    	}
	    	ImageView thumbImage = (ImageView)group.findViewById(R.id.thumbImage);
			setImageView(thumbImage, missionId);
		}
	}
	
	/**
	 * Returns null when the file can't be opened or decoded, which makes setImageView fall back to
	 * generating the thumbnail.
	 */
	private Bitmap readBitmap(File file){
		InputStream is;
		Bitmap ret = null;
		try {
			is = new FileInputStream(file);
			ret = BitmapFactory.decodeStream(is);
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	private void setImageView(final ImageView thumbImage, int missionId){
		// A reused row view drops the earlier mission's image, and a late thumbnail is set only
		// while the view still shows the mission it was made for.
		thumbImage.setTag(missionId);
		thumbImage.setImageDrawable(null);
	
		// Cached thumbnail for this mission; for example, mission 7 reads 7.thumb in the classic
		// base path.
		String filepath = Config.getClassicBasePath() + File.separator + missionId + ".thumb";
		File file = new File(filepath);
		if (file.exists()){
			Bitmap bmp = this.readBitmap(file);
			if (bmp != null){
				thumbImage.setImageBitmap(bmp);
				return;
			}
		}

		final int missionId1 = missionId;
		AsyncGenerateMapThumbImage.ImageCallback callback = new AsyncGenerateMapThumbImage.ImageCallback(){

			@Override
			public void processImage(Bitmap bit) {
				// The tag holds a boxed Integer, so equals compares values; a row reused for
				// another mission in the meantime keeps its new image.
				if (thumbImage.getTag().equals(missionId1)){
					thumbImage.setImageBitmap(bit);
				}
			}
			
		};
		
		AsyncGenerateMapThumbImage as = new AsyncGenerateMapThumbImage(WIDTH, HEIGHT, callback, this){
					
			// Loads the mission's raw map resource into memory one byte at a time for the
			// generator.
			protected byte[] readFile() throws IOException{
				InputStream bin = getResources().openRawResource(Resource.getMapResourceByMission(missionId1));
				ByteArrayOutputStream bo = new ByteArrayOutputStream();
				while(true){
					int v = bin.read();
					if (v == -1){
						break;
					}
					bo.write(v);
					
				}
				byte[] buf = bo.toByteArray();
				bin.close();
				bo.close();
				return buf;
			}
			public String getThumbNailPath() {
				return Config.getClassicBasePath() + File.separator
					+ missionId1 + ".thumb";
			}
			public String getMapFilePath() {
				return null;
			}
		};
		as.start();
	}
	
	/**
	 * Selects the six columns that the adapter and click handler read, only for type 1 rows,
	 * sorted by ascending _id.
	 */
	private Cursor getCursor(){
		return base.query("push_box_table",
    			new String[]{"_id", "issolved", "map_filename", "resolve_time",
    			"create_time", "missionid"}, 
    			"type=1", 
    			null, null, null, "_id");
    }
}
