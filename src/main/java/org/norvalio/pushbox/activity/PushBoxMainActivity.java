/*
 * The main menu: a grid of eight icon and label entries built by MainActivityAdapter. Each entry's
 * item id is its drawable resource id, and the click listener switches on that id to open the
 * matching activity or show help. onCreate also registers the TimerReceiver alarm and starts the
 * notify service.
 */
package org.norvalio.pushbox.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.norvalio.pushbox.R;
import org.norvalio.pushbox.activity2.SiteMessageBoxActivity;
import org.norvalio.pushbox.model.Pair;
import org.norvalio.pushbox.notify.NotifyUtil;
import org.norvalio.pushbox.receiver.TimerReceiver;

public class PushBoxMainActivity  extends Activity{
	
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.push_box_main_activity);
		GridView gv = (GridView) findViewById(R.id.main_menu_grid_view);
		MainActivityAdapter adapter = new MainActivityAdapter();
		gv.setAdapter(adapter);
		//在控件初始化完成后调用
		gv.setOnItemClickListener(new OnItemClickListener());
		//注册提醒服务
		NotifyUtil.registerReceiverAlarm(this,TimerReceiver.class);
		//启动提醒
		NotifyUtil.startNotifyService(this);
	}
	
	//显示帮助
	private void showHelp(){
		// The help dialog has no buttons. Because it is cancelable, back or an outside touch
		// dismisses it.
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setCancelable(true);
		b.setTitle(R.string.help_dialog_title);
		b.setMessage(R.string.help_dialog_content);
		b.show();
	}
	
	private class MainActivityAdapter extends BaseAdapter{
	
		/**
		 * In each Pair, first is the drawable id, used both as the icon and as the item id, and
		 * second is the label's string id. List order is grid order.
		 */
		private List<Pair<Integer,Integer>> itemList;
		public MainActivityAdapter(){
			super();
			itemList =new ArrayList<Pair<Integer,Integer>>();
			
			//设置本地经典地图
			Pair<Integer,Integer> classicPair = new Pair<Integer,Integer>();
			classicPair.first = R.drawable.mod_btn_classic;
			classicPair.second = R.string.mod_classic_map;
			itemList.add(classicPair);
			
			//设置自创地图
			Pair<Integer,Integer> privatePair = new Pair<Integer,Integer>();
			privatePair.first = R.drawable.mod_btn_private;
			privatePair.second = R.string.mod_private_map;
			itemList.add(privatePair);
			
			//设置网络地图
			Pair<Integer,Integer> internetPair = new Pair<Integer,Integer>();
			internetPair.first = R.drawable.mod_btn_internet;
			internetPair.second = R.string.mod_internet_map;
			itemList.add(internetPair);
			
			//设置提问地图
			Pair<Integer,Integer> questionPair = new Pair<Integer,Integer>();
			questionPair.first = R.drawable.mod_btn_question;
			questionPair.second = R.string.mod_question_map;
			itemList.add(questionPair);
			
			//设置讯箱
			Pair<Integer,Integer> messagePair = new Pair<Integer,Integer>();
			messagePair.first = R.drawable.mod_btn_message;
			messagePair.second = R.string.mod_message;
			itemList.add(messagePair);
			
			//设置选项
			Pair<Integer,Integer> settingPair = new Pair<Integer,Integer>();
			settingPair.first = R.drawable.mod_btn_setting;
			settingPair.second = R.string.mod_setting;
			itemList.add(settingPair);
			
			//设置回复
			Pair<Integer,Integer> replyPair = new Pair<Integer,Integer>();
			replyPair.first = R.drawable.mod_btn_reply;
			replyPair.second = R.string.mod_reply;
			itemList.add(replyPair);
			
			//设置帮助视图
			Pair<Integer,Integer> helpPair = new Pair<Integer,Integer>();
			helpPair.first = R.drawable.mod_btn_help;
			helpPair.second = R.string.mod_help;
			itemList.add(helpPair);
		}
		
		public int getCount() {
			return itemList.size();
		}
		
		public Object getItem(int index) {
			return itemList.get(index);
		}
		
		public long getItemId(int index) {
			// Returns the drawable id, not the position. A new entry therefore also needs a
			// matching case in OnItemClickListener, or clicking it does nothing.
			return itemList.get(index).first;
		}
		
		/**
		 * convertView is ignored, so a new icon-over-label layout is built on every call.
		 */
		public View getView(int index, View convertView, ViewGroup parent) {
			Pair<Integer,Integer> itemPair = itemList.get(index);
			LinearLayout layout = new LinearLayout(PushBoxMainActivity.this);
			layout.setOrientation(LinearLayout.VERTICAL);
			
			//图标
			LinearLayout.LayoutParams p1 = new android.widget.LinearLayout.LayoutParams(
					android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
					android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
			p1.gravity = Gravity.CENTER_HORIZONTAL;
			ImageView iv = new ImageView(PushBoxMainActivity.this);
			// The icon is set as the ImageView background, so it is drawn at the view's
			// wrap-content size.
			iv.setBackgroundResource(itemPair.first);
			iv.setLayoutParams(p1);
			
			//文字类容
			LinearLayout.LayoutParams p2 = new android.widget.LinearLayout.LayoutParams(
					android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
					android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
			p2.gravity = Gravity.CENTER_HORIZONTAL;
			TextView tv = new TextView(PushBoxMainActivity.this);
			// setText with an int resolves the string resource id stored in second.
			tv.setText(itemPair.second);
			tv.setTextColor(Color.WHITE);
			tv.setLayoutParams(p2);
			
			layout.addView(iv);
			layout.addView(tv);
			return layout;
		}
	}
	
	public class OnItemClickListener implements android.widget.AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
			Intent intent = new Intent();
			Class<?> toActivity = null;
			// The id narrows back to int without loss, because it came from the Integer drawable
			// id in getItemId.
			switch (Long.valueOf(id).intValue()) {

			// 经典关卡-->静态地图
			case R.drawable.mod_btn_classic:
				toActivity = ClassicMapActivity.class;
				break;
			// 自创关卡-->用户自创地图包管理
			case R.drawable.mod_btn_private:
				toActivity = SelfmakeMapActivity.class;
				break;

			// 网络关卡-->用户上传地图包管理
			case R.drawable.mod_btn_internet:
				toActivity = NetUserMapActivity.class;
				break;
			// 疑难杂症-->在线交流提问地图管理
			case R.drawable.mod_btn_question:
				toActivity = QuesstionMapActivity.class;
				break;
			// 用户讯箱-->用户消息管理
			case R.drawable.mod_btn_message:
				toActivity = SiteMessageBoxActivity.class;
				break;
			case R.drawable.mod_btn_setting:
				toActivity = OptionActivity.class;
				break;
			case R.drawable.mod_btn_reply:
				toActivity = ContactUsActivity.class;
				break;
			case R.drawable.mod_btn_help:
				// Help shows a dialog and returns early, so no activity is started.
				showHelp();
				return;
			}
			// An id matching no case leaves toActivity null, and nothing is launched.
			if (null != toActivity) {
				intent.setClass(PushBoxMainActivity.this, toActivity);
				startActivity(intent);
			}
		}
	}
}
