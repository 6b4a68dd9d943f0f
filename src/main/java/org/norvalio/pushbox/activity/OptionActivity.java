/*
 * A settings screen with three buttons: add a nickname, update the password, and switch
 * notifications on or off. On creation it reads the stored self message. With none saved it shows
 * the nickname area. Otherwise it fetches user details through DownloadUserInfo and fills the info
 * table in that callback. After a nickname is added, the UpdateNick callback posts to a Handler,
 * which rereads the stored self message and refreshes the table. The notify button flips the
 * stored NotifyConfigBean flag and relabels itself from the saved config.
 */
package org.norvalio.pushbox.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import org.norvalio.pushbox.R;
import org.norvalio.pushbox.config.Config;
import org.norvalio.pushbox.download.DownloadUserInfo;
import org.norvalio.pushbox.model.NotifyConfigBean;
import org.norvalio.pushbox.model.SelfMessage;
import org.norvalio.pushbox.model.UserInfoBean;
import org.norvalio.pushbox.notify.NotifyUtil;
import org.norvalio.pushbox.upload.UploadMap;

/**
 * 设置Activity
 *
 */
public class OptionActivity extends Activity {
	/**
	 * The click listener tells the buttons apart by comparing these references by identity.
	 */
	private Button addNickButton;
	private Button updatePassButton;
	private Button notifyButton;
	/**
	 * Passed to addNickName. It is assigned at the end of onCreate, before any click can occur.
	 */
	private UploadMap.UpdateNick updateNick;
	//用于添加用户昵称等基本信息处理类
	private UploadMap uploadMap;
	//用于处理添加用户信息异步查询用户详细信息的处理器
	private Handler handler = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//设置布局
		super.setContentView(R.layout.option_activity);
		uploadMap = new UploadMap(this);
		 //添加昵称按钮
		addNickButton = (Button)findViewById(R.id.addNick);
		// Each button gets its own listener instance, but all of them dispatch on the clicked
		// view.
		addNickButton.setOnClickListener(new ButtonOnClickListener());
		//修改密码按钮
		updatePassButton = (Button)findViewById(R.id.updatePass);
		updatePassButton.setOnClickListener(new ButtonOnClickListener());
		//开启、关闭通知按钮
		notifyButton = (Button)findViewById(R.id.notify);
		notifyButton.setOnClickListener(new ButtonOnClickListener());
		//设置开启、关闭通知按钮状态
		setButtonState();
		
		//加载用户详细信息
		SelfMessage selfMessage = Config.readSelfMessage(this);
		// With no saved self message, the nickname entry area is shown and the info table is
		// hidden.
		if(selfMessage == null){
			hiddenTable();
		}else{
			showTable(selfMessage.getNickName());
		}
		// A no-argument Handler binds to the creating thread's looper, here the UI thread, so
		// handleMessage may touch views.
		handler = new Handler(){
			public void handleMessage(Message msg) {
				SelfMessage selfMessage = Config.readSelfMessage(OptionActivity.this);
				// Rereads the self message saved by the nickname step, so the table shows the
				// newly added nickname.
				showTable(selfMessage.getNickName());
			};
		};
		
		//添加用户回调更新用户信息
		updateNick = new UploadMap.UpdateNick() {
			
			public void update() {
				// Posting a message moves the refresh onto the handler's thread, whatever thread
				// calls update.
				handler.sendEmptyMessage(0);
			}
		};
	
	}
	
	/**
	 * 设置开启、关闭通知按钮状态
	 */
	private void setButtonState(){
		NotifyConfigBean nc = Config.readNotifyConfigBean(this);
		// Any value other than OPENNOTIFY counts as off, so the button then offers to open
		// notifications.
		if(!nc.getIsOpenNotify().equals(NotifyConfigBean.OPENNOTIFY)){
			notifyButton.setText(getText(R.string.option_activity_open_notify));
		}else{
			notifyButton.setText(getText(R.string.option_activity_close_notify));
		}
	}
	
	/**
	 * 用户详细信息刷新
	 * @param nickName	显示的昵称
	 *
	 */
	private void showTable(String nickName){
		// The table is filled only when DownloadUserInfo calls back with the user's details, not
		// when readUserInfo returns.
		DownloadUserInfo.UpadateView updateView = new DownloadUserInfo.UpadateView() {
			
			public void update(UserInfoBean uib) {
				showTableOperation(uib);
			}
		};
		DownloadUserInfo downUserInfo = new DownloadUserInfo(this, updateView);
		downUserInfo.readUserInfo(nickName);
	}
	
	/**
	 * 更新Table
	 * @param uib 显示用户详细信息
	 *
	 */
	private void showTableOperation(UserInfoBean uib){
		// Showing the details hides the nickname area and reveals the table, the reverse of
		// hiddenTable.
		LinearLayout ll = (LinearLayout)this.findViewById(R.id.mynick);
		ll.setVisibility(View.GONE);
		
		TableLayout tableLayout = (TableLayout)this.findViewById(R.id.myinfo);
		tableLayout.setVisibility(View.VISIBLE);
		
		TextView tnick = (TextView)this.findViewById(R.id.showNick);
		TextView tregtime = (TextView)this.findViewById(R.id.showRegtime);
		TextView thaspass = (TextView)this.findViewById(R.id.showHaspass);
		TextView tcreate = (TextView)this.findViewById(R.id.showMyCreate);
		TextView tupload = (TextView)this.findViewById(R.id.showMyUpload);
		TextView tresolved = (TextView)this.findViewById(R.id.showMyResolved);
		TextView tquesstion = (TextView)this.findViewById(R.id.showMyQuesstion);
		TextView tanswer = (TextView)this.findViewById(R.id.showMyAnswer);
		
		tnick.setText(uib.getNickName());
		tregtime.setText(uib.getRegtime());
		thaspass.setText(uib.getMyPassCount());
		tcreate.setText(uib.getMyCreateCount());
		tupload.setText(uib.getMyUploadCount());
		tresolved.setText(uib.getMyResolvedCount());
		tquesstion.setText(uib.getMyQuesstionCount());
		tanswer.setText(uib.getMyAnswerCount());
	}
	
	/**
	 * 隐藏Table
	 * 
	 */
	private void hiddenTable(){
		TableLayout tableLayout = (TableLayout)this.findViewById(R.id.myinfo);
		tableLayout.setVisibility(View.GONE);
		
		LinearLayout ll = (LinearLayout)this.findViewById(R.id.mynick);
		ll.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * 按钮监听器，相应按钮点击事件
	 *
	 */
	protected class ButtonOnClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			
			// The button fields are set in onCreate before the listeners are attached, so the
			// identity checks always have targets.
			if(v == addNickButton){
				uploadMap.addNickName(updateNick);
			}else if(v == updatePassButton){
				uploadMap.updatePass();
			}else if(v == notifyButton){
				NotifyConfigBean nc = Config.readNotifyConfigBean( OptionActivity.this);
				// Toggles the stored flag. Only switching on starts the notify service; switching
				// off just saves the flag.
				if(!nc.getIsOpenNotify().equals(NotifyConfigBean.OPENNOTIFY)){
					nc.setIsOpenNotify(NotifyConfigBean.OPENNOTIFY);
					NotifyUtil.startNotifyService(OptionActivity.this);
				}else{
					nc.setIsOpenNotify(NotifyConfigBean.UNOPENNOTIFY);
				}
				// The config is saved before setButtonState, which rereads it to pick the new
				// label.
				Config.writeNotifyConfigBean(OptionActivity.this, nc);
				setButtonState();
			}
		}
	}
}
