/*
 * Shows two tabbed, paged lists of network push-box maps: one of all question maps, and one
 * filtered by the user's own nickname. A context menu on the rows lets the user view answers, play
 * a map or open its details. Each page is fetched on a worker thread through DownloadMap, using
 * the upload date of the list's last item as the cursor, then parsed by ParaDownloadRetValue and
 * handed back to the UI thread through mHandler. The shared isLoading flag allows one fetch at a
 * time across both tabs: tab switches are reverted while it is set, and reaching the list bottom
 * asks for another page only when the last result allowed more. onStart rebuilds the current tab
 * from an empty list when no fetch is running, and without a stored self message a dialog sends
 * the user to OptionActivity instead.
 */
package org.norvalio.pushbox.activity;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.BaseColumns;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import org.norvalio.android.ads.YoumiManager;
import org.norvalio.pushbox.R;
import org.norvalio.pushbox.activity2.ShowAnswerMapDetailActivity;
import org.norvalio.pushbox.config.Config;
import org.norvalio.pushbox.download.DownloadMap;
import org.norvalio.pushbox.download.ParaDownloadRetValue;
import org.norvalio.pushbox.map.AsyncGenerateNetMapThumbImage;
import org.norvalio.pushbox.map.AsyncGenerateNetMapThumbImage.NetImageCallBack;
import org.norvalio.pushbox.model.NetPushBoxMapBean;
import org.norvalio.pushbox.model.SelfMessage;

public class QuesstionMapActivity extends TabActivity {
	private static final String TAB1 = "tab1";
	private static final String TAB2 = "tab2";
	/**
	 * Item ids for the context menu built in onCreateContextMenu and dispatched in
	 * onContextItemSelected.
	 */
	private static final int VIEW_ANSWER = Menu.FIRST;
	private static final int PUSH_MAP = Menu.FIRST + 1;
	private static final int VIEW_DETAIL = Menu.FIRST + 2;
	/**
	 * Width and height handed to every thumbnail generator started by the two adapters' getView.
	 */
	private final float WIDTH = 70f;
	private final float HEIGHT = 70f;
	private DownloadMap netBeanDown = null;
	private TabHost tabHost = null;
	/**
	 * Tag of the tab the running or last fetch belongs to; onStart reloads this tab, and the tab
	 * listener switches back to it while a fetch runs.
	 */
	private String curTab = null;
	// 一次性读取的标志
	private boolean isLoading = false;
	private MyQuesstionListAdapter myListAdapter;
	private QuesstionListAdapter qListAdapter;
	private ListView myQuesstionListView;
	private ListView quesstionListView;
	private TabSpec myloadedSpec;
	private TabSpec questionSpec;
	private ProgressBar progressBar;
	private ProgressBar progressBar1;
	private MyOnTabChangeListener tabListener = new MyOnTabChangeListener();
	/**
	 * Created with the activity on the UI thread, so runnables posted here from the fetch threads
	 * run on the UI thread, in the order they were posted.
	 */
	private Handler mHandler = new Handler();
	private MyQuesstionItemClickListenner myQuesstionItemListenner = new MyQuesstionItemClickListenner();
	private QuesstionItemClickListenner quesstionItemListenner = new QuesstionItemClickListenner();
	private MyQuesstionScrollAdapter myQuesstionScrollAdapter = new MyQuesstionScrollAdapter();
	private QuesstionScrollAdapter quesstionScrollAdapter = new QuesstionScrollAdapter();

