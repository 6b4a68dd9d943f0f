/*
 * Fetches a player's profile into a UserInfoBean and delivers it to a caller-supplied UpadateView
 * through a Handler. readUserInfo shows a progress dialog, then on a background thread counts
 * local maps through PushBoxMapBeanManage, posts the query and hands back the bean. readUserStr is
 * a synchronous variant that returns the raw response.
 */
package org.norvalio.pushbox.download;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;

import java.util.HashMap;
import java.util.Map;

import org.norvalio.pushbox.R;
import org.norvalio.pushbox.db.PushBoxMapBeanManage;
import org.norvalio.pushbox.model.UserInfoBean;
import org.norvalio.pushbox.net.NetTools;

public class DownloadUserInfo {
	private NetTools netTools = new NetTools();
	private Activity context;
	private Handler mHandler;
	private UpadateView update;
	private ProgressDialog progress;

	public DownloadUserInfo(Activity context, UpadateView update) {
		this.context = context;
		// The Handler binds to the looper of the constructing thread, so update callbacks run on
		// that thread, usually the UI thread.
		mHandler = new Handler();
		this.update = update;
	}

	public String readUserStr(String nickName) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("nickName", nickName);
		return netTools.postData(
				"http://www.pushbox.example/pushbox/queryUserInfo.action", map);
	}

	/**
	 * The bean is returned at once, before the thread has filled it, so counts and server fields
	 * are complete only inside the update callback.
	 */
	public UserInfoBean readUserInfo(final String nickName) {
		progress = new ProgressDialog(context);
		progress.setTitle(R.string.mod_setting);
		progress.setMessage(context.getText(R.string.option_activity_info_geting));
progress.show();		
		final UserInfoBean info = new UserInfoBean();
		info.setNickName(nickName);
		Thread thread = new Thread() {
			public void run() {
				PushBoxMapBeanManage manage = new PushBoxMapBeanManage(context);
				int selfCount = manage.getMyCreateMapCount();
				int resovleCoutn = manage.getClassicPassCount();
				info.setMyPassCount(String.valueOf(resovleCoutn));
				info.setMyCreateCount(String.valueOf(selfCount));

				Map<String, String> map = new HashMap<String, String>();
				map.put("nickName", nickName);
				String ret = netTools
						.postData(
								"http://www.pushbox.example/pushbox/queryUserInfo.action",
								map);
progress.dismiss();
				// When the post returns null, the callback still runs with only the nick name and
				// the local counts set.
				if (ret == null) {
mHandler.post(new Runnable() {
public void run() {
	update.update(info);
}
});					
				} else {
					ParaDownloadRetValue.paraUserInfo(ret, info);
mHandler.post(new Runnable() {
	public void run() {
		update.update(info);
	}
});						
				}
			}
		};

		thread.start();

		return info;
	}
	
	public interface UpadateView {
		public void update(UserInfoBean userInfo);
	}
}
