/*
 * Shows the player's own maps, the push_box_table rows with type 2 and newest first, as a list
 * filled by MapListAdapter from a cursor. The cursor is replaced by onResume, by a delete and by a
 * finished upload. Each row shows a creation time, either a draft label or solved and uploaded
 * labels, and a thumbnail that is read from disk or drawn on a background thread. Tapping a row
 * opens the editor for a draft, the play screen for an unsolved map or the result screen for a
 * solved one, passing the row id as the int extra _id. A long press offers delete for every row,
 * re-edit for drafts and upload for finished maps not yet uploaded; onCreate also schedules one
 * randomly chosen ad.
 */
package org.norvalio.pushbox.activity;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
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
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import org.norvalio.android.ads.YoumiManager;
import org.norvalio.android.ads.YoumiManager.Position;
import org.norvalio.pushbox.R;
import org.norvalio.pushbox.config.Config;
import org.norvalio.pushbox.db.PushBoxDbHelper;
import org.norvalio.pushbox.db.PushBoxMapBeanManage;
import org.norvalio.pushbox.map.AsyncGenerateMapThumbImage;
import org.norvalio.pushbox.map.AsyncGenerateMapThumbImage.ImageCallback;
import org.norvalio.pushbox.map.Boxmap;
import org.norvalio.pushbox.map.BoxmapUtil;
import org.norvalio.pushbox.upload.UploadMap;
import org.norvalio.pushbox.upload.UploadMap.UpdateUploadMap;
import org.norvalio.pushbox.util.FileUtil;

public class SelfmakeMapActivity extends ListActivity {

