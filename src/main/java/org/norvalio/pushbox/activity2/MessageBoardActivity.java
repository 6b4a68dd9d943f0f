/*
 * Shows the comment board of one map as a time-paged list and lets the user post a comment to it.
 * onCreate reads the map id from the "_id" extra, builds the downloader and the comment sender,
 * then starts the first load. The inherited list logic calls back into the two loaders, the
 * has-more check and the parser here, and getListView builds each row. Every network call and the
 * posted comment are scoped by map_id, which stays -1 until onCreate sets it.
 */
package org.norvalio.pushbox.activity2;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.norvalio.pushbox.R;
import org.norvalio.pushbox.config.Config;
import org.norvalio.pushbox.download.DownloadMap;
import org.norvalio.pushbox.download.ParaDownloadRetValue;
import org.norvalio.pushbox.model.LastTimeIdInterface;
import org.norvalio.pushbox.model.MessageBoardBean;
import org.norvalio.pushbox.model.SelfMessage;
import org.norvalio.pushbox.upload.SendComments;

/**
 * 这是意见列表界面.<br />
 * 
 * 
 */
public class MessageBoardActivity extends AbstractSendListActivity {
	private DownloadMap downloadMap;
	private SendComments sendComments;
	private int map_id = -1;
	private ProgressDialog progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.label_map_comment);
		Intent intent = getIntent();
		// The intent must carry extras here; if "_id" is absent, Bundle.getInt returns 0.
		map_id = intent.getExtras().getInt("_id");

		downloadMap = new DownloadMap(this);
		sendComments = new SendComments(this);

		// Runs after downloadMap and map_id are set, because loadNewestStrFromNet and
		// loadEarlyStrFromNet read both.
		loadNewstTList();
	}

	@Override
	protected void showNewestProgressBar() {
		mHandler.post(new Runnable() {

			public void run() {
				// Each call makes a new dialog that replaces the field, so dimissNewestProgressBar
				// closes only the latest one.
				progressDialog = new ProgressDialog(MessageBoardActivity.this);
				progressDialog
						.setTitle(R.string.abstract_sendlist_activity_loadmsg);
				progressDialog
						.setMessage(MessageBoardActivity.this
								.getText(R.string.abstract_sendlist_activity_loadnetdata_loading));
				progressDialog.show();
			}
		});
	}

	@Override
	protected void dimissNewestProgressBar() {
		// Posted to the same handler as showNewestProgressBar, so the dialog is made before it is
		// dismissed.
		mHandler.post(new Runnable() {
			public void run() {
				progressDialog.dismiss();
			}
		});
	}

	@Override
	protected View getListView(int position, View convertView,
			ViewGroup parent, LastTimeIdInterface bean) {
		// A fresh row is inflated for each position and convertView is not reused; the time is
		// shown in a 24-hour pattern with seconds.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		MessageBoardBean item = (MessageBoardBean) bean;
		ViewGroup theParent = (ViewGroup) getLayoutInflater().inflate(
				R.layout.message_board_activity_item, parent, false);
		TextView evaTitle = (TextView) theParent
				.findViewById(R.id.evaluation_title);
		evaTitle.setText(changeMsgToStrTitle(item));

		TextView evaContent = (TextView) theParent
				.findViewById(R.id.evaluation_content);
		evaContent.setText(changeMsgToStrContent(item));

		TextView updateTime = (TextView) theParent
				.findViewById(R.id.update_time);
		updateTime.setText(sdf.format(item.getTime()));

		return theParent;
	}

	private String changeMsgToStrTitle(MessageBoardBean item) {
		String str = "";
		str += getText(R.string.message_board_activity_evalor_label) + ":";
		String nickName = item.getNickName();
		SelfMessage self = Config.readSelfMessage(this);
		// Marks the user's own entries: when the stored self profile has the same nickname, the
		// "me" label is appended in brackets, so the title reads "<label>:<nick>(<me>)".
		if (self != null && self.getNickName().equals(nickName)) {
			nickName = nickName + "("
					+ getText(R.string.message_board_activity_me) + ")";
		}
		str += nickName;
		return str;
	}

	private String changeMsgToStrContent(MessageBoardBean item) {
		String str = "";
		str += getText(R.string.message_board_activity_content_label) + ":";
		str += item.getContent();
		return str;
	}

	@Override
	protected String loadEarlyStrFromNet(Date date) {
		// Both loaders pass the same map id, date and Config.PAGESIZE; they differ only in which
		// download method they call.
		return downloadMap.downloadEarlyMessageBoardListStr(map_id, date,
				Config.PAGESIZE);
	}

	@Override
	protected int isHasMoreResult(String content) {
		return ParaDownloadRetValue.isHasMoreNetMap(content);
	}

	@Override
	protected List pareMoreResult(String content) {
		return ParaDownloadRetValue.paraMessageBoardBean(content);
	}

	@Override
	protected String loadNewestStrFromNet(Date date) {
		return downloadMap.downloadNewestMessageBoardListStr(map_id, date,
				Config.PAGESIZE);
	}

	@Override
	protected boolean sendMsgOperation(String msg) {
		return sendComments.sendComments(map_id, msg);
	}

}
