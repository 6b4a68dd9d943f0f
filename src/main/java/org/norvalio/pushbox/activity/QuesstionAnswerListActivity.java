/*
 * Shows a paged list of the answers uploaded for one question map, whose id comes from the "_id"
 * extra. onCreate adds a footer row, attaches an empty adapter and calls loadAnswerList, which
 * downloads one page on a worker thread and posts every view and adapter change back to the UI
 * thread through mHandler. The isLoading flag keeps loads from overlapping, and isHasMore lets the
 * scroll listener request the next page when the end of the list is reached. A failed load posts a
 * dialog that offers a retry, and row clicks or the context menu open other screens.
 */
package org.norvalio.pushbox.activity;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.norvalio.pushbox.R;
import org.norvalio.pushbox.activity2.ShowUserDetailActivity;
import org.norvalio.pushbox.activity2.SiteMessageActivity;
import org.norvalio.pushbox.config.Config;
import org.norvalio.pushbox.download.DownloadMap;
import org.norvalio.pushbox.download.ParaDownloadRetValue;
import org.norvalio.pushbox.model.NetAnswerBean;

public class QuesstionAnswerListActivity extends ListActivity {

	private ProgressBar progressBar;

	private UserMapAdapter userMapAdapter;

	/**
	 * Set by loadAnswerList before the worker starts. While it is true, further calls to
	 * loadAnswerList do nothing.
	 */
	private boolean isLoading = false;

	private Handler mHandler = new Handler();

	/**
	 * Paging cursor, written on the worker thread. It is the upload date of the adapter's last
	 * row, or null when the list is empty, which asks for the first page.
	 */
	private Date lastAccessTime = null;

	private DownloadMap netBeanDown = null;

	private int map_id = -1;

	/**
	 * Holds the value parsed from the latest response. The scroll listener fetches another page
	 * only when it equals ParaDownloadRetValue.HASMORE.
	 */
	private int isHasMore;

