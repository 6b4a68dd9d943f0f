/*
 * Shows one message-box row per nickname, loaded from the network through DownloadMsg and parsed
 * by ParaDownloadMsg. The paging and list lifecycle come from AbstractListActivity, which calls
 * the overridden hooks here. SiteMessageBoxAdapter merges each batch by id, so a reloaded entry
 * replaces its old row, and entries at or after the last access time go to the top. Tapping a row
 * opens SiteMessageActivity for that entry's id. The alertMsg dialog sends the user to
 * OptionActivity and closes this screen.
 */
package org.norvalio.pushbox.activity2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.norvalio.pushbox.R;
import org.norvalio.pushbox.activity.OptionActivity;
import org.norvalio.pushbox.config.Config;
import org.norvalio.pushbox.download.DownloadMsg;
import org.norvalio.pushbox.download.ParaDownloadMsg;
import org.norvalio.pushbox.model.LastTimeIdInterface;
import org.norvalio.pushbox.model.MessageBoxBean;
import org.norvalio.pushbox.model.SelfMessage;

public class SiteMessageBoxActivity extends AbstractListActivity{

	/**
	 * Set in onCreate and used by loadContentFromNet, so no load can run before onCreate.
	 */
	private DownloadMsg download;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.label_message);
		download = new DownloadMsg(this);
		getListView().setOnItemClickListener(new MessageListItemClickListenner());
	}

	@Override
	protected void alertMsg() {
		
		// Both OK and Back lead to the same place: OptionActivity is started and this activity
		// finishes.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog dialog = builder.create();
        dialog.setTitle(R.string.msg);
        dialog.setMessage(getText(R.string.input_nickname_first));
        
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener(){

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				boolean ret = false;
				// Back on the dialog goes to the options screen and closes this activity, the same
				// as OK, once, when the key comes up. Returning true consumes the key, so the
				// dialog does not just dismiss and leave this list open.
				if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP){
					Intent in = new Intent();
					in.setClass(SiteMessageBoxActivity.this, OptionActivity.class);
					startActivity(in);
					SiteMessageBoxActivity.this.finish();
					ret = true;
				}
				return ret;
			}
        	
        });
        
        // BUTTON1 is the dialog's first (positive) button slot.
        dialog.setButton(DialogInterface.BUTTON1, getText(android.R.string.ok),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	Intent in = new Intent();
					in.setClass(SiteMessageBoxActivity.this, OptionActivity.class);
					startActivity(in);
					SiteMessageBoxActivity.this.finish();
                }
        });
        
        dialog.show();
	}

	@Override
	protected UserMapAdapter createAdapter() {
		return new SiteMessageBoxAdapter(new LinkedList<LastTimeIdInterface>());
	}

	@Override
	protected View layoutView(int position, View convertView,
			ViewGroup parent, LastTimeIdInterface beanIn) {
		// A new row is inflated on every call; convertView is not reused. The time is shown to the
		// second.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		MessageBoxBean item = (MessageBoxBean)beanIn;
		ViewGroup theParent = (ViewGroup)getLayoutInflater().inflate(R.layout.site_mesagebox_activity_item, parent, false);
		TextView title = (TextView)theParent.findViewById(R.id.resolved_msg);
		TextView time = (TextView)theParent.findViewById(R.id.resolve_time);
		TextView summary = (TextView)theParent.findViewById(R.id.summary);
		title.setText(changeMsgToStr(item));
		summary.setText(item.getSummary());
		time.setText(sdf.format(item.getTime()));
		return theParent;
	}

	/**
	 * Example: nickname "ann" with 2 unread of 5 gives "ann(2/5)" followed by the unread label in
	 * parentheses. With 0 unread it is just "ann(0/5)".
	 */
	private String changeMsgToStr(MessageBoxBean item){
		String ret = "";
		ret += item.getNickName();
		ret += "(" + item.getUnreadCount() + "/" + item.getTotalCount() + ")";
		if(item.getUnreadCount() > 0){
			ret += "(" + getText(R.string.message_board_activity_unread) + ")";
		}
		return ret;
	}
	
	private class SiteMessageBoxAdapter extends UserMapAdapter{
	
		public SiteMessageBoxAdapter(List<LastTimeIdInterface> list){
			super(list);
		}

		@Override
		public void addMapUserBean(List<LastTimeIdInterface> usersIn) {
			if(usersIn == null){
				return ;
			}
			Date last = getLastAccessTime();
			int top = 0;
			for(Iterator itr = usersIn.iterator();
				itr.hasNext();){
				LastTimeIdInterface net = (LastTimeIdInterface)itr.next();
				// Any existing row with the same id is dropped first, so reloading the whole list
				// never duplicates rows. Example: the list holds [A(1), B(2)] and B(2) arrives
				// dated after the last access time. The old B is removed and the new one is
				// inserted at index 0.
				remove(net.getId());
				// With no last access time every entry is appended in the order received.
				// Otherwise entries dated at or after it go to the top, kept in the order received.
				if(last == null || net.getTime().before(last)){
					resoveUserList.add(net);
				}else{
					// top counts the new entries placed so far. If X then Y are both new, X lands
					// at 0 and Y at 1.
					resoveUserList.add(top++, net);
				}
			}
		}
		
		/**
		 * Removes every entry with that id, not just the first match.
		 */
		private void remove(int id){
			for(Iterator itr = resoveUserList.iterator();
				itr.hasNext();){
				LastTimeIdInterface in = (LastTimeIdInterface)itr.next();
				if(in.getId() == id){
					itr.remove();
				}
			}
		}
		
	}
		
	@Override
	protected String loadContentFromNet(Date time) {
		// A nickname must already be saved, because readSelfMessage returns null when none is
		// stored.
		SelfMessage self = Config.readSelfMessage(this);
		// The request asks for everything shown plus one page. For example, 20 rows shown asks for
		// 30. The rows already held come back again and are merged by id in addMapUserBean.
		int size = userMapAdapter.getCount();
		return download.downMsgBoxStr(self.getNickName(), size + Config.PAGESIZE);
	}

	@Override
	protected int isHasMoreData(String ret) {
		return ParaDownloadMsg.isHasMoreMsgBox(ret);
	}

	@Override
	protected List paraData(String content) {
		return ParaDownloadMsg.paraMessageBox(content);
	}

	@Override
	protected boolean needDialog() {
		return true;
	}
	
	private class MessageListItemClickListenner implements AdapterView.OnItemClickListener{

		@Override
		public void onItemClick(AdapterView<?> l, View v, int position,
				long id) {
			// Rows in this list are MessageBoxBean items. The id travels under the "_id" extra.
			MessageBoxBean bean = (MessageBoxBean)l.getItemAtPosition(position);
			Intent in = new Intent();
			Bundle mBundle = new Bundle();
			mBundle.putInt("_id", bean.getId());
			in.putExtras(mBundle);
			in.setClass(SiteMessageBoxActivity.this, SiteMessageActivity.class);
			startActivity(in);
		}
		
	}
}