	private final int SHOW_AD = 13579;
	private YoumiManager youmi = new YoumiManager(this);
	private Handler youmiHandle = new Handler() {
		public void handleMessage(final Message msg) {
			if (msg.what == SHOW_AD) {
				Random rand = new Random(System.currentTimeMillis());
				// nextInt(99) yields 0 to 98, so 70 of its 99 possible values show the banner.
				int ret = rand.nextInt(99);
				// 70%的概率显示广告
				if (ret < 70) {
					youmi.showYoumi(YoumiManager.Position.bottom, Color.WHITE, Color.BLACK, 170);
				}
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Started once from onCreate; it waits 200 ms off the UI thread and then sends SHOW_AD, so the
	 * ad decision runs on the UI thread through youmiHandle.
	 */
	private Thread youmiDelayThread = new Thread() {
		public void run() {
			try {
				sleep(200);
				Message msg = new Message();
				msg.what = SHOW_AD;
				youmiHandle.sendMessage(msg);
			} catch (InterruptedException e) {
				Log.d(this.getClass().getName(), "", e);
			}
		}
	};

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(R.string.quesstion_map);
		menu.add(0, VIEW_ANSWER, 0, R.string.view_net_map_answer);
		menu.add(0, PUSH_MAP, 1, R.string.net_map_do_answer);
		menu.add(0, VIEW_DETAIL, 2, R.string.net_map_view_detail);
	}

	@Override
	public boolean onContextItemSelected(MenuItem aItem) {
		// The menu is registered on both lists, so info.id is the adapter's getItemId value (the
		// map bean's id), and targetView is the pressed row.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) aItem
				.getMenuInfo();
		switch (aItem.getItemId()) {
		case VIEW_ANSWER:
			Intent in = new Intent();
			Bundle extras = new Bundle();
			extras.putInt(BaseColumns._ID, (int) info.id);
			in.putExtras(extras);
			in.setClass(this, QuesstionAnswerListActivity.class);
			startActivity(in);
			break;
		case PUSH_MAP:
			doAnswer(info.targetView, (int)info.id);
			break;
		case VIEW_DETAIL:
			doViewDetail((int)info.id);
			break;
		}
		return false;
	}

	/**
	 * Passes the bean id under BaseColumns._ID, the same key used for the answer list and the play
	 * screens.
	 */
	private void doViewDetail(int id) {
		Intent in = new Intent();
		Bundle extras = new Bundle();
		extras.putInt(BaseColumns._ID, id);
		in.putExtras(extras);
		in.setClass(this, ShowAnswerMapDetailActivity.class);
		startActivity(in);
	}

	private void doAnswer(View v, int id) {
		Intent in = new Intent();
		Bundle extras = new Bundle();
		extras.putInt(BaseColumns._ID, id);
		in.putExtras(extras);
		// Reads the row's hidden text, which getView sets to 1 when the bean is resolved by this
		// user and to 0 otherwise.
		TextView hidden = (TextView)v.findViewWithTag("hidden");
		String text = hidden.getText().toString();
		// 已解决的问题
		if ("1".equals(text)) {
			// For map id 42 this checks the file 42.step in the network base directory; an
			// existing step file opens the result screen, otherwise the map is played again.
			String filePath = Config.getNetBasePath()
			+ File.separator + String.valueOf(id) + ".step";
			File file = new File(filePath);
			if (!file.exists()) {
				in.setClass(this, QuesstionPushBoxActivity.class);
			} else {
				in.setClass(this, QuesstionBoxShowResultActivity.class);
			}
		} else {
			in.setClass(this, QuesstionPushBoxActivity.class);
		}
		startActivity(in);
	}

	/**
	 * Shown when no self message is stored; both OK and the back key open OptionActivity and
	 * finish this activity, so this screen closes instead of showing the lists.
	 */
	private void alertMsg() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		AlertDialog dialog = builder.create();
		dialog.setTitle(R.string.msg);
		dialog.setMessage(getText(R.string.input_nickname_first));
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// Keys other than back return false, so the dialog handles them itself.
				boolean ret = false;
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					Intent in = new Intent();
					in.setClass(QuesstionMapActivity.this, OptionActivity.class);
					startActivity(in);
					finish();
					ret = true;
				}
				return ret;
			}

		});
		dialog.setButton(DialogInterface.BUTTON_POSITIVE,
				getText(android.R.string.ok),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent in = new Intent();
						in.setClass(QuesstionMapActivity.this,
								OptionActivity.class);
						startActivity(in);
						finish();
					}

				});
		dialog.show();
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without a self message, no views, adapters or downloader are created; onStart checks the
		// same condition and shows the same dialog instead of touching them.
		SelfMessage self = Config.readSelfMessage(this);
		if (self == null) {
			alertMsg();
		} else {
			super.setContentView(R.layout.net_user_map_activity);

			// Both adapters start empty; their last item's upload date is the paging cursor, so an
			// empty list requests with a null cursor.
			myListAdapter = new MyQuesstionListAdapter(
					new LinkedList<NetPushBoxMapBean>());

			qListAdapter = new QuesstionListAdapter(
					new LinkedList<NetPushBoxMapBean>());

			netBeanDown = new DownloadMap(this);

			tabHost = getTabHost();
			// The listener is attached before the tabs are added, so any tab-change callback
			// raised while adding them already goes through MyOnTabChangeListener.
			tabHost.setOnTabChangedListener(tabListener);
			LayoutInflater.from(this).inflate(R.layout.quesstion_map_tabhost,
					tabHost.getTabContentView(), true);

			questionSpec = tabHost.newTabSpec(TAB1);
			myloadedSpec = tabHost.newTabSpec(TAB2);

			this.setIndicator(questionSpec, R.string.quesstion_map_maplist);
			this.setIndicator(myloadedSpec, R.string.quesstion_map_mymaplist);

			questionSpec.setContent(R.id.view1);
			myloadedSpec.setContent(R.id.view2);

			tabHost.addTab(questionSpec);
			tabHost.addTab(myloadedSpec);
			// Marks the first tab as current, so onStart reloads it unless a fetch is already
			// running.
			curTab = TAB1;

			/* 获取View */
			quesstionListView = (ListView) this
					.findViewById(R.id.questionMapList);
			myQuesstionListView = (ListView) this
					.findViewById(R.id.myQuestionList);

			// Footers are added before setAdapter, which ListView requires on older platform
			// versions. Each footer holds the view with id footor that later acts as the loading
			// indicator; it is no list item, so it takes no click or long press.
			addFooterView(quesstionListView);
			addFooterView(myQuesstionListView);
			quesstionListView.setAdapter(qListAdapter);
			quesstionListView.setOnItemClickListener(quesstionItemListenner);

			myQuesstionListView.setAdapter(myListAdapter);
			myQuesstionListView
					.setOnItemClickListener(myQuesstionItemListenner);
			quesstionListView
					.setOnScrollListener(quesstionScrollAdapter);
			myQuesstionListView
					.setOnScrollListener(myQuesstionScrollAdapter);
			registerForContextMenu(quesstionListView);
			registerForContextMenu(myQuesstionListView);
			// A Thread object can be started only once, and onCreate runs once per activity
			// instance.
			youmiDelayThread.start();
		}
	}

	private void addFooterView(ListView listView) {
		View footerView = LayoutInflater.from(this).inflate(
				R.layout.net_user_map_list_footer, null);
		listView.addFooterView(footerView, null, false);
	}

	/**
	 * Replaces the plain tab label with a view inflated from net_user_map_tab that shows the given
	 * string resource.
	 */
	private void setIndicator(TabSpec spec, int title) {
		View tabView = LayoutInflater.from(this).inflate(
				R.layout.net_user_map_tab, null);
		TextView textView = (TextView) tabView
				.findViewById(R.id.net_user_tab_text);
		textView.setText(title);
		spec.setIndicator(tabView);
	}

	/**
	 * Every caller (onStart, the tab listener, the scroll listener, retry) runs on the UI thread,
	 * so the check and set of isLoading cannot race; a call made while any fetch runs, on either
	 * tab, is dropped.
	 */
	private void loadMyQuestionMap(final String nickName) {
		if (!isLoading) {
			Thread thread = new Thread() {
				public void run() {
					loadMyQuestionMapOperation(nickName);
				}
			};
			// curTab switches before the fetch, so the tab listener holds the user on this tab
			// until the result arrives.
			curTab = TAB2;
			isLoading = true;
			// The posted runnable picks the indicator: the centre progress bar when the list is
			// hidden after a reset, the list footer otherwise.
			showProgressBar1();
			thread.start();
		}
	}

	private void loadQuestionMap() {
		if (!isLoading) {
			Thread thread = new Thread() {
				public void run() {
					loadQuestionMapOperation();
				}
			};
			curTab = TAB1;
			isLoading = true;
			showProgressBar();
			thread.start();
		}
	}

	/**
	 * Runs on the worker thread; every view change is posted to mHandler rather than made here.
	 */
	private void loadMyQuestionMapOperation(final String nickName) {
		SelfMessage self = Config.readSelfMessage(this);
		String mySelfName = null;
		if (self != null) {
			mySelfName = self.getNickName();
		}
		// Upload date of the last loaded item, or null for an empty list; it is sent with
		// Config.PAGESIZE as the cursor for the next page.
		Date lastAccessTime = myListAdapter.getLastAccessTime();
		String content = netBeanDown.downloadQuesstionMapListStr(nickName,
				lastAccessTime, mySelfName, Config.PAGESIZE);
		// isLoading is cleared on the UI thread together with adding the result, or when the
		// failure dialog shows, so neither onStart nor scrolling can start a second load of the same
		// page, and a retry can start a new one.
		dispearProgressBar1();
		// Each failure case (no response, an ERROR has-more value, or an unparsable list) ends in
		// the same retry dialog, which also clears isLoading.
		if (content == null) {
			loadMyNetQuesstionMapFailure(nickName);
		} else {
			// Stored even when it is ERROR, so the scroll listener asks for no further pages until
			// a later fetch stores a new value.
			myQuesstionScrollAdapter.isHasMore = ParaDownloadRetValue
					.isHasMoreNetMap(content);
			if (myQuesstionScrollAdapter.isHasMore == ParaDownloadRetValue.ERROR) {
				this.loadMyNetQuesstionMapFailure(nickName);
			} else {
				final List<NetPushBoxMapBean> retList = ParaDownloadRetValue
						.paraNetMap(content);
				if (retList == null) {
					loadMyNetQuesstionMapFailure(nickName);
				} else {

					// Posted before the add runnable on the same handler, so the list becomes
					// visible before its items arrive. dispearProgressBar1 was posted earlier
					// still, so on a first page it sees the list hidden and hides the centre
					// progress bar.
					showMyQuestionMapView();
					mHandler.post(new Runnable() {
						public void run() {
							myListAdapter.addNetPushBoxMapBean(retList);
							myListAdapter.notifyDataSetChanged();
							isLoading = false;
						}
					});
				}

			}

		}
	}

	/**
	 * Same flow as loadMyQuestionMapOperation for the first tab, with a null nickname filter.
	 */
	private void loadQuestionMapOperation() {
		SelfMessage self = Config.readSelfMessage(this);
		String mySelfName = null;
		if (self != null) {
			mySelfName = self.getNickName();
		}
		Date lastAccessTime = qListAdapter.getLastAccessTime();
		String content = netBeanDown.downloadQuesstionMapListStr(null,
				lastAccessTime, mySelfName, Config.PAGESIZE);
		Log.d(this.getClass().getName(), content != null ? content : "");
		dispearProgressBar();
		if (content == null) {
			loadNetQuesstionMapFailure();
		} else {
			quesstionScrollAdapter.isHasMore = ParaDownloadRetValue
					.isHasMoreNetMap(content);
			if (quesstionScrollAdapter.isHasMore == ParaDownloadRetValue.ERROR) {
				this.loadNetQuesstionMapFailure();
			} else {
				final List<NetPushBoxMapBean> retList = ParaDownloadRetValue
						.paraNetMap(content);
				if (retList == null) {
					loadNetQuesstionMapFailure();
				} else {

					showQuestionMapView();
					mHandler.post(new Runnable() {
						public void run() {
							qListAdapter.addNetPushBoxMapBean(retList);
							qListAdapter.notifyDataSetChanged();
							isLoading = false;
						}
					});
				}
			}
		}
	}

	private void showQuestionMapView() {
		mHandler.post(new Runnable() {
			public void run() {
				if (quesstionListView.getVisibility() == View.GONE) {
					quesstionListView.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	private void showMyQuestionMapView() {
		mHandler.post(new Runnable() {
			public void run() {
				if (myQuesstionListView.getVisibility() == View.GONE) {
					myQuesstionListView.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	/**
	 * Retry requests the next page of the first tab from the current cursor, because the adapter
	 * is not cleared on failure.
	 */
	private void loadNetQuesstionMapFailure() {
		mHandler.post(new LoadFailureRunnable() {
			public void loadMap() {
				loadQuestionMap();
			}
		});
	}

	private void loadMyNetQuesstionMapFailure(final String nickName) {
		mHandler.post(new LoadFailureRunnable() {
			public void loadMap() {
				loadMyQuestionMap(nickName);
			}
		});
	}

	/**
	 * Decides by the list's visibility at the time the runnable runs, the same test
	 * showProgressBar1 used: a list hidden by a reset used the centre progress bar, a visible list
	 * used its footer.
	 */
	private void dispearProgressBar1() {
		mHandler.post(new Runnable() {

			public void run() {
				int state = myQuesstionListView.getVisibility();
				if (state == View.GONE) {
					progressBar = (ProgressBar) findViewById(R.id.progressBar2);
					progressBar.setVisibility(View.GONE);
				} else {
					View view = myQuesstionListView.findViewById(R.id.footor);
					view.setVisibility(View.GONE);
				}
			}
		});
	}

	private void dispearProgressBar() {
		mHandler.post(new Runnable() {

			public void run() {
				int state = quesstionListView.getVisibility();
				if (state == View.GONE) {
					progressBar = (ProgressBar) findViewById(R.id.progressBar1);
					progressBar.setVisibility(View.GONE);
				} else {
					View view = quesstionListView.findViewById(R.id.footor);
					view.setVisibility(View.GONE);
				}
			}
		});
	}

	private void showProgressBar() {
		mHandler.post(new Runnable() {

			public void run() {
				if (quesstionListView.getVisibility() == View.GONE) {
					progressBar = (ProgressBar) findViewById(R.id.progressBar1);
					progressBar.setVisibility(View.VISIBLE);
				} else {
					View view = quesstionListView.findViewById(R.id.footor);
					view.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	private void showProgressBar1() {
		mHandler.post(new Runnable() {

			public void run() {
				if (myQuesstionListView.getVisibility() == View.GONE) {
					progressBar1 = (ProgressBar) findViewById(R.id.progressBar2);
					progressBar1.setVisibility(View.VISIBLE);
				} else {
					View view = myQuesstionListView.findViewById(R.id.footor);
					view.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	/**
	 * Hides the list and empties its adapter, so the next fetch starts with a null cursor and
	 * shows the centre progress bar instead of the footer.
	 */
	private void resetQuesstionListView() {
		quesstionListView.setVisibility(View.GONE);
		qListAdapter.clear();
	}

	private void resetMyQuesstionListView() {
		myQuesstionListView.setVisibility(View.GONE);
		myListAdapter.clear();
	}

	@Override
	public void onStart() {
		super.onStart();
		// The extra defaults to -1 when absent; any id of 0 or more cancels the notification with
		// that id under the __NOTIFY_TAG__ tag.
		int notifyId = getIntent().getIntExtra(
				"__NOTIFY_TAG__", -1);
		if (notifyId >= 0) {
			NotificationManager notifyMgr = (NotificationManager) this
					.getSystemService(Context.NOTIFICATION_SERVICE);
			notifyMgr.cancel("__NOTIFY_TAG__", notifyId);
		}
		SelfMessage self = Config.readSelfMessage(this);
		if (self == null) {
			alertMsg();
		} else {
			// Each start rebuilds the current tab from its first page; while a fetch is still
			// running, the list keeps its contents.
			if (curTab.equals(TAB1)) {
				if (!isLoading) {
					resetQuesstionListView();
					loadQuestionMap();
				}
			} else if (curTab.equals(TAB2)) {
				if (!isLoading) {
					resetMyQuesstionListView();
					loadMyQuestionMap(self.getNickName());
				}
			}
		}
	}

	/**
	 * Shown when the second tab is chosen without a nickname; OK opens OptionActivity without
	 * finishing this one, and Cancel only closes the dialog.
	 */
	private void doUnreg() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		AlertDialog alert = builder.create();
		alert.setTitle(R.string.info);
		alert.setMessage(getText(R.string.netuser_map_unreginfo));
		alert.setButton(DialogInterface.BUTTON_POSITIVE,
				getText(android.R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent();
						intent.setClass(QuesstionMapActivity.this,
								OptionActivity.class);
						startActivity(intent);
					}
				});
		alert.setButton(DialogInterface.BUTTON_NEGATIVE,
				getText(android.R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

					}
				});
		alert.show();
	}

	/**
	 * A plain tap on either list opens the detail screen for the bean id supplied by getItemId.
	 */
	private class QuesstionItemClickListenner implements OnItemClickListener {

		public void onItemClick(AdapterView<?> aAdapterView, View aView,
				int aPosition, long aId) {
			doViewDetail((int)aId);
		}

	}

	private class MyQuesstionItemClickListenner implements OnItemClickListener {

		public void onItemClick(AdapterView<?> aAdapterView, View aView,
				int aPosition, long aId) {
			doViewDetail((int)aId);
		}

	}

	/**
	 * Posted to the UI thread after a failed load. Retry calls the subclass's loadMap, which shows
	 * its own tab's progress indicator.
	 */
	private abstract class LoadFailureRunnable implements Runnable {

		public void run() {
			// Cleared before the dialog shows, so the Retry button's loadMap passes the isLoading
			// guard; Cancel leaves the list as it was.
			isLoading = false;
			AlertDialog.Builder builder = new AlertDialog.Builder(
					QuesstionMapActivity.this);
			AlertDialog alert = builder.create();
			alert.setTitle(R.string.error);
			alert.setMessage(getText(R.string.netuser_loadmap_failure));
			alert.setButton(DialogInterface.BUTTON_POSITIVE,
					getText(R.string.netuser_retry),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							loadMap();
						}
					});
			alert.setButton(DialogInterface.BUTTON_NEGATIVE,
					getText(android.R.string.cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

						}
					});
			alert.show();
		}

		public abstract void loadMap();

	}

	/**
	 * Next-page loader for the second tab; without a stored self message it loads nothing.
	 */
	private class MyQuesstionScrollAdapter extends MyOnScrollListener {

		@Override
		protected void loadMap() {
			SelfMessage self = Config
					.readSelfMessage(QuesstionMapActivity.this);
			if (self != null) {
				loadMyQuestionMap(self.getNickName());
			}
		}

	}

	private class QuesstionScrollAdapter extends MyOnScrollListener {

		@Override
		protected void loadMap() {
			loadQuestionMap();
		}

	}

	private abstract class MyOnScrollListener implements OnScrollListener {
		/**
		 * A debounce flag kept per list and separate from isLoading: after one bottom hit, further
		 * hits are ignored for 4000 ms, whether or not that loadMap started a fetch.
		 */
		private boolean linloading = false;
		/**
		 * 记录这个列表是否还有更多的地图可用。 -1表示无法获取地图链表，0表示没有更多的地图，1表示有更多的地图可以读取。
		 */
		int isHasMore;

		protected abstract void loadMap();

		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// The footer counts in totalItemCount, so a value of 1 means an empty list showing
			// only the footer, which never asks for more.
			if (totalItemCount != 1) {
				// Bottom reached: with 20 rows plus the footer there are 21 items, and with item
				// 14 first and 7 visible, 14 + 7 = 21 passes the test.
				if (firstVisibleItem + visibleItemCount >= totalItemCount) {
					// isHasMore holds this list's last result; only a value of 1 allows another
					// page.
					if (isHasMore == ParaDownloadRetValue.HASMORE) {
						if (!linloading) {
							linloading = true;
							loadMap();
							mHandler.postDelayed(new Runnable() {

								public void run() {
									linloading = false;
								}
							}, 4000);
						}
					}
				}
			}
		}

		public void onScrollStateChanged(AbsListView view, int scrollState) {

		}

	}

	private class MyOnTabChangeListener implements OnTabChangeListener {
		private boolean qloded = false;
		private boolean myloaded = false;

		public void onTabChanged(String tabId) {
			// A running fetch belongs to curTab, so the user is held on that tab until the fetch
			// ends.
			if (isLoading) {
				tabHost.setCurrentTabByTag(curTab);
			} else {
				curTab = tabId;
				if (TAB1.equals(tabId)) {
					// qloded and myloaded only mark the first visit and are never reset here, so a
					// later visit keeps the list as it is.
					if (!qloded) {
						loadQuestionMap();
						qloded = true;
					}
				} else if (TAB2.equals(tabId)) {
					SelfMessage self = Config
							.readSelfMessage(QuesstionMapActivity.this);
					if (self == null) {
						doUnreg();
					} else if (!myloaded) {
						loadMyQuestionMap(self.getNickName());
						myloaded = true;
					}
				}
			}

		}

	}

	/**
	 * List handling shared by both tabs. netBeanList is the lock for reads, and items are added
	 * only through runnables posted to mHandler.
	 */
	private abstract class UserMapAdapter extends BaseAdapter {

		protected List<NetPushBoxMapBean> netBeanList;

		public void clear() {
			synchronized (netBeanList) {
				netBeanList.clear();
			}
		}

		/**
		 * Returns the last item's upload date, which the fetch methods pass as the paging cursor;
		 * returns null when the list is empty.
		 */
		public Date getLastAccessTime() {
			Date uploadDate = null;
			if (netBeanList != null && !netBeanList.isEmpty()) {
				int size = netBeanList.size();
				synchronized (netBeanList) {
					uploadDate = netBeanList.get(size - 1).getUploadDate();
				}
			}
			return uploadDate;
		}

		/**
		 * Items dated at or after the current last item go to the front, older ones to the end.
		 * With a last time of 10:00, an item from 10:05 is inserted at index 0 and one from 09:50
		 * is appended. The cutoff is read once before the loop, so items placed at the front end
		 * up in reverse of their received order. An empty list takes every item in received order.
		 */
		public void addNetPushBoxMapBean(List<NetPushBoxMapBean> toAdd) {
			if (toAdd != null) {
				Date lastTime = getLastAccessTime();
				for (NetPushBoxMapBean n : toAdd) {
					if (lastTime != null) {
						if (!n.getUploadDate().before(lastTime)) {
							netBeanList.add(0, n);
						} else {
							netBeanList.add(n);
						}
					} else {
						netBeanList.add(n);
					}
				}
			}
		}

		public UserMapAdapter(List<NetPushBoxMapBean> list) {
			netBeanList = list;
		}

		public int getCount() {
			synchronized (netBeanList) {
				return netBeanList.size();
			}

		}

		public Object getItem(int position) {
			synchronized (netBeanList) {
				return netBeanList.get(position);
			}
		}

		/**
		 * The bean id returned here becomes the row id seen by the click listeners and by the
		 * context menu info.
		 */
		public long getItemId(int position) {
			synchronized (netBeanList) {
				return netBeanList.get(position).getId();
			}
		}

	}

	private class QuesstionListAdapter extends UserMapAdapter {

		public QuesstionListAdapter(List<NetPushBoxMapBean> list) {
			super(list);
		}

		/**
		 * convertView is not reused, so each call inflates a fresh row and, while the bean has no
		 * cached bitmap, starts a new thumbnail generator.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			final NetPushBoxMapBean item;
			synchronized (netBeanList) {
				item = netBeanList.get(position);
			}
			LayoutInflater inflater = getLayoutInflater();
			ViewGroup theParent = (ViewGroup) inflater.inflate(
					R.layout.my_quesstion_user_map_list_item, parent, false);
			final TextView createTimeView = (TextView) theParent
					.findViewWithTag("createTime");
			final TextView messageView = (TextView) theParent
					.findViewWithTag("message");
			TextView hidden = (TextView) theParent.findViewWithTag("hidden");
			TextView resovledCount = (TextView) theParent
					.findViewWithTag("resolveCount");

			final ImageView thumbImageView = (ImageView) theParent
					.findViewWithTag("thumbImage");
			// A thumbnail delivered earlier is cached on the bean through setBitmap, so later rows
			// for the same bean skip generation.
			Bitmap oldBitmap = item.getBitmap();
			if (oldBitmap != null) {
				thumbImageView.setImageBitmap(oldBitmap);
			} else {
				NetImageCallBack callBack = new NetImageCallBack() {

					// A null bitmap leaves the row's default image and keeps the bean uncached, so
					// the next getView tries again.
					public void processImage(Bitmap bit) {
						if (bit != null) {
							thumbImageView.setImageBitmap(bit);
							item.setBitmap(bit);
						}
					}

				};
				AsyncGenerateNetMapThumbImage image = new AsyncGenerateNetMapThumbImage(
						WIDTH, HEIGHT, callBack, QuesstionMapActivity.this) {

					@Override
					public int getNetMapId() {
						return item.getId();
					}

					@Override
					public String getMapFilePath() {
						// Map files and thumbnails both use the network base directory, the same
						// directory doAnswer checks for step files.
						return Config.getNetBasePath();
					}

					@Override
					public String getThumbNailPath() {
						return Config.getNetBasePath();
					}

				};
				image.start();
			}
			createTimeView.setText(getText(R.string.map_create_time) + "\n"
					+ sdf.format(item.getUploadDate()));
			messageView.setText(this.changeMsgToStr(item));
			if (item.isMyresolved()) {
				// Read back by doAnswer through the context menu's target row to choose between
				// playing the map and showing a saved result.
				hidden.setText("1");
			} else {
				hidden.setText("0");
			}
			resovledCount.setText(item.getResolvedCount());
			return theParent;
		}

		/**
		 * Builds the uploader line, then the resolved or unresolved label followed by the resolved
		 * count wrapped in the total and has-resolved labels inside parentheses.
		 */
		private String changeMsgToStr(NetPushBoxMapBean bean) {
			String ret = "";
			ret += getText(R.string.netuser_map_upor) + ":"
					+ bean.getUploader() + "\n";
			if (bean.isMyresolved()) {
				ret += (getText(R.string.netuser_map_resolved));
			} else {
				ret += (getText(R.string.netuser_map_unresolved));
			}
			ret += "(";
			ret += getText(R.string.netuser_map_total);
			ret += bean.getResolvedCount();
			ret += getText(R.string.netuser_map_has_resolved);
			ret += ")";
			return ret;
		}
	}

	private class MyQuesstionListAdapter extends UserMapAdapter {

		public MyQuesstionListAdapter(List<NetPushBoxMapBean> list) {
			super(list);
		}

		/**
		 * Builds rows the same way as QuesstionListAdapter.getView, but inflated from
		 * quesstion_user_map_list_item.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			final NetPushBoxMapBean item;
			synchronized (netBeanList) {
				item = netBeanList.get(position);
			}
			LayoutInflater inflater = getLayoutInflater();
			ViewGroup theParent = (ViewGroup) inflater.inflate(
					R.layout.quesstion_user_map_list_item, parent, false);
			final TextView createTimeView = (TextView) theParent
					.findViewWithTag("createTime");
			final TextView messageView = (TextView) theParent
					.findViewWithTag("message");
			TextView hidden = (TextView) theParent.findViewWithTag("hidden");
			TextView resovledCount = (TextView) theParent
					.findViewWithTag("resolveCount");

			final ImageView thumbImageView = (ImageView) theParent
					.findViewWithTag("thumbImage");
			// Uses the same bean-level bitmap cache as the first adapter, so a bean shared by both
			// lists is generated once once it succeeds.
			Bitmap oldBitmap = item.getBitmap();
			if (oldBitmap != null) {
				thumbImageView.setImageBitmap(oldBitmap);
			} else {
				NetImageCallBack callBack = new NetImageCallBack() {

					public void processImage(Bitmap bit) {
						if (bit != null) {
							thumbImageView.setImageBitmap(bit);
							item.setBitmap(bit);
						}
					}

				};
				AsyncGenerateNetMapThumbImage image = new AsyncGenerateNetMapThumbImage(
						WIDTH, HEIGHT, callBack, QuesstionMapActivity.this) {

					@Override
					public int getNetMapId() {
						return item.getId();
					}

					@Override
					public String getMapFilePath() {
						return Config.getNetBasePath();
					}

					@Override
					public String getThumbNailPath() {
						return Config.getNetBasePath();
					}

				};
				image.start();
			}
			createTimeView.setText(getText(R.string.map_create_time) + "\n"
					+ sdf.format(item.getUploadDate()));
			messageView.setText(this.changeMsgToStr(item));
			if (item.isMyresolved()) {
				// Same hidden marker that doAnswer reads to choose between playing and showing a
				// saved result.
				hidden.setText("1");
			} else {
				hidden.setText("0");
			}
			resovledCount.setText(item.getResolvedCount());
			return theParent;
		}

		/**
		 * Produces the same message text as QuesstionListAdapter.changeMsgToStr.
		 */
		private String changeMsgToStr(NetPushBoxMapBean bean) {
			String ret = "";
			ret += getText(R.string.netuser_map_upor) + ":"
					+ bean.getUploader() + "\n";
			if (bean.isMyresolved()) {
				ret += (getText(R.string.netuser_map_resolved));
			} else {
				ret += (getText(R.string.netuser_map_unresolved));
			}
			ret += "(";
			ret += getText(R.string.netuser_map_total);
			ret += bean.getResolvedCount();
			ret += getText(R.string.netuser_map_has_resolved);
			ret += ")";
			return ret;
		}
	}
}