	/**
	 * The ids 2, 3 and 4 are switch labels in onContextItemSelected, so they must stay distinct.
	 */
	private final int VIEW_USER_DETAIL = 2;

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(R.string.quesstion_map);
		menu.add(0, VIEW_USER_DETAIL, 1, R.string.view_user_detail);
		menu.add(0, SEND_USER_MSG, 2, R.string.send_msg);
		menu.add(0, VIEW_RESULT_DETAIL, 3, R.string.view_result);
	}

	private final int SEND_USER_MSG = 3;

	private final int VIEW_RESULT_DETAIL = 4;

	/**
	 * With the footer added after the rows, info.position indexes the adapter directly, and
	 * info.id is UserMapAdapter.getItemId, the answer's own id.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem aItem) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) aItem
				.getMenuInfo();
		switch (aItem.getItemId()) {
		case VIEW_USER_DETAIL:
			NetAnswerBean detail = (NetAnswerBean) userMapAdapter
					.getItem(info.position);
			doViewUserDetail(detail.getUserId(), detail.getUpor());
			break;
		case SEND_USER_MSG:
			detail = (NetAnswerBean) userMapAdapter
					.getItem(info.position);
			doSendMsg(detail.getUserId());
			break;
		case VIEW_RESULT_DETAIL:
			doViewResult((int) info.id);
			break;
		}
		return false;
	}

	private void doViewUserDetail(int id, String nick) {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putInt("_id", id);
		bundle.putString("nick_name", nick);
		intent.putExtras(bundle);
		intent.setClass(this, ShowUserDetailActivity.class);
		this.startActivity(intent);
	}

	private void doSendMsg(int id) {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putInt("_id", id);
		intent.putExtras(bundle);
		intent.setClass(this, SiteMessageActivity.class);
		this.startActivity(intent);
	}

	/**
	 * QuesstionShowNetResultActivity reads the map from "_id" and the answer's steps from
	 * "result_id".
	 */
	private void doViewResult(int id) {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putInt("_id", this.map_id);
		bundle.putInt("result_id", id);
		intent.putExtras(bundle);
		intent.setClass(this, QuesstionShowNetResultActivity.class);
		this.startActivity(intent);
	}

	/**
	 * Called from onCreate, the scroll listener and the retry button, all on the UI thread. The
	 * flag is set before start(), so a second call made during a download returns at once.
	 */
	private void loadAnswerList() {
		if (!isLoading) {
			Thread t = new Thread() {
				public void run() {
					loadAnswerListOperation();
				}
			};
			isLoading = true;
			showAnswerProgressBar();
			t.start();
		}
	}

	/**
	 * Runs on the worker thread. The server is asked for up to Config.PAGESIZE answers after the
	 * cursor. A null body, an ERROR marker or an unparseable list each end in loadNetMapFailure.
	 */
	private void loadAnswerListOperation() {
		lastAccessTime = userMapAdapter.getLastAccessTime();
		String content = netBeanDown.downloadAnswerListStr(map_id,
				lastAccessTime, Config.PAGESIZE);
		// The progress indicator is hidden before the result is checked, so it also goes away when
		// the load fails. isLoading is cleared on the UI thread together with adding the page, or
		// when the failure dialog shows, so scrolling cannot fetch the same page again.
		dispearProgressBar();
		if (content == null) {
			loadNetMapFailure();
			return;
		}

		isHasMore = ParaDownloadRetValue.isHasMoreNetMap(content);
		if (isHasMore == ParaDownloadRetValue.ERROR) {
			loadNetMapFailure();
			return;
		}
		final List<NetAnswerBean> reList = ParaDownloadRetValue
				.paraAnswer(content);
		if (reList == null) {
			loadNetMapFailure();
			return;
		}
		// The adapter's list is changed only inside this UI-thread runnable, so
		// notifyDataSetChanged follows the change in the same step.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				userMapAdapter.addNetAnswerBean(reList);
				userMapAdapter.notifyDataSetChanged();
				isLoading = false;
			}
		});
		// Posted after the add runnable on the same handler, so it runs later and getCount already
		// includes the new rows.
		showListMapView();
	}

	private void showListMapView() {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				// While the list is still GONE, this is the first successful load, and the list is
				// shown. The "no answers" text shows only when that load brought no rows.
				int state = getListView().getVisibility();
				if (state == View.GONE) {
					getListView().setVisibility(View.VISIBLE);
					TextView tv = (TextView) findViewById(R.id.no_answer);
					if (userMapAdapter.getCount() == 0) {
						tv.setVisibility(View.VISIBLE);
					}
				}
			}
		});
	}

	/**
	 * The list's visibility picks which indicator to hide: the centred progressBar1 before the
	 * first successful load, and the footer row after it.
	 */
	private void dispearProgressBar() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				int state = getListView().getVisibility();
				if (state == View.GONE) {
					progressBar = (ProgressBar) findViewById(R.id.progressBar1);
					progressBar.setVisibility(View.GONE);
				} else {
					View v = findViewById(R.id.footor);
					v.setVisibility(View.GONE);
				}
			}
		});
	}

	private void showAnswerProgressBar() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				TextView tv = (TextView) findViewById(R.id.no_answer);
				tv.setVisibility(View.GONE);
				int state = getListView().getVisibility();
				if (state == View.GONE) {
					progressBar = (ProgressBar) findViewById(R.id.progressBar1);
					progressBar.setVisibility(View.VISIBLE);
				} else {
					View v = getListView().findViewById(R.id.footor);
					v.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.quesstion_answer_list_activity);
		Intent intent = this.getIntent();
		map_id = intent.getExtras().getInt("_id");
		netBeanDown = new DownloadMap(this);
		addFooterView(getListView());
		userMapAdapter = new UserMapAdapter(new LinkedList<NetAnswerBean>());
		getListView().setAdapter(userMapAdapter);
		getListView().setOnScrollListener(new MyOnScrollListener());
		loadAnswerList();
		this.registerForContextMenu(this.getListView());
		getListView().setOnItemClickListener(new AnswerListItemClickListenner());
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * Loads the next page when the last visible row reaches the end. For example, first 5 plus
	 * visible 6 is at least the total of 11. linloading then blocks any repeat for 4000 ms, in
	 * addition to isLoading.
	 */
	private class MyOnScrollListener implements AbsListView.OnScrollListener {

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// A total of 1 is only the footer row, meaning the adapter is empty.
			if (totalItemCount == 1) {
				return;
			}
			if (firstVisibleItem + visibleItemCount >= totalItemCount) {
				if (isHasMore == ParaDownloadRetValue.HASMORE && !linloading) {
					linloading = true;
					loadMap();
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							linloading = false;
						}
					}, 4000);
				}
			}

		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		protected void loadMap() {
			loadAnswerList();
		}

		private boolean linloading = false;

	}

	private void addFooterView(ListView lv) {
		LayoutInflater mInflater = LayoutInflater.from(this);
		View mFooterView = mInflater.inflate(R.layout.net_user_map_list_footer,
				null);
		// The footer is added as not selectable, so taps on it never reach the item click
		// listener.
		lv.addFooterView(mFooterView, null, false);
	}

	private class AnswerListItemClickListenner implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			doViewResult((int) id);
		}

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Can be called from the worker thread, because the dialog is posted to the UI thread. The
	 * anonymous loadMap supplies the retry action.
	 */
	private void loadNetMapFailure() {
		mHandler.post(new LoadFailureRunnable() {

			@Override
			public void loadMap() {
				loadAnswerList();
			}

		});
	}

	private abstract class LoadFailureRunnable implements Runnable {

		public abstract void loadMap();

		/**
		 * isLoading is cleared so that a retry, or a later scroll, can start a new load. Cancel
		 * only closes the dialog.
		 */
		public void run() {
			isLoading = false;
			AlertDialog.Builder builder = new AlertDialog.Builder(
					QuesstionAnswerListActivity.this);
			AlertDialog dialog = builder.create();
			dialog.setTitle(R.string.error);
			dialog.setMessage(QuesstionAnswerListActivity.this
					.getText(R.string.netuser_loadanswer_failure));
			dialog.setButton(DialogInterface.BUTTON_POSITIVE,
					QuesstionAnswerListActivity.this
							.getText(R.string.netuser_retry),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							showAnswerProgressBar();
							loadMap();
						}
					});
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
					QuesstionAnswerListActivity.this
							.getText(android.R.string.cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
						}
					});
			dialog.show();
		}
	}

	/**
	 * The list keeps older answers at its end. addNetAnswerBean appends rows dated before the
	 * current last row and inserts all others at index 0. For example, with the last row at 10:00,
	 * a 09:00 row is appended and an 11:00 row goes to the front.
	 */
	private class UserMapAdapter extends BaseAdapter {

		protected List<NetAnswerBean> netAnswerList;

		public Date getLastAccessTime() {
			Date lastAccessTime = null;
			if (netAnswerList != null && !netAnswerList.isEmpty()) {
				NetAnswerBean bean;
				int size = netAnswerList.size();
				synchronized (netAnswerList) {
					bean = netAnswerList.get(size - 1);
				}
				lastAccessTime = bean.getUploadDate();
			}
			return lastAccessTime;
		}

		public void addNetAnswerBean(List<NetAnswerBean> tobeadd) {
			if (tobeadd != null) {
				// Taken once before the loop, so rows appended during this call do not move the
				// comparison point.
				Date lastTime = getLastAccessTime();
				Iterator<NetAnswerBean> itr = tobeadd.iterator();
				while (itr.hasNext()) {
					NetAnswerBean net = itr.next();
					if (lastTime == null || net.getUploadDate().before(lastTime)) {
						netAnswerList.add(net);
					} else {
						netAnswerList.add(0, net);
					}
				}
			}
		}

		public UserMapAdapter(List<NetAnswerBean> list) {
			netAnswerList = list;
		}

		@Override
		public int getCount() {
			synchronized (netAnswerList) {
				return netAnswerList.size();
			}
		}

		@Override
		public Object getItem(int position) {
			synchronized (netAnswerList) {
				return netAnswerList.get(position);
			}
		}

		@Override
		public long getItemId(int position) {
			synchronized (netAnswerList) {
				return netAnswerList.get(position).getId();
			}
		}

		/**
		 * A new row is inflated on every call, with convertView unused. Each row shows the
		 * formatted upload time, "label:uploader" and the answer's count.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			NetAnswerBean item;
			synchronized (netAnswerList) {
				item = this.netAnswerList.get(position);
			}
			ViewGroup theParent = (ViewGroup) getLayoutInflater().inflate(
					R.layout.quesstion_answer_list_activity_item, parent, false);
			TextView uploadTime = (TextView) theParent
					.findViewById(R.id.upload_time);
			TextView msgView = (TextView) theParent
					.findViewById(R.id.answer_msg);
			TextView answerStep = (TextView) theParent
					.findViewById(R.id.answer_step);
			uploadTime.setText(sdf.format((item.getUploadDate())));
			msgView.setText(changeMsgToStr(item));
			answerStep.setText(String.valueOf(item.getCount()));
			return theParent;
		}

		private String changeMsgToStr(NetAnswerBean bean) {
			String msg = "";
			msg += QuesstionAnswerListActivity.this
					.getText(R.string.answer_uploader) + ":";
			msg += bean.getUpor();
			return msg;
		}

	}
}