	/**
	 * Menu item ids matched in onContextItemSelected and onOptionsItemSelected; ADD_MAP_ID is the
	 * options-menu entry.
	 */
	private final static int VIEWRESULT_ID=2;
	private final static int UPLOAD_ID=3;
	private final static int RESTART_ID=4;
	private final static int DELETED_ID=1;
	private final static int RE_EDITMAP_ID=6;
	private final static int ADD_MAP_ID=7;
	private PushBoxDbHelper dbHelper;
	/**
	 * Writable database opened in onCreate and queried by getCursor.
	 */
	private SQLiteDatabase base;
	/**
	 * Cursor shown by the list; each time it is replaced, the old one is unmanaged and closed
	 * first.
	 */
	private Cursor cursor;
	private PushBoxMapBeanManage manage=null;
	private UploadMap uploadMapBean=null;
	private YoumiManager youmi=new YoumiManager(this);
	/**
	 * Size of generated thumbnails, passed to AsyncGenerateMapThumbImage.
	 */
	private final float WIDTH=70f;
	private final float HEIGHT=70f;
	/**
	 * Created on the UI thread with the activity, so runnables posted to it from the upload
	 * callback run on that thread.
	 */
	private Handler mHandler=new Handler();
	/**
	 * Message code sent by youmiDelayThread and checked by youmiHandle.
	 */
	private final int SHOW_AD=13579;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.selfmake_map_activity);
		dbHelper=new PushBoxDbHelper(this);
		base=dbHelper.getWritableDatabase();
		registerForContextMenu(getListView());
		uploadMapBean=new UploadMap(this);
		manage=new PushBoxMapBeanManage(this);
		youmiDelayThread.start();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Re-queried on every resume so edits, solves and uploads made in other activities show
		// up. startManagingCursor ties the cursor to the activity lifecycle; the cursor of the
		// previous resume is released first.
		if(cursor!=null)
		{
			stopManagingCursor(cursor);
			cursor.close();
		}
		cursor=getCursor();
		MapListAdapter adapter=new MapListAdapter(this,cursor);
		setListAdapter(adapter);
		startManagingCursor(cursor);
	}
	
	

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Intent in=new Intent();
		// setView leaves the isDraft label empty on non-draft rows, so its text tells drafts apart
		// without reading the cursor.
		TextView tv=(TextView)v.findViewWithTag("isDraft");
		if(tv.getText()==null||tv.getText().toString().equals(""))
		{
			TextView resolved=(TextView)v.findViewWithTag("isSoveld");
			SpannedString spanned=(SpannedString)resolved.getText();
			// the span object set in setView holds the solved flag
			Integer[] spans=spanned.getSpans(0, spanned.length(), Integer.class);
			// Only non-draft rows reach here, and only they carry this span: 0 opens play, any
			// other value opens the result screen.
			if(spans[0]==0)
			{
				in.setClass(this,SelfPushBoxActivity.class);
			}else
			{
				in.setClass(this,SelfShowResultActivity.class);
			}
		}else
		{
			in.setClass(this,MakeMapActivity.class);
		}
		Bundle extras=new Bundle();
		// id is the row's _id from the adapter, narrowed to int for the receiving activity.
		extras.putInt("_id", (int)id);
		in.putExtras(extras);
		startActivity(in);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info=(AdapterContextMenuInfo)menuInfo;
		menu.setHeaderTitle(this.getString(R.string.mod_private_map));
		menu.add(0,DELETED_ID,0,R.string.del_map);
		// For a CursorAdapter the item is the shared cursor moved to this row, so the column reads
		// below are for the pressed row.
		Cursor cursor=(Cursor)getListAdapter().getItem(info.position);
		if(cursor!=null)
		{
			int index=cursor.getColumnIndex("isdraft");
			String isDraft=cursor.getString(index);
			// Finished maps get upload only while hasuploaded is not 1; drafts get re-edit
			// instead.
			if(!"1".equals(isDraft))
			{
				index=cursor.getColumnIndex("issolved");
				String isSovled=cursor.getString(index);
				if("1".equals(isSovled))
				{
				}
				index=cursor.getColumnIndex("hasuploaded");
				String isUploaded=cursor.getString(index);
				if(!"1".equals(isUploaded))
				{
					menu.add(0,UPLOAD_ID,2,R.string.upload_result);
				}
			}else if("1".equals(isDraft))
			{
				menu.add(0,RE_EDITMAP_ID,1,R.string.re_edit_map);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem aItem) {
		switch(aItem.getItemId())
		{
		case DELETED_ID:
			AdapterView.AdapterContextMenuInfo infos=(AdapterContextMenuInfo)aItem.getMenuInfo();
			// infos.id is the pressed row's _id.
			deleteDraft((int) infos.id);
			break;
		case VIEWRESULT_ID:
		case UPLOAD_ID:
			AdapterView.AdapterContextMenuInfo info=(AdapterContextMenuInfo)aItem.getMenuInfo();
			uploadMap((int) info.id);
			break;
		case RESTART_ID:
			break;
		case RE_EDITMAP_ID:
			AdapterView.AdapterContextMenuInfo editInfo=(AdapterContextMenuInfo)aItem.getMenuInfo();
			startActivity(new Intent(this,MakeMapActivity.class).putExtra("_id",(int) editInfo.id));
			break;
		case ADD_MAP_ID:
			
			break;
		}
		return false;
	}

	private void uploadMap(final int id)
	{
		final String filename=manage.getFileName(id);
		try {
			// The row's file name locates the map under Config.getSelfBasePath(), and the whole
			// .map file is sent as bytes.
			byte[] data=FileUtil.readFileByPath(Config.getSelfBasePath()+File.separator+filename+".map");
			UpdateUploadMap in=new UpdateUploadMap() {
				
				@Override
				public void update(int remoteId) {
					// Stores the returned remoteId on success, then posts the list refresh to
					// mHandler so the cursor swap runs on the UI thread whichever thread calls
					// update.
					manage.updateUploadStateSuccess(id, remoteId);
					mHandler.post(new Runnable() {
						
						@Override
						public void run() {
							MapListAdapter adapter=(MapListAdapter) getListAdapter();
							stopManagingCursor(cursor);
							cursor.close();
							cursor=getCursor();
							startManagingCursor(cursor);
							adapter.changeCursor(cursor);
							adapter.notifyDataSetChanged();
						}
					});
				}
			};
			uploadMapBean.uploadMap(data, in);
		} catch (IOException e) {
			// Reached when the map file cannot be read; the upload is then not started.
			Toast.makeText(this, R.string.upload_map_othererror, Toast.LENGTH_SHORT).show();
		}
		
	}
	private void deleteDraft(final int id)
	{
		// -1 is treated as no row, and no dialog is shown.
		if(id!=-1)
		{
			AlertDialog.Builder builder=new AlertDialog.Builder(this);
			AlertDialog alert=builder.create();
			alert.setTitle(R.string.del_map);
			alert.setMessage(this.getText(R.string.del_map_confirm));
			alert.setButton(AlertDialog.BUTTON_POSITIVE, this.getText(android.R.string.ok),
					new OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The file name is fetched while the row still exists, before the row and the
					// files sharing that name are removed.
					String filename=manage.getFileName(id);
					manage.delPushBoxMapBean(id);
					deleteTheFile(filename);
					Toast.makeText(SelfmakeMapActivity.this, R.string.del_map_success, Toast.LENGTH_SHORT).show();
					MapListAdapter adapter=(MapListAdapter)getListAdapter();
					// The old cursor is closed before being replaced so it is not left open, and
					// the activity manages the new one in its place.
					stopManagingCursor(cursor);
					cursor.close();
					cursor=getCursor();
					startManagingCursor(cursor);
					adapter.changeCursor(cursor);
					adapter.notifyDataSetChanged();
				}
			});
			alert.setButton(AlertDialog.BUTTON_NEGATIVE, this.getText(android.R.string.cancel),
					new OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			alert.show();
		}
	}
	/**
	 * Deletes the .map, .thumb, .draft and .step files of one map, skipping missing ones. An
	 * exception ends the remaining deletions and is swallowed, so the row removal already done in
	 * deleteDraft stays.
	 */
	private void deleteTheFile(String filename)
	{
		try{
			File file=new File(Config.getSelfBasePath()+File.separator+
					filename+".map");
			if(file.exists())
			{
				file.delete();
			}
			file=new File(Config.getSelfBasePath()+File.separator+
					filename+".thumb");
			if(file.exists())
			{
				file.delete();
			}
			file=new File(Config.getSelfBasePath()+File.separator+
					filename+".draft");
			if(file.exists())
			{
				file.delete();
			}
			file=new File(Config.getSelfBasePath()+File.separator+
					filename+".step");
			if(file.exists())
			{
				file.delete();
			}
			
		}catch(Exception e){
		}
	}
	/**
	 * newView inflates a row layout, and bindView refills it through setView each time the view is
	 * reused for another row.
	 */
	private class MapListAdapter extends CursorAdapter
	{

		public MapListAdapter(Context context, Cursor c) {
			super(context, c);
		}

		@Override
		public void bindView(View view, Context context, Cursor corsor) {
			setView((ViewGroup)view, cursor);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return getLayoutInflater().
			inflate(R.layout.selfmake_map_list_item,parent,false);
		}
		private void setView(ViewGroup group,Cursor cursor)
		{
			int index;
			// Every label is cleared and hidden first because row views are reused; otherwise a
			// draft row could keep a solved label from an earlier map, and onListItemClick would
			// misread it.
			TextView isUpload=(TextView)group.findViewWithTag("isUpload");
			isUpload.setVisibility(View.GONE);
			isUpload.setText("");
			TextView isSovled=(TextView)group.findViewWithTag("isSoveld");
			isSovled.setText("");
			isSovled.setVisibility(View.GONE);
			TextView createTime=(TextView)group.findViewWithTag("createTime");
			createTime.setText("");
			TextView isDraft=(TextView)group.findViewWithTag("isDraft");
			isDraft.setText("");
			isDraft.setVisibility(View.GONE);
			index=cursor.getColumnIndex("create_time");
			String createTimeStr=cursor.getString(index);
			
			createTime.setText(SelfmakeMapActivity.this.getText(R.string.map_create_time)+":\n"+createTimeStr);
			index=cursor.getColumnIndex("isdraft");
			int idraft=cursor.getInt(index);
			if(idraft==1)
			{
				// The span object here is idraft, always 1 in this branch; the flags read back in
				// onListItemClick are the ones on the solved label.
				SpannableStringBuilder builder=new SpannableStringBuilder();
				builder.append(SelfmakeMapActivity.this.getText(R.string.map_isdraft));
				builder.setSpan(idraft, 0, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				isDraft.setText(builder);
				isDraft.setVisibility(View.VISIBLE);
			}else{
				index=cursor.getColumnIndex("issolved");
				int solved=cursor.getInt(index);
				SpannableStringBuilder builder=new SpannableStringBuilder();
				String solvedStr=null;
				if(solved==0)
				{
					solvedStr=SelfmakeMapActivity.this.getText(R.string.map_not_resolved).toString();
				}else
				{
					// For example, solved=1 with resolve_time T gives the resolved text followed
					// by "(T)".
					solvedStr=SelfmakeMapActivity.this.getText(R.string.map_resolved).toString();
					int i=cursor.getColumnIndex("resolve_time");
					String reSolvedTimeStr=cursor.getString(i);
					solvedStr=solvedStr.toString()+"("+reSolvedTimeStr+")";
				}
				builder.append(solvedStr);
				// The autoboxed solved value becomes the span object that onListItemClick reads
				// back with getSpans.
				builder.setSpan(solved, 0, solvedStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				isSovled.setText(builder);
				isSovled.setVisibility(View.VISIBLE);
				
				SpannableStringBuilder upBuilder=new SpannableStringBuilder();
				index=cursor.getColumnIndex("hasuploaded");
				int uploaded=cursor.getInt(index);
				String upStr=null;
				if(uploaded==0)
				{
					upStr=SelfmakeMapActivity.this.getText(R.string.map_not_uploaded).toString();
				}else{
					upStr=SelfmakeMapActivity.this.getText(R.string.map_uploaded).toString();
					int i=cursor.getColumnIndex("uploaded_time");
					String uploadedTimeStr=cursor.getString(i);
					upStr=upStr+"("+uploadedTimeStr+")";
				}
				upBuilder.append(upStr);
				upBuilder.setSpan(uploaded, 0, upStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				isUpload.setText(upBuilder);
				isUpload.setVisibility(View.VISIBLE);
			}
			index=cursor.getColumnIndex("name");
			String fileName=cursor.getString(index);
			ImageView thumbImage=(ImageView)group.findViewWithTag("thumbImage");
			// idraft selects which image file holds this row's thumbnail.
			setImageView(thumbImage,fileName,idraft);
			
		}
	}
	
	/**
	 * Returns null on a read error; BitmapFactory also returns null for data it cannot decode, and
	 * setImageView then generates the image instead.
	 */
	private Bitmap readBitmap(File file) {
		InputStream is;
		Bitmap bitmap;
		try {
			is = new FileInputStream(file);
			bitmap = BitmapFactory.decodeStream(is);
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
			bitmap = null;
		}

		return bitmap;
	}
	private void setImageView(final ImageView thumbImage,final String fileName,final int isDrafed){
		String filepath;
		// A reused row view drops the earlier map's image, and a late thumbnail is set only while
		// the view still shows the map it was made for.
		thumbImage.setTag(R.id.thumbImage, fileName);
		thumbImage.setImageDrawable(null);
	// Finished maps use a .thumb image and drafts a .draft image, both beside the .map file.
	if (isDrafed!=1)
	{
		filepath = Config.getSelfBasePath() + File.separator + fileName
				+ ".thumb";
	} else {
		filepath = Config.getSelfBasePath() + File.separator + fileName
				+ ".draft";
	}
	File file = new File(filepath);
	// A stored, decodable image is shown at once and no generation starts.
	if (file.exists()) {
		Bitmap bmp = readBitmap(file);
		if (bmp != null) {
			thumbImage.setImageBitmap(bmp);
			return;
		}
	}
		ImageCallback callback=new ImageCallback() {
			
			@Override
			public void processImage(Bitmap bit) {
				// Compares with the tag set above, so a row rebound to another map meanwhile keeps
				// its new image.
				if(fileName.equals(thumbImage.getTag(R.id.thumbImage)))
				{
					thumbImage.setImageBitmap(bit);
				}
			}
		};
	AsyncGenerateMapThumbImage as = new AsyncGenerateMapThumbImage(
			WIDTH, HEIGHT, callback, this) {

			@Override
			public String getMapFilePath() {
				return Config.getSelfBasePath() + File.separator
						+ fileName + ".map";
			}

			@Override
			public String getThumbNailPath() {

				if (isDrafed!=1)
				{
					return Config.getSelfBasePath() + File.separator + fileName
							+ ".thumb";
				} else {
					return Config.getSelfBasePath() + File.separator + fileName
							+ ".draft";
				}
			}

			@Override
			protected Bitmap generateImage() {
				Bitmap bmp = null;
				// Drafts are parsed, drawn with drawDraftImage and saved to the .draft path; a
				// read error leaves buf null and null is returned. Other maps use the default
				// generation.
				if (isDrafed==1) {
					byte[] buf = null;
					try {
						buf = readFile();
					} catch (IOException e) {
					}
					if (buf != null) {
						Boxmap map = BoxmapUtil.paraArrayToMap(buf);
						String filepath = getThumbNailPath();
						mapThumbnailDraw.setMap(map);
						bmp = mapThumbnailDraw.drawDraftImage();
						generateThumbnail(bmp, filepath);
						
					}
				}else{
					bmp=super.generateImage();
				}
				return bmp;
			}
		};
	as.start();
}
	
	private Cursor getCursor()
	{
		// _id is included because CursorAdapter needs that column; type=2 keeps only these maps.
		return base.query("push_box_table", new String[]{"_id","issolved","isdraft","map_filename"
		,"resolve_time","create_time","name","hasuploaded","uploaded_time"}, "type=2", null, null, null, "create_time desc");
	
	}
	private Thread youmiDelayThread=new Thread()
	{
		public void run() {
			try {
				// Waits briefly, then sends the message through youmiHandle so the ad is shown on
				// the UI thread.
				Thread.sleep(200);
				Message msg=new Message();
				msg.what=SHOW_AD;
				youmiHandle.sendMessage(msg);
			} catch (InterruptedException e) {
				Log.d(getClass().getName(), "", e);
			}
		};
	};
	private Handler youmiHandle=new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			if(msg.what==SHOW_AD)
			{
				Random ran=new Random(System.currentTimeMillis());
				// nextInt(99) yields 0 to 98, so 20 of 99 values pass, about a 20% chance each
				// time the activity is created.
				if(ran.nextInt(99)<20)
				{
					youmi.showYoumi(Position.top, Color.WHITE,Color.BLACK, 170);
				}
			}
			super.handleMessage(msg);
		}
	};
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result=super.onCreateOptionsMenu(menu);
		menu.add(0, ADD_MAP_ID, 0, R.string.add_map).setIcon(android.R.drawable.ic_menu_add);
		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId())
		{
		case ADD_MAP_ID:
			Intent addIntent=new Intent();
			// No _id extra is added here, unlike re-edit, which passes the row's _id.
			addIntent.setClass(this, MakeMapActivity.class);
			startActivity(addIntent);
			break;
		}
		return super.onOptionsItemSelected(item);
	}
}
