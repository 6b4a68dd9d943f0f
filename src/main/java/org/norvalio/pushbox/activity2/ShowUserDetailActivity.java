/*
 * Shows one user's profile. onStart reads the user id and nick name from the intent, and a worker
 * thread downloads the user info by nick name and parses it into userBean. A post on mHandler then
 * fills six text views on the UI thread. On failure an alert offers a retry or closes the screen,
 * and the send-message button opens SiteMessageActivity for this user's id.
 */
package org.norvalio.pushbox.activity2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.norvalio.pushbox.R;
import org.norvalio.pushbox.download.DownloadUserInfo;
import org.norvalio.pushbox.download.ParaDownloadRetValue;
import org.norvalio.pushbox.model.UserInfoBean;

public class ShowUserDetailActivity extends Activity {
	private DownloadUserInfo download=null;
	private Handler mHandler=new Handler();
	private ProgressDialog progress;
	private String nickName;
	private int userId=-1;
	private UserInfoBean userBean;
	private Button sendMsgButton;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Created before super.onCreate, so it exists before any later lifecycle step uses it.
		download=new DownloadUserInfo(this,null);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_user_detail_activity);
		
		sendMsgButton=(Button)findViewById(R.id.sendMsg);
		sendMsgButton.setOnClickListener(new ButtonOnClickListener());
	}
	
	@Override
	public void onStart(){
		super.onStart();
		Intent intent=getIntent();
		Bundle bundle=intent.getExtras();
		
		// getExtras() must not be null. The download repeats each time onStart runs.
		userId=bundle.getInt("_id");
		nickName=bundle.getString("nick_name");
		
		readDataFromNet();
	}
	
	private void readDataFromNet(){
		progress=new ProgressDialog(ShowUserDetailActivity.this);		
		progress.setTitle(R.string.show_user_detail_activity);
		progress.setMessage(getText(R.string.show_user_detail_activity_loading));
		progress.show();
		final ProgressDialog shown=progress;
		
		Thread thread=new Thread(){
			@Override
			public void run() {				
				// The lookup uses the nick name, not userId; userId is only passed on by the
				// send-message button.
				String ret=download.readUserStr(nickName);
				// Dismissed before the result is checked, so the dialog closes on both paths. Each
				// thread dismisses the dialog it was started with.
				shown.dismiss();
				if(ret==null){
					readMessageError();					
				}else{
					// A null parse result shows the same retry alert as a failed download.
					userBean=ParaDownloadRetValue.paraUserInfo(ret);
					if(userBean==null){
						readMessageError();
					}else{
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
	
	private void setViewData(){		
		TextView showNick=(TextView)findViewById(R.id.showNick);
		TextView showRegtime=(TextView)findViewById(R.id.showRegtime);
		TextView showMyUpload=(TextView)findViewById(R.id.showMyUpload);
		TextView showMyResolved=(TextView)findViewById(R.id.showMyResolved);
		TextView showMyQuesstion=(TextView)findViewById(R.id.showMyQuesstion);
		TextView showMyAnswer=(TextView)findViewById(R.id.showMyAnswer);
		
		// The nick name comes from the intent extras; the other five fields come from the
		// downloaded bean.
		showNick.setText(nickName);
		showRegtime.setText(userBean.getRegtime());
		showMyUpload.setText(userBean.getMyUploadCount());
		showMyResolved.setText(userBean.getMyResolvedCount());
		showMyQuesstion.setText(userBean.getMyQuesstionCount());
		showMyAnswer.setText(userBean.getMyAnswerCount());
	}
	
	private void readMessageError(){
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(ShowUserDetailActivity.this);
				AlertDialog alert = builder.create();
				alert.setTitle(R.string.error);
				alert.setMessage(getText(R.string.read_net_error));
				alert.setButton(DialogInterface.BUTTON_POSITIVE,
						getText(android.R.string.ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {									
								// OK starts a fresh download with a new progress dialog and a new
								// thread.
								readDataFromNet();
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
				if(!isFinishing())
					alert.show();
			}			
		});
	}
	
	protected class ButtonOnClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			if(v==sendMsgButton){
				Intent in=new Intent();
				Bundle b=new Bundle();
				// The user id goes under "_id", which SiteMessageActivity reads as its boxId.
				b.putInt("_id", userId);
				in.putExtras(b);
				in.setClass(ShowUserDetailActivity.this, SiteMessageActivity.class);
				ShowUserDetailActivity.this.startActivity(in);
			}
		}
	}
}
