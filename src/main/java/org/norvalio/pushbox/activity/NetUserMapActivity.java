/*
 * Shows online push-box maps in three tabs: a general list and two lists keyed by the stored
 * user's nickname, each with its own ListView, adapter, progress indicator and scroll listener. A
 * load runs on a new worker thread. The worker downloads a page of Config.PAGESIZE maps older than
 * the last row shown, parses it with ParaDownloadRetValue and posts the new rows back through
 * mHandler; on failure it posts a retry dialog instead. A single isLoading flag is set on the UI
 * thread before a worker starts and cleared on the UI thread when rows are added or the failure
 * dialog appears. That flag keeps at most one load running across all tabs and holds the tab host
 * on curTab meanwhile. Tapping a row opens its detail screen, and a long press offers answering
 * it, listing who resolved it or viewing details, all keyed by the map id in the "_id" extra.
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
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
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
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import org.norvalio.android.ads.YoumiManager;
import org.norvalio.pushbox.R;
import org.norvalio.pushbox.activity2.ResovedMapUserList;
import org.norvalio.pushbox.activity2.ShowMapDetailActivity;
import org.norvalio.pushbox.config.Config;
import org.norvalio.pushbox.download.DownloadMap;
import org.norvalio.pushbox.download.ParaDownloadRetValue;
import org.norvalio.pushbox.map.AsyncGenerateNetMapThumbImage;
import org.norvalio.pushbox.map.AsyncGenerateNetMapThumbImage.NetImageCallBack;
import org.norvalio.pushbox.model.NetPushBoxMapBean;
import org.norvalio.pushbox.model.SelfMessage;

public class NetUserMapActivity extends TabActivity {
	private static final String TAB3 = "tab3";
	private static final String TAB2 = "tab2";
	private static final String TAB1 = "tab1";
	/**
	 * Requested thumbnail width and height, passed to every AsyncGenerateNetMapThumbImage the
	 * adapters start.
	 */
	private final float WIDTH = 70f;
	private final float HEIGHT = 70f;
	/**
	 * Context menu item ids, offset from Menu.FIRST and dispatched in onContextItemSelected.
	 */
	private static final int VIEW_ANSWER_RESULT = Menu.FIRST;
	private static final int VIEW_ANSWER_LIST = Menu.FIRST + 1;
	private static final int VIEW_DETAIL = Menu.FIRST + 2;
	private TabHost tabHost = null;
	private TabSpec netuserSpec;
	private TabSpec myupmapSpec;
	private TabSpec myupresolveSpec;
	private ListView netUserListView;
	private ListView myUploadListView;
	private ListView myResolvedListView;
	private ProgressBar progressBar;
	private ProgressBar progressBar2;
	private ProgressBar progressBar3;
	/**
	 * Tag of the tab whose list was last asked to load; onTabChanged returns the tab host to it
	 * while a load runs, and onStart reloads it.
	 */
	private String curTab = null;
	/**
	 * One flag for all three tabs, so a load on one tab blocks loads on the others until it ends.
	 * Workers never write it; they post runnables that clear it on the UI thread.
	 */
	private boolean isLoading = false;
	/**
	 * Created with the activity on the UI thread, so every runnable the workers post to it runs on
	 * the UI thread.
	 */
	private Handler mHandler = new Handler();
	private MyOnTabChangeListener tabListener = new MyOnTabChangeListener();
	private NetMapItemClickListenner netMapItemClickListenner = new NetMapItemClickListenner();
	private MyResolvedItemClickListenner myResolvedItemClickListenner = new MyResolvedItemClickListenner();
	private MyUploadedItemClickListenner myUploadedItemClickListenner = new MyUploadedItemClickListenner();
	private NetUserMapScrollListener netUserMapScrollListener = new NetUserMapScrollListener();
	private MyUploadMapScrollListener myUploadMapScrollListener = new MyUploadMapScrollListener();
	private MyResolvedMapScrollListener myResolvedMapScrollListener = new MyResolvedMapScrollListener();
	/**
	 * One downloader shared by the three workers, built in init; the isLoading guard keeps only
	 * one worker using it at a time.
	 */
	private DownloadMap netBeanDown = null;
	/**
	 * Written by each worker just before its download; it only carries the adapter's last date
	 * into the request.
	 */
	private Date lastAccessTime = null;
	private NetUserMapListAdapter netUserMapAdapter;
	private MyUploadMapListAdapter uploadMapAdapter;
	private MyReolvedMapListAdapter resolvedMapListAdapter;
	/**
	 * The what code youmiDelayThread sends to youmiHandle.
	 */
	private final int SHOW_AD = 13579;
	private YoumiManager youmi = new YoumiManager(this);
	private Handler youmiHandle = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == SHOW_AD) {
				// nextInt(99) returns 0 to 98, so 70 of the 99 values, about 71 percent of starts,
				// show the bottom banner.
				int num = new Random(System.currentTimeMillis()).nextInt(99);
				if (num < 70) {
					youmi.showYoumi(YoumiManager.Position.bottom, Color.WHITE,
							Color.BLACK, 170);
				}
			}
			super.handleMessage(msg);
		}

	};
	/**
	 * Started once from init; it sleeps 200 ms off the UI thread, then sends SHOW_AD to
	 * youmiHandle so showYoumi runs on the UI thread.
	 */
	private Thread youmiDelayThread = new Thread() {
		public void run() {
			try {
				Thread.sleep(200);
				Message msg = new Message();
				msg.what = SHOW_AD;
				youmiHandle.sendMessage(msg);
			} catch (InterruptedException e) {
				Log.d(getClass().getName(), "", e);
			}
		}
	};

	/**
	 * Registered for all three lists in init, so every list offers the same three items.
	 */
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(R.string.net_map);
		menu.add(0, VIEW_ANSWER_RESULT, 0, R.string.net_map_do_answer);
		menu.add(0, VIEW_ANSWER_LIST, 1, R.string.net_map_answer_list);
		menu.add(0, VIEW_DETAIL, 2, R.string.net_map_view_detail);
	}

	public boolean onContextItemSelected(MenuItem aItem) {
		// info.id is the adapter's getItemId for the pressed row, the map id, narrowed to int for
		// the target screens.
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) aItem
				.getMenuInfo();
		switch (aItem.getItemId()) {
		case VIEW_ANSWER_RESULT:
			doAnswer(info.targetView, (int) info.id);
			break;
		case VIEW_ANSWER_LIST:
			doViewAnswerList((int) info.id);
			break;
		case VIEW_DETAIL:
			doViewDetail((int) info.id);
			break;
		default:
			break;
		}
		return false;
	}

	/**
	 * Chooses the screen from the row's hidden tag. For a resolved map with id 42, if <net base
	 * path>/42.step exists it opens NetBoxShowResultActivity, otherwise NetPushBoxMapActivity. Any
	 * unresolved map opens NetPushBoxMapActivity. v must be a row inflated by one of the adapters,
	 * since the hidden TextView is looked up without a check.
	 */
	private void doAnswer(View v, int id) {

		Intent intent = new Intent();
		Bundle extras = new Bundle();
		extras.putInt("_id", id);
		intent.putExtras(extras);
		// "1" marks a map the current user has already resolved
		TextView hidden = (TextView) v.findViewWithTag("hidden");
		String text = hidden.getText().toString();
		if ("1".equals(text)) {
			String filePath = Config.getNetBasePath() + File.separator + id
					+ ".step";
			File file = new File(filePath);
			if (!file.exists()) {
				intent.setClass(this, NetPushBoxMapActivity.class);
			} else {
				intent.setClass(this, NetBoxShowResultActivity.class);
			}
		} else {
			intent.setClass(this, NetPushBoxMapActivity.class);
		}

		startActivity(intent);
	}

	/**
	 * Opens ShowMapDetailActivity for the map id; used by the context menu and by item clicks on
	 * all three lists.
	 */
	private void doViewDetail(int id) {
		Intent intent = new Intent();
		Bundle extras = new Bundle();
		extras.putInt("_id", id);
		intent.putExtras(extras);
		intent.setClass(this, ShowMapDetailActivity.class);
		startActivity(intent);
	}

	/**
	 * Opens ResovedMapUserList with the map id in the "_id" extra.
	 */
	private void doViewAnswerList(int id) {
		Bundle extras = new Bundle();
		Intent intent = new Intent();
		intent.setClass(this, ResovedMapUserList.class);
		extras.putInt("_id", id);
		intent.putExtras(extras);
		startActivity(intent);
	}

	/**
	 * Hiding the list makes the show and hide progress helpers use the standalone progress bar
	 * instead of the list footer while the first page loads again.
	 */
	private void resetNetUserListView() {
		netUserListView.setVisibility(View.GONE);
		netUserMapAdapter.clear();
	}

	private void resetMyUploadListView() {
		myUploadListView.setVisibility(View.GONE);
		uploadMapAdapter.clear();
	}

	private void resetMyResolvedListView() {
		myResolvedListView.setVisibility(View.GONE);
		resolvedMapListAdapter.clear();
	}

	public void onStart() {
		super.onStart();
		// The extra defaults to -1, so only an intent that carries a non-negative id cancels the
		// tagged notification.
		int notifyId = getIntent().getIntExtra("__NOTIFY_TAG__", -1);
		if (notifyId >= 0) {
			NotificationManager nmgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			nmgr.cancel("__NOTIFY_TAG__", notifyId);
		}
		// Each return to the screen rebuilds the current tab from its newest page. The list is
		// cleared and hidden, so getLastAccessTime returns null and the request starts from the
		// top. Nothing happens while a load runs, and the two personal tabs reload only when a
		// SelfMessage is stored.
		if (curTab.equals(TAB1)) {
			if (!isLoading) {
				resetNetUserListView();
				loadNetMap();
			}
		} else if (curTab.equals(TAB2)) {
			if (!isLoading) {
				SelfMessage self = Config.readSelfMessage(this);
				if (self != null) {
					resetMyUploadListView();
					loadMyUploadMap(self.getNickName());
				}
			}
		} else if (curTab.equals(TAB3)) {
			if (!isLoading) {
				SelfMessage self = Config.readSelfMessage(this);
				if (self != null) {
					resetMyResolvedListView();
					loadMyResolvedMap(self.getNickName());
				}
			}
		}
	}

	/**
	 * Shown when a personal tab is chosen without a stored SelfMessage. OK opens OptionActivity
	 * with class_name "NetUserMapActivity" and finishes this activity; Cancel only dismisses,
	 * leaving the chosen tab showing with no load started.
	 */
	private void doUnreg() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		AlertDialog alert = builder.create();
		alert.setTitle(R.string.info);
		alert.setMessage(this.getText(R.string.netuser_map_unreginfo));
		alert.setButton(AlertDialog.BUTTON_POSITIVE,
				this.getText(android.R.string.ok),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent();
						intent.setClass(NetUserMapActivity.this,
								OptionActivity.class);
						Bundle extras = new Bundle();
						extras.putString("class_name", "NetUserMapActivity");
						intent.putExtras(extras);
						startActivity(intent);
						finish();
					}

				});
		alert.setButton(AlertDialog.BUTTON_NEGATIVE,
				this.getText(android.R.string.cancel),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

					}

				});
		alert.show();
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.net_user_map_activity);
		init();
	}

	public void onResume() {
		super.onResume();
	}

	/**
	 * Builds the adapters, the downloader and the tabs before wiring the lists, since the
	 * listeners and helpers below use these fields.
	 */
	private void init() {
		netUserMapAdapter = new NetUserMapListAdapter(
				new LinkedList<NetPushBoxMapBean>());
		uploadMapAdapter = new MyUploadMapListAdapter(
				new LinkedList<NetPushBoxMapBean>());
		resolvedMapListAdapter = new MyReolvedMapListAdapter(
				new LinkedList<NetPushBoxMapBean>());
		netBeanDown = new DownloadMap(this);
		tabHost = getTabHost();
		tabHost.setOnTabChangedListener(tabListener);
		LayoutInflater.from(this).inflate(R.layout.net_user_map_tabhost,
				tabHost.getTabContentView(), true);
		netuserSpec = tabHost.newTabSpec(TAB1);
		myupmapSpec = tabHost.newTabSpec(TAB2);
		myupresolveSpec = tabHost.newTabSpec(TAB3);

		setIndicator(netuserSpec, R.string.netuser_maplist);
		setIndicator(myupmapSpec, R.string.netuser_mymaplist);
		setIndicator(myupresolveSpec, R.string.netuser_mysolved);

		netuserSpec.setContent(R.id.view1);
		myupmapSpec.setContent(R.id.view2);
		myupresolveSpec.setContent(R.id.view3);

		tabHost.addTab(netuserSpec);
		tabHost.addTab(myupmapSpec);
		tabHost.addTab(myupresolveSpec);

		// Gives onStart's curTab.equals a non-null value to compare.
		curTab = TAB1;

		netUserListView = (ListView) findViewById(R.id.netUserList);
		myUploadListView = (ListView) findViewById(R.id.myUploadList);
		myResolvedListView = (ListView) findViewById(R.id.myResolvedList);

		// Footers go in before setAdapter, which older ListView versions require for addFooterView
		// to take effect.
		addFooterView(netUserListView);
		addFooterView(myUploadListView);
		addFooterView(myResolvedListView);

		netUserListView.setAdapter(netUserMapAdapter);
		netUserListView.setOnItemClickListener(netMapItemClickListenner);

		myUploadListView.setAdapter(uploadMapAdapter);
		myUploadListView.setOnItemClickListener(myUploadedItemClickListenner);

		myResolvedListView.setAdapter(resolvedMapListAdapter);
		myResolvedListView.setOnItemClickListener(myResolvedItemClickListenner);

		this.registerForContextMenu(netUserListView);
		this.registerForContextMenu(myUploadListView);
		this.registerForContextMenu(myResolvedListView);

		netUserListView.setOnScrollListener(netUserMapScrollListener);
		myUploadListView.setOnScrollListener(myUploadMapScrollListener);
		myResolvedListView
				.setOnScrollListener(myResolvedMapScrollListener);

		// A Thread can be started only once; init runs once per activity instance from onCreate.
		youmiDelayThread.start();
	}

	/**
	 * The footer counts in totalItemCount, so an empty list reports 1. It is not selectable, so it
	 * takes no click or long press.
	 */
	private void addFooterView(ListView listView) {
		View footerView = LayoutInflater.from(this).inflate(
				R.layout.net_user_map_list_footer, null);
		listView.addFooterView(footerView, null, false);
	}

	private void setIndicator(TabSpec spec, int title) {
		View tabView = LayoutInflater.from(NetUserMapActivity.this).inflate(
				R.layout.net_user_map_tab, null);
		TextView textView = (TextView) tabView
				.findViewById(R.id.net_user_tab_text);
		textView.setText(title);
		spec.setIndicator(tabView);
	}

	/**
	 * Runs on the UI thread. curTab and isLoading are set before the worker starts, so a repeat
	 * call, a scroll or a tab change made before the worker finishes sees the load in progress.
	 * The show runnable is posted before the worker can post its hide runnable, so the two run in
	 * order.
	 */
	private void loadNetMap() {
		if (!isLoading) {
			Thread thread = new Thread() {
				public void run() {
					loadNetMapOperation();
				}
			};
			curTab = TAB1;
			isLoading = true;
			showProgressBar();
			thread.start();
		}
	}

	/**
	 * Same flow as loadNetMap for the second tab; nickName is captured for the worker and for a
	 * retry.
	 */
	private void loadMyUploadMap(final String nickName) {
		if (!isLoading) {
			Thread thread = new Thread() {
				public void run() {
					loadUploadNetMapOperation(nickName);
				}
			};
			curTab = TAB2;
			isLoading = true;
			showMyUploadProgressBar();
			thread.start();
		}
	}

	/**
	 * Same flow as loadNetMap for the third tab, using progressBar3 and the resolved list.
	 */
	private void loadMyResolvedMap(final String nickName) {
		if (!isLoading) {
			Thread thread = new Thread() {
				public void run() {
					loadMyResolvedMapOperation(nickName);
				}
			};
			curTab = TAB3;
			isLoading = true;
			showMyResolvedProgressBar();
			thread.start();
		}
	}

	/**
	 * Worker thread. Asks for 10 maps older than the last one shown, or the newest 10 when the
	 * list is empty. isLoading is cleared on the UI thread together with adding the rows, or when
	 * the failure dialog shows, so neither onStart nor scrolling can load the same page twice and a
	 * retry from the failure dialog is not blocked.
	 */
	private void loadMyResolvedMapOperation(final String nickName) {
		// Upload date of the list's last row, or null for an empty list.
		lastAccessTime = resolvedMapListAdapter.getLastAccessTime();
		String content = netBeanDown.downloadResolvedMapListStr(nickName,
				lastAccessTime, Config.PAGESIZE);
		// Posted before the result is checked, so the indicator disappears on success and on every
		// failure path.
		dispearMyResolvedProgressBar();
		if (content != null) {
			// Set from the worker thread; the scroll listener reads it on the UI thread to decide
			// whether reaching the end asks for another page.
			myResolvedMapScrollListener.isHasMore = ParaDownloadRetValue
					.isHasMoreNetMap(content);
			// An ERROR reply, null content and a null parsed list all end in the same retry
			// dialog.
			if (myResolvedMapScrollListener.isHasMore == ParaDownloadRetValue.ERROR) {
				loadResolvedMapFailure(nickName);
			} else {
				final List<NetPushBoxMapBean> retList = ParaDownloadRetValue
						.paraNetMap(content);
				if (retList != null) {
					// Posted before the add runnable on the same handler, so the list is visible
					// when the rows arrive; after a reset this replaces the standalone progress
					// bar with the list.
					showResolvedView();
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							Log.d(getClass().getName(), "size: "
									+ retList.size());
							resolvedMapListAdapter.addNetPushBoxMapBean(retList);
							resolvedMapListAdapter.notifyDataSetChanged();
							isLoading = false;
						}

					});
				} else {
					loadResolvedMapFailure(nickName);
				}
			}
		} else {
			loadResolvedMapFailure(nickName);
		}
	}

	/**
	 * Worker thread for the second tab. nickName is both the first and third argument of
	 * downloadMapListStr, where loadNetMapOperation passes null first. The rest follows
	 * loadMyResolvedMapOperation: hide the indicator, record the has-more flag, then add rows or
	 * post the failure dialog.
	 */
	private void loadUploadNetMapOperation(final String nickName) {
		lastAccessTime = uploadMapAdapter.getLastAccessTime();
		String content = netBeanDown.downloadMapListStr(nickName,
				lastAccessTime, nickName, Config.PAGESIZE);
		dispearMyUploadProgressBar();
		if (content != null) {
			myUploadMapScrollListener.isHasMore = ParaDownloadRetValue
					.isHasMoreNetMap(content);
			if (myUploadMapScrollListener.isHasMore == ParaDownloadRetValue.ERROR) {
				loadUploadNetMapFailure(nickName);
			} else {
				final List<NetPushBoxMapBean> retList = ParaDownloadRetValue
						.paraNetMap(content);
				if (retList != null) {
					showUploadMapView();
					Log.d(getClass().getName(), "size: " + retList.size());
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							uploadMapAdapter.addNetPushBoxMapBean(retList);
							uploadMapAdapter.notifyDataSetChanged();
							isLoading = false;
						}
					});
				} else {
					loadUploadNetMapFailure(nickName);
				}
			}
		} else {
			loadUploadNetMapFailure(nickName);
		}
	}

	/**
	 * Worker thread for the first tab: null as the first argument, and the stored nickname, or
	 * null without a SelfMessage, as the third.
	 */
	private void loadNetMapOperation() {
		lastAccessTime = netUserMapAdapter.getLastAccessTime();
		SelfMessage self = Config.readSelfMessage(this);
		String myNickName = (self == null) ? null : self.getNickName();
		String content = netBeanDown.downloadMapListStr(null, lastAccessTime,
				myNickName, Config.PAGESIZE);
		dispearProgressBar();
		if (content != null) {
			netUserMapScrollListener.isHasMore = ParaDownloadRetValue
					.isHasMoreNetMap(content);
			if (netUserMapScrollListener.isHasMore == ParaDownloadRetValue.ERROR) {
				loadNetMapFailure();
			} else {
				final List<NetPushBoxMapBean> retList = ParaDownloadRetValue
						.paraNetMap(content);
				if (retList != null) {
					showNetUserMapView();
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							netUserMapAdapter.addNetPushBoxMapBean(retList);
							netUserMapAdapter.notifyDataSetChanged();
							isLoading = false;
						}
					});
				} else {
					loadNetMapFailure();
				}
			}
		} else {
			loadNetMapFailure();
		}
	}

	/**
	 * Posted because workers call it off the UI thread. A hidden list means the first page was
	 * loading, so the standalone progressBar1 is hidden; otherwise the footer view with id footor
	 * inside the list is hidden.
	 */
	private void dispearProgressBar() {
		mHandler.post(new Runnable() {
			public void run() {
				int state = netUserListView.getVisibility();
				if (state == View.GONE) {
					progressBar = (ProgressBar) NetUserMapActivity.this
							.findViewById(R.id.progressBar1);
					progressBar.setVisibility(View.GONE);
				} else {
					View view = netUserListView.findViewById(R.id.footor);
					view.setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * Same rule as dispearProgressBar for the second tab, using progressBar2.
	 */
	private void dispearMyUploadProgressBar() {
		mHandler.post(new Runnable() {
			public void run() {
				int state = myUploadListView.getVisibility();
				if (state == View.GONE) {
					progressBar2 = (ProgressBar) NetUserMapActivity.this
							.findViewById(R.id.progressBar2);
					progressBar2.setVisibility(View.GONE);
				} else {
					View view = myUploadListView.findViewById(R.id.footor);
					view.setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * Same rule as dispearProgressBar for the third tab, using progressBar3.
	 */
	private void dispearMyResolvedProgressBar() {
		mHandler.post(new Runnable() {
			public void run() {
				int state = myResolvedListView.getVisibility();
				if (state == View.GONE) {
					progressBar3 = (ProgressBar) NetUserMapActivity.this
							.findViewById(R.id.progressBar3);
					progressBar3.setVisibility(View.GONE);
				} else {
					View view = myResolvedListView.findViewById(R.id.footor);
					view.setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * Mirror of dispearProgressBar: shows progressBar1 for a hidden, empty list, or the list's
	 * footer when rows are already shown, as when scrolling loads the next page.
	 */
	private void showProgressBar() {
		mHandler.post(new Runnable() {
			public void run() {
				if (netUserListView.getVisibility() == View.GONE) {
					progressBar = (ProgressBar) NetUserMapActivity.this
							.findViewById(R.id.progressBar1);
					progressBar.setVisibility(View.VISIBLE);
				} else {
					View view = netUserListView.findViewById(R.id.footor);
					view.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	/**
	 * Same rule as showProgressBar for the second tab, using progressBar2.
	 */
	private void showMyUploadProgressBar() {
		mHandler.post(new Runnable() {
			public void run() {
				if (myUploadListView.getVisibility() == View.GONE) {
					progressBar2 = (ProgressBar) NetUserMapActivity.this
							.findViewById(R.id.progressBar2);
					progressBar2.setVisibility(View.VISIBLE);
				} else {
					View view = myUploadListView.findViewById(R.id.footor);
					view.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	/**
	 * Same rule as showProgressBar for the third tab, using progressBar3.
	 */
	private void showMyResolvedProgressBar() {
		mHandler.post(new Runnable() {
			public void run() {
				if (myResolvedListView.getVisibility() == View.GONE) {
					progressBar3 = (ProgressBar) NetUserMapActivity.this
							.findViewById(R.id.progressBar3);
					progressBar3.setVisibility(View.VISIBLE);
				} else {
					View view = myResolvedListView.findViewById(R.id.footor);
					view.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	/**
	 * Only makes the list visible; hiding it again is left to the reset methods called from
	 * onStart.
	 */
	private void showNetUserMapView() {
		mHandler.post(new Runnable() {
			public void run() {
				if (netUserListView.getVisibility() == View.GONE) {
					netUserListView.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	private void showUploadMapView() {
		mHandler.post(new Runnable() {
			public void run() {
				if (myUploadListView.getVisibility() == View.GONE) {
					myUploadListView.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	private void showResolvedView() {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				if (myResolvedListView.getVisibility() == View.GONE) {
					myResolvedListView.setVisibility(View.VISIBLE);
				}
			}

		});
	}

	/**
	 * Each failure helper posts a dialog whose Retry repeats the same tab's load with the same
	 * nickname.
	 */
	private void loadUploadNetMapFailure(final String nickName) {
		mHandler.post(new LoadFailureRunnable() {
			public void loadMap() {
				loadMyUploadMap(nickName);
			}
		});
	}

	private void loadResolvedMapFailure(final String nickName) {
		mHandler.post(new LoadFailureRunnable() {
			public void loadMap() {
				loadMyResolvedMap(nickName);
			}
		});
	}

	private void loadNetMapFailure() {
		mHandler.post(new LoadFailureRunnable() {
			public void loadMap() {
				loadNetMap();
			}
		});
	}

	/**
	 * Base of the three adapters, holding rows in the list passed to the constructor. clear and
	 * the getters lock on that list; rows are added from runnables posted to the UI thread.
	 */
	private abstract class UserMapAdapter extends BaseAdapter {
		protected List<NetPushBoxMapBean> netBeanList = null;

		public void clear() {
			synchronized (netBeanList) {
				netBeanList.clear();
			}
		}

		/**
		 * The workers send this date as the point to page from, so the next request continues
		 * after the last row shown; an empty list gives null and asks for the newest page.
		 */
		public Date getLastAccessTime() {
			Date uploadDate = null;
			if (netBeanList != null && !netBeanList.isEmpty()) {
				int size = netBeanList.size();
				NetPushBoxMapBean bean = null;
				synchronized (netBeanList) {
					bean = netBeanList.get(size - 1);
				}
				uploadDate = bean.getUploadDate();
			}
			return uploadDate;
		}

		/**
		 * Every incoming row is compared with the last row's date, taken once before the loop.
		 * With the last row at 10:00, a row at 10:05 goes to index 0 and one at 09:50 is appended.
		 * Newer rows each go to index 0, so [10:06, 10:05] ends up with 10:05 above 10:06. With an
		 * empty list lastTime is null and all rows are appended in the order received.
		 */
		public void addNetPushBoxMapBean(List<NetPushBoxMapBean> toAdd) {
			if (toAdd != null) {
				Date lastTime = getLastAccessTime();
				Iterator<NetPushBoxMapBean> itr = toAdd.iterator();
				NetPushBoxMapBean n = null;
				while (itr.hasNext()) {
					n = itr.next();
					if (lastTime != null
							&& !(n.getUploadDate().before(lastTime))) {
						netBeanList.add(0, n);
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
		 * This id becomes AdapterContextMenuInfo.id and the onItemClick id, which the activity
		 * passes on as the map id.
		 */
		public long getItemId(int position) {
			synchronized (netBeanList) {
				return netBeanList.get(position).getId();
			}
		}

	}

	private class NetUserMapListAdapter extends UserMapAdapter {

		public NetUserMapListAdapter(List<NetPushBoxMapBean> list) {
			super(list);
		}

		/**
		 * Each call inflates a new row from net_user_map_list_item. A bitmap cached on the bean is
		 * shown at once; otherwise a thumbnail task starts with the 70 by 70 size and the net base
		 * path for both map and thumbnail files. Its callback shows the bitmap and caches it on
		 * the bean, so later calls for the same row skip the task; a null bitmap leaves the image
		 * unchanged.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			final SimpleDateFormat sdf = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			NetPushBoxMapBean item = null;
			synchronized (netBeanList) {
				item = netBeanList.get(position);
			}
			LayoutInflater inflater = getLayoutInflater();
			final ViewGroup theParent = (ViewGroup) inflater.inflate(
					R.layout.net_user_map_list_item, parent, false);
			final TextView createTimeView = (TextView) theParent
					.findViewWithTag("createTime");
			final TextView messageView = (TextView) theParent
					.findViewWithTag("message");
			final TextView hidden = (TextView) theParent
					.findViewWithTag("hidden");
			final ImageView thumbImageView = (ImageView) theParent
					.findViewWithTag("thumbImage");
			final NetPushBoxMapBean bean = item;
			if (item.getBitmap() != null) {
				thumbImageView.setImageBitmap(item.getBitmap());
			} else {

				NetImageCallBack callBack = new NetImageCallBack() {

					@Override
					public void processImage(Bitmap bit) {
						if (bit != null) {
							thumbImageView.setImageBitmap(bit);
							bean.setBitmap(bit);
						}
					}
				};

				AsyncGenerateNetMapThumbImage task = new AsyncGenerateNetMapThumbImage(
						WIDTH, HEIGHT, callBack, NetUserMapActivity.this) {

					@Override
					public int getNetMapId() {
						return bean.getId();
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

				task.start();
			}
			createTimeView.setText(getText(R.string.map_create_time) + "\n"
					+ sdf.format(item.getUploadDate()));
			messageView.setText(changeMsgToStr(item));
			if (item.isMyresolved()) {
				// Read back by doAnswer through the hidden tag to decide which screen the answer
				// item opens.
				hidden.setText("1");
			} else {
				hidden.setText("0");
			}
			return theParent;
		}

		/**
		 * Builds two lines: the uploader label, a colon and the name; then the resolved or
		 * unresolved text, followed in parentheses by the total label, the resolved count and the
		 * has-resolved label.
		 */
		private String changeMsgToStr(NetPushBoxMapBean bean) {
			String ret = "";
			ret += getText(R.string.netuser_map_upor) + ":"
					+ bean.getUploader() + "\n";
			if (bean.isMyresolved()) {
				ret += getText(R.string.netuser_map_resolved);
			} else {
				ret += getText(R.string.netuser_map_unresolved);
			}
			ret += "(";
			ret += getText(R.string.netuser_map_total) + bean.getResolvedCount()
					+ getText(R.string.netuser_map_has_resolved) + ")";
			return ret;
		}
	}

	/**
	 * Same row building and thumbnail caching as NetUserMapListAdapter, with the
	 * net_user_map_list_upload_item layout.
	 */
	private class MyUploadMapListAdapter extends UserMapAdapter {

		public MyUploadMapListAdapter(List<NetPushBoxMapBean> list) {
			super(list);

		}

		public View getView(int position, View convertView, ViewGroup parent) {
			final SimpleDateFormat sdf = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			NetPushBoxMapBean item = null;
			synchronized (netBeanList) {
				item = netBeanList.get(position);
			}
			LayoutInflater inflater = getLayoutInflater();
			final ViewGroup theParent = (ViewGroup) inflater.inflate(
					R.layout.net_user_map_list_upload_item, parent, false);
			final TextView createTimeView = (TextView) theParent
					.findViewWithTag("createTime");
			final TextView messageView = (TextView) theParent
					.findViewWithTag("message");
			final TextView hidden = (TextView) theParent
					.findViewWithTag("hidden");
			final ImageView thumbImageView = (ImageView) theParent
					.findViewWithTag("thumbImage");
			final NetPushBoxMapBean bean = item;
			if (item.getBitmap() != null) {
				thumbImageView.setImageBitmap(item.getBitmap());
			} else {

				NetImageCallBack callBack = new NetImageCallBack() {

					@Override
					public void processImage(Bitmap bit) {
						if (bit != null) {
							thumbImageView.setImageBitmap(bit);
							bean.setBitmap(bit);
						}
					}
				};

				AsyncGenerateNetMapThumbImage task = new AsyncGenerateNetMapThumbImage(
						WIDTH, HEIGHT, callBack, NetUserMapActivity.this) {

					@Override
					public int getNetMapId() {
						return bean.getId();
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

				task.start();
			}
			createTimeView.setText(getText(R.string.map_create_time) + "\n"
					+ sdf.format(item.getUploadDate()));
			messageView.setText(changeMsgToStr(item));
			if (item.isMyresolved()) {
				hidden.setText("1");
			} else {
				hidden.setText("0");
			}
			return theParent;
		}

		private String changeMsgToStr(NetPushBoxMapBean bean) {
			String ret = "";
			ret += getText(R.string.netuser_map_upor) + ":"
					+ bean.getUploader() + "\n";
			if (bean.isMyresolved()) {
				ret += getText(R.string.netuser_map_resolved);
			} else {
				ret += getText(R.string.netuser_map_unresolved);
			}
			ret += "(";
			ret += getText(R.string.netuser_map_total) + bean.getResolvedCount()
					+ getText(R.string.netuser_map_has_resolved) + ")";
			return ret;
		}

	}

	/**
	 * Same row building and thumbnail caching as NetUserMapListAdapter, with the
	 * net_user_map_list_resolved_item layout.
	 */
	private class MyReolvedMapListAdapter extends UserMapAdapter {

		public MyReolvedMapListAdapter(List<NetPushBoxMapBean> list) {
			super(list);

		}

		public View getView(int position, View convertView, ViewGroup parent) {
			final SimpleDateFormat sdf = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			NetPushBoxMapBean item = null;
			synchronized (netBeanList) {
				item = netBeanList.get(position);
			}
			LayoutInflater inflater = getLayoutInflater();
			final ViewGroup theParent = (ViewGroup) inflater.inflate(
					R.layout.net_user_map_list_resolved_item, parent, false);
			final TextView createTimeView = (TextView) theParent
					.findViewWithTag("createTime");
			final TextView messageView = (TextView) theParent
					.findViewWithTag("message");
			final TextView hidden = (TextView) theParent
					.findViewWithTag("hidden");
			final ImageView thumbImageView = (ImageView) theParent
					.findViewWithTag("thumbImage");
			final NetPushBoxMapBean bean = item;
			if (item.getBitmap() != null) {
				thumbImageView.setImageBitmap(item.getBitmap());
			} else {

				NetImageCallBack callBack = new NetImageCallBack() {

					@Override
					public void processImage(Bitmap bit) {
						if (bit != null) {
							thumbImageView.setImageBitmap(bit);
							bean.setBitmap(bit);
						}
					}
				};

				AsyncGenerateNetMapThumbImage task = new AsyncGenerateNetMapThumbImage(
						WIDTH, HEIGHT, callBack, NetUserMapActivity.this) {

					@Override
					public int getNetMapId() {
						return bean.getId();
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

				task.start();
			}
			createTimeView.setText(getText(R.string.map_create_time) + "\n"
					+ sdf.format(item.getUploadDate()));
			messageView.setText(changeMsgToStr(item));
			if (item.isMyresolved()) {
				hidden.setText("1");
			} else {
				hidden.setText("0");
			}
			return theParent;
		}

		private String changeMsgToStr(NetPushBoxMapBean bean) {
			String ret = "";
			ret += getText(R.string.netuser_map_upor) + ":"
					+ bean.getUploader() + "\n";
			if (bean.isMyresolved()) {
				ret += getText(R.string.netuser_map_resolved);
			} else {
				ret += getText(R.string.netuser_map_unresolved);
			}
			ret += "(";
			ret += getText(R.string.netuser_map_total) + bean.getResolvedCount()
					+ getText(R.string.netuser_map_has_resolved) + ")";
			return ret;
		}

	}

	/**
	 * The three flags make the first visit to each tab start its first page; later visits show
	 * what the list already holds, and onStart does the reloads.
	 */
	private class MyOnTabChangeListener implements OnTabChangeListener {
		private boolean netLoaded = false;
		private boolean myUpLoaded = false;
		private boolean myResolvedLoaded = false;

		public void onTabChanged(String tabId) {
			// Re-selecting curTab undoes the switch; the listener then runs again for curTab, and
			// since that tab is already current the second call changes nothing.
			if (isLoading) {
				tabHost.setCurrentTabByTag(curTab);
			} else {
				curTab = tabId;
				if (TAB1.equals(tabId)) {
					if (!netLoaded) {
						loadNetMap();
						// Set once the load is started, whatever its outcome; a failed first load
						// is retried from its dialog or on the next onStart.
						netLoaded = true;
					}
				} else if (TAB2.equals(tabId)) {
					SelfMessage self = Config.readSelfMessage(NetUserMapActivity.this);
					if (self == null) {
						// Without a stored SelfMessage the flag stays false, so a later visit
						// after registering still loads the tab.
						doUnreg();
					} else if (!myUpLoaded) {
						loadMyUploadMap(self.getNickName());
						myUpLoaded = true;
					}
				} else if (TAB3.equals(tabId)) {
					SelfMessage self = Config.readSelfMessage(NetUserMapActivity.this);
					if (self == null) {
						doUnreg();
					} else if (!myResolvedLoaded) {
						loadMyResolvedMap(self.getNickName());
						myResolvedLoaded = true;
					}
				}
			}
		}

	}

	/**
	 * Posted through mHandler because it builds a dialog. Retry calls the tab-specific loadMap,
	 * which shows that tab's progress indicator. Cancel leaves the list as it is.
	 */
	private abstract class LoadFailureRunnable implements Runnable {
		/**
		 * Runs on the UI thread. Clearing isLoading first also lets tab changes through while the
		 * dialog is open.
		 */
		public void run() {
			isLoading = false;
			AlertDialog.Builder builder = new AlertDialog.Builder(
					NetUserMapActivity.this);
			AlertDialog alert = builder.create();
			alert.setTitle(R.string.error);
			alert.setMessage(getText(R.string.netuser_loadmap_failure));
			alert.setButton(AlertDialog.BUTTON_POSITIVE,
					getText(R.string.netuser_retry),
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							loadMap();
						}

					});
			alert.setButton(AlertDialog.BUTTON_NEGATIVE,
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
	 * Shared logic for the three lists. Reaching the bottom asks the subclass's loadMap for the
	 * next page, but only when the last reply said more exist.
	 */
	private abstract class MyOnScrollListener implements OnScrollListener {
		/**
		 * Set when this listener triggers a page and cleared by a delayed runnable, separately
		 * from isLoading.
		 */
		private boolean linloading = false;
		/**
		 * The "has more" result of this listener's own list. 1 allows another page; -1 marks an
		 * unusable reply.
		 */
		int isHasMore;

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// Only the footer is present, so the list is empty and paging waits for a first page
			// from onStart or the tab listener.
			if (totalItemCount == 1) {
				return;
			}
			// True when the last item, the footer, is on screen: first 5, visible 6 and total 11
			// give 11 >= 11.
			if (firstVisibleItem + visibleItemCount >= totalItemCount
					&& isHasMore == ParaDownloadRetValue.HASMORE && !linloading) {
				linloading = true;
				loadMap();
				// Block further page loads for four seconds
				mHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						linloading = false;
					}

				}, 4000);
			}

		}

		protected abstract void loadMap();

		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

	}

	private class NetUserMapScrollListener extends MyOnScrollListener {

		/**
		 * loadNetMap ignores the call while any tab is loading, so the four-second block may pass
		 * with no page requested.
		 */
		protected void loadMap() {
			loadNetMap();
		}

	}

	private class MyUploadMapScrollListener extends MyOnScrollListener {

		/**
		 * Without a SelfMessage there is no nickname to page by, so the scroll requests nothing,
		 * though the caller still blocks paging for four seconds.
		 */
		protected void loadMap() {
			SelfMessage self = Config.readSelfMessage(NetUserMapActivity.this);
			if (self != null) {
				loadMyUploadMap(self.getNickName());
			}
		}
	}

	private class MyResolvedMapScrollListener extends MyOnScrollListener {

		/**
		 * Same nickname rule as the upload listener, loading the next page of the third tab.
		 */
		protected void loadMap() {
			SelfMessage self = Config.readSelfMessage(NetUserMapActivity.this);
			if (self != null) {
				loadMyResolvedMap(self.getNickName());
			}
		}
	}

	/**
	 * Tapping a row opens its detail screen; the two subclasses add nothing, so all three lists
	 * behave alike.
	 */
	private class NetMapItemClickListenner implements OnItemClickListener {

		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {
			doViewDetail((int) id);
		}
	}

	private class MyUploadedItemClickListenner extends
			NetMapItemClickListenner {

	}

	private class MyResolvedItemClickListenner extends
			NetMapItemClickListenner {

	}

}
