/*
 * Shows the message list for one "_id", kept as boxId, on top of AbstractSendListActivity. Without
 * a saved SelfMessage it runs only superOncreate and shows an alert that sends the user to the
 * options screen. With one, it clears any launching notification, reads boxId and loads the newest
 * page. The overridden methods fetch pages of Config.PAGESIZE by the user's own nick name, boxId
 * and a date, parse them, show and dismiss the progress dialog, send text and build each row view.
 */
package org.norvalio.pushbox.activity2;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.norvalio.pushbox.R;
import org.norvalio.pushbox.activity.OptionActivity;
import org.norvalio.pushbox.config.Config;
import org.norvalio.pushbox.download.DownloadMsg;
import org.norvalio.pushbox.download.ParaDownloadMsg;
import org.norvalio.pushbox.model.LastTimeIdInterface;
import org.norvalio.pushbox.model.MessageBean;
import org.norvalio.pushbox.model.SelfMessage;

public class SiteMessageActivity extends AbstractSendListActivity{
	private ProgressDialog progressDialog;
	private DownloadMsg down=null;
	private int boxId=-1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {	
		SelfMessage self=Config.readSelfMessage(this);
		// A null SelfMessage means no nick name has been saved yet, which the alert asks for.
		if(self==null){
			// In this branch down and boxId stay unset, and only the alert is shown.
			super.superOncreate(savedInstanceState);
			alertMsg();
		}else{
			// Assigned before super.onCreate runs.
			down=new DownloadMsg(this);
			super.onCreate(savedInstanceState);
			this.setTitle(R.string.label_message);
			
			int noti_tag=this.getIntent().getIntExtra("__NOTIFY_TAG__",-1);
			if(noti_tag>=0){
				NotificationManager nm=(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
				nm.cancel("__NOTIFY_TAG__", noti_tag);
			}
			
			Intent intent=this.getIntent();
			Bundle bundle=intent.getExtras();
			// getExtras() must not be null on this path.
			boxId=bundle.getInt("_id");
			
			loadNewstTList();
		}
	}
	
	private void alertMsg() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		AlertDialog dialog = builder.create();
		dialog.setTitle(R.string.msg);
		dialog.setMessage(getText(R.string.input_nickname_first));
		// The back key acts like OK when it comes up: it opens options, finishes this screen and
		// returns true to consume the key.
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				boolean ret = false;
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
					Intent in = new Intent();
					in.setClass(SiteMessageActivity.this, OptionActivity.class);
					startActivity(in);
					finish();
					ret = true;
				}
				return ret;
			}
		});
		dialog.setButton(AlertDialog.BUTTON_POSITIVE, getText(android.R.string.ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent in = new Intent();
						in.setClass(SiteMessageActivity.this, OptionActivity.class);
						startActivity(in);
						finish();
					}
				});
		dialog.show();
	}
	
	@Override
	protected int isHasMoreResult(String content) {
		return ParaDownloadMsg.isHasMoreMsg(content);
	}
	@Override
	protected List pareMoreResult(String content) {
		return ParaDownloadMsg.paraMessage(content);
	}
	
	@Override
	protected String loadEarlyStrFromNet(Date date) {
		SelfMessage self=Config.readSelfMessage(this);
		// SelfMessage is read again on each call; onCreate set down only when it was non-null.
		return down.downEarlyMsgStr(self.getNickName(),boxId,date,Config.PAGESIZE);
	}
	
	@Override
	protected String loadNewestStrFromNet(Date date) {
		SelfMessage self=Config.readSelfMessage(this);
		return down.downNewMsgStr(self.getNickName(),boxId, date,Config.PAGESIZE);
	}
	
	@Override
	protected void showNewestProgressBar() {
		// progressDialog is assigned only inside this posted runnable. dimissNewestProgressBar posts
		// to the same handler, so the dialog is always made before it is dismissed.
		mHandler.post(new Runnable(){
			@Override
			public void run() {
				progressDialog=new ProgressDialog(SiteMessageActivity.this);
				progressDialog.setTitle(R.string.abstract_sendlist_activity_loadmsg);
				progressDialog.setMessage(getText(R.string.abstract_sendlist_activity_loadnetdata_loading));
				progressDialog.show();
			}			
		});	
	}
	
	@Override
	protected void dimissNewestProgressBar() {
		mHandler.post(new Runnable(){
			@Override
			public void run() {
				progressDialog.dismiss();
			}
		});
	}
	
	@Override
	protected boolean sendMsgOperation(String content){
		// Sends the text to the same boxId used to load the list and returns the success flag from
		// DownloadMsg.
		return down.sendMsg(boxId, content);
	}
	
	@Override
	protected View getListView(int position, View convertView, ViewGroup parent,
			LastTimeIdInterface bean) {
		// A new formatter is made for each row.
		SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		MessageBean item=(MessageBean)bean;
		
		// A new row is inflated each time; convertView is not reused.
		ViewGroup theParent = (ViewGroup) getLayoutInflater().inflate(
				R.layout.site_message_activity_item, parent, false);
		
		TextView title=(TextView)theParent.findViewById(R.id.msg_nick);
		title.setText(changeMsgToStrTitle(item));
		
		TextView content=(TextView)theParent.findViewById(R.id.msg_content);
		content.setText(item.getContent());
		
		TextView updateTime=(TextView)theParent.findViewById(R.id.update_time);
		updateTime.setText(sdf.format(item.getTime()));
		
		return theParent;
	}
	
	/**
	 * The title is the sender's nick name, followed by the "me" marker when it equals the user's
	 * own saved nick name. With an own nick of "u1", a message from "u1" gets a title of "u1(" +
	 * the me text + ")", and one from "u2" gets just "u2".
	 */
	private String changeMsgToStrTitle(MessageBean item){
		String str="";		
		str+=item.getNickName();
		SelfMessage self=Config.readSelfMessage(this);
		
		if(self.getNickName().equals(item.getNickName())){
			str+="("+getText(R.string.message_board_activity_me)+")";			
		}		
		return str;
	}
}
