/*
 * Lists the users who solved one map, loading pages by time from the network and showing each
 * solver's nickname and upload time. onCreate takes the map id from the "_id" extra and hooks a
 * tap listener and a long-press context menu onto the list. Tapping a row or choosing the detail
 * menu item opens ShowUserDetailActivity with the row bean's id and solver name, and the message
 * menu item opens SiteMessageActivity. Loading, paging and parsing go through the inherited list
 * logic via loadContentFromNet, isHasMoreData and paraData.
 */
package org.norvalio.pushbox.activity2;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.norvalio.pushbox.R;
import org.norvalio.pushbox.config.Config;
import org.norvalio.pushbox.download.DownloadMap;
import org.norvalio.pushbox.download.ParaDownloadRetValue;
import org.norvalio.pushbox.model.LastTimeIdInterface;
import org.norvalio.pushbox.model.ResovedMapUserBean;

public class ResovedMapUserList extends AbstractListActivity {
	private DownloadMap netBeanDown = null;
	private int map_id = -1;
	/**
	 * Ids built from Menu.FIRST and distinct from each other, so onContextItemSelected can match
	 * them back.
	 */
	private final int VIEW_USER_DETAIL = Menu.FIRST + 1;
	private final int SEND_USER_MSG = Menu.FIRST + 2;

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(R.string.net_map);
		menu.add(0, VIEW_USER_DETAIL, 1, R.string.view_user_detail);
		menu.add(0, SEND_USER_MSG, 2, R.string.send_msg);
	}

	@Override
	public boolean onContextItemSelected(MenuItem aItem) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) aItem
				.getMenuInfo();
		switch (aItem.getItemId()) {
		case VIEW_USER_DETAIL:
			// Looks the bean up by list position in the inherited adapter, the same way the tap
			// listener does.
			ResovedMapUserBean bean = (ResovedMapUserBean) userMapAdapter
					.getItem(info.position);
			doViewUserDetail(bean.getId(), bean.getResovler());
			break;
		case SEND_USER_MSG:
			// Uses the adapter row id rather than the bean id, narrowed from long to int, so an id
			// above Integer.MAX_VALUE would wrap.
			doSendMsg((int) info.id);
			break;
		}
		return false;
	}

	private void doSendMsg(int id) {
		Intent in = new Intent();
		Bundle extras = new Bundle();
		extras.putInt("_id", id);
		in.putExtras(extras);
		in.setClass(this, SiteMessageActivity.class);
		startActivity(in);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.label_internet_map);
		Intent intent = getIntent();
		// The intent must carry extras; if "_id" is missing, Bundle.getInt returns 0.
		map_id = intent.getExtras().getInt("_id");

		netBeanDown = new DownloadMap(this);
		this.getListView().setOnItemClickListener(
				new ResovedListItemClickListenner());
		// Needed so that the long-press menu built in onCreateContextMenu appears on list rows.
		registerForContextMenu(this.getListView());
	}

	private void doViewUserDetail(int id, String nickName) {
		Intent in = new Intent();
		Bundle extras = new Bundle();
		extras.putInt("_id", id);
		extras.putString("nick_name", nickName);
		in.putExtras(extras);
		in.setClass(this, ShowUserDetailActivity.class);
		startActivity(in);
	}

	@Override
	protected View layoutView(int position, View convertView,
			ViewGroup parent, LastTimeIdInterface bean) {
		// Row text is "<nick label>:<solver>", and the time uses a 24-hour pattern with seconds; a
		// new row view is inflated on every call.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		ResovedMapUserBean item = (ResovedMapUserBean) bean;
		ViewGroup theParent = (ViewGroup) getLayoutInflater().inflate(
				R.layout.resoved_map_user_list_item, parent, false);
		TextView resolvedView = (TextView) theParent
				.findViewById(R.id.resolved_msg);
		TextView timeView = (TextView) theParent.findViewById(R.id.resolve_time);
		resolvedView.setText(changeMsgToStr(item));
		timeView.setText(sdf.format(item.getUploadDate()));
		return theParent;
	}

	private String changeMsgToStr(ResovedMapUserBean bean) {
		String str = "";
		str += getText(R.string.resoved_map_user_nick) + ":";
		str += bean.getResovler();
		return str;
	}

	@Override
	protected String loadContentFromNet(Date time) {
		// Requests up to Config.PAGESIZE solvers of map_id relative to the given time.
		return netBeanDown.downResolvedListStr(map_id, time, Config.PAGESIZE);

	}

	@Override
	protected int isHasMoreData(String content) {
		return ParaDownloadRetValue.isHasMoreResovedUser(content);
	}

	@Override
	protected List paraData(String content) {
		return ParaDownloadRetValue
				.paraResovedUser(content);
	}

	@Override
	protected void alertMsg() {

	}

	private class ResovedListItemClickListenner implements
			AdapterView.OnItemClickListener {

		public void onItemClick(AdapterView<?> l, View v, int position, long id) {

			ResovedMapUserBean bean = (ResovedMapUserBean) userMapAdapter
					.getItem(position);
			
			Log.i("xyz", bean.getId()+":"+id);
			doViewUserDetail(bean.getId(), bean.getResovler());

		}
	}

	@Override
	protected boolean needDialog() {
		return false;
	}

}
