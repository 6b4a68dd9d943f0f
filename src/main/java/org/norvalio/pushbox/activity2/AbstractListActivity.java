/*
 * Fills a list page by page from network text on a background thread, and adds more entries when
 * the user scrolls down to the footer. onCreate either stops after alertMsg, when needDialog holds
 * and no self message is stored, or builds the layout, footer, adapter and scroll listener;
 * onStart then calls loadList. loadList uses isLoading to allow one load at a time, shows a
 * progress indicator and runs loadListOperation off the UI thread. That method asks the subclass
 * to fetch, check and parse a page, then posts every view and adapter change through mHandler. A
 * null fetch, a -1 from isHasMoreData or a null parse each end in a retry dialog.
 */
package org.norvalio.pushbox.activity2;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.norvalio.pushbox.R;
import org.norvalio.pushbox.config.Config;
import org.norvalio.pushbox.model.LastTimeIdInterface;
import org.norvalio.pushbox.model.SelfMessage;

public abstract class AbstractListActivity extends ListActivity {

	/**
	 * Centre spinner progressBar1, looked up again each time it is used, and only while the list
	 * is still GONE.
	 */
	private ProgressBar progressBar;
	/**
	 * Stays null when onCreate returns early after alertMsg.
	 */
	protected UserMapAdapter userMapAdapter;
	/**
	 * Built when the activity is constructed, so it is bound to the main looper and runnables
	 * posted from the loader thread run on the UI thread.
	 */
	private Handler mHandler = new Handler();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// On this early path no content view is set, so nothing that touches views may run later;
		// onStart repeats the same check.
		if(this.needDialog()){
			SelfMessage self = Config.readSelfMessage(this);
			if (self == null) {				
				super.onCreate(savedInstanceState);
				alertMsg();
				return;
			}
		}
		super.onCreate(savedInstanceState);
			setContentView(R.layout.abstract_list_activity);
			// The footer counts as one list item, which is why onScroll ignores a totalItemCount
			// of 1.
			addFooterView(this.getListView());
			userMapAdapter = this.createAdapter();
			this.getListView().setAdapter(userMapAdapter);
			this.getListView().setOnScrollListener(new MyOnScrollListener());

	}
	/**
	 * The list passed in also serves as the lock for the adapter's reads.
	 */
	protected UserMapAdapter createAdapter(){
		return new UserMapAdapter(new LinkedList<LastTimeIdInterface>());
	}
	@Override
	protected void onStart() {
		// Repeats the onCreate check so that loadList never runs while userMapAdapter was left
		// null, also when a self message was stored after onCreate.
		if(this.needDialog()){
			SelfMessage self = Config.readSelfMessage(this);
			if (self == null || userMapAdapter == null) {				
				super.onStart();
				return;
			}
		}
		super.onStart();
		this.loadList();

	}
	private void addFooterView(ListView listView) {

		LayoutInflater inflater = LayoutInflater.from(this);
		View footView = inflater.inflate(R.layout.net_user_map_list_footer,null);
		listView.addFooterView(footView);
	}
	protected class UserMapAdapter extends BaseAdapter {
		protected List<LastTimeIdInterface> resoveUserList;

		/**
		 * Time of the last entry, or null on an empty list; loadListOperation passes it to
		 * loadContentFromNet as the point to page from.
		 */
		public Date getLastAccessTime() {
			Date lastAccessTime = null;
			if (resoveUserList != null
					&& !resoveUserList.isEmpty()) {
				int size = resoveUserList.size();

					LastTimeIdInterface net;
					synchronized (resoveUserList) {
						net = resoveUserList.get(size-1);
					}
					lastAccessTime = net.getTime();
			}
			return lastAccessTime;
		}

		/**
		 * With a last entry at 10:00, an incoming 11:00 entry goes to index 0 and a 09:00 one is
		 * appended. Several newer entries in one batch end up at the top in reverse input order.
		 * On an empty list lastTime is null, so the whole batch is appended as given.
		 */
		public void addMapUserBean(List<LastTimeIdInterface> toAdd) {
			if (toAdd != null) {
				Date lastTime = getLastAccessTime();
				Iterator<LastTimeIdInterface> itr = toAdd.iterator();
				while (itr.hasNext()) {
					LastTimeIdInterface net = itr.next();
					// entries not older than the current last one go to the top
					if (lastTime != null && !net.getTime().before(lastTime)) {

						resoveUserList.add(0, net);
					}
					else{
						resoveUserList.add(net);
					}
				}
			}
		}

		public UserMapAdapter(List<LastTimeIdInterface> list) {
			resoveUserList = list;
		}

		public int getCount() {
			synchronized (resoveUserList) {
				return resoveUserList.size();
			}
		}

		public Object getItem(int position) {
			synchronized (resoveUserList) {
				return resoveUserList.get(position);
			}
		}

		public long getItemId(int position) {
			synchronized (resoveUserList) {
				return resoveUserList.get(position).getId();
			}
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			LastTimeIdInterface bean;
			synchronized (resoveUserList) {
				bean = resoveUserList.get(position);
			}
			return layoutView(position,convertView,parent,bean);
		}


	}

	/**
	 * Posted to the UI thread; Retry shows the progress indicator again and then calls loadMap,
	 * Cancel only closes, and nothing is shown once the activity is finishing.
	 */
	private abstract class LoadFailureRunnable implements Runnable {

		public void run() {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					AbstractListActivity.this);
			AlertDialog alert = builder.create();
			alert.setTitle(R.string.error);
			alert.setMessage(getText(R.string.abstract_list_loaddata_failure));
			alert.setButton(AlertDialog.BUTTON_POSITIVE,
					getText(R.string.netuser_retry),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							showProgressBar();
							loadMap();
						}

					});
			alert.setButton(AlertDialog.BUTTON_NEGATIVE,
					(AbstractListActivity.this.getText(android.R.string.cancel)),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			if (!isFinishing()) {
				alert.show();
			}
		}

		public abstract void loadMap();

	}
	/**
	 * Set on the UI thread before the loader thread starts and cleared by that thread after the
	 * fetch; scroll and retry requests that arrive meanwhile are dropped.
	 */
	private boolean isLoading = false;

	private class MyOnScrollListener implements AbsListView.OnScrollListener{
		private boolean linloading = false;
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// only the footer is present
			if(totalItemCount==1){
				return;
			}
			// Example: firstVisibleItem 5, visibleItemCount 6, totalItemCount 11 gives 11 >= 11,
			// so a page is requested. linloading then blocks new requests for 4000 ms, even if the
			// load ends sooner.
			if(firstVisibleItem+visibleItemCount >= totalItemCount && AbstractListActivity.this.isHasMore==1 && !linloading){
				linloading = true;
				this.loadMap();
				mHandler.postDelayed(new Runnable(){
					public void run(){
						linloading = false;
					}
				}, 4000);
			}
		}

		protected void loadMap() {
			AbstractListActivity.this.loadList();
		}
	}
	private void loadList() {
		if(!this.isLoading){
			Thread mThread = new Thread(){
				public void run(){
					loadListOperation();
				}
			};
			// Set before start, so a second call in the same UI turn is rejected.
			isLoading = true;
			this.showProgressBar();
			mThread.start();
		}
	}
	/**
	 * Stays 0 until the first page is checked, so scrolling cannot page before then; only 1
	 * enables paging.
	 */
	private int isHasMore;
	private void loadListOperation() {
		// Runs on the loader thread.
		Date lastAccessTime = userMapAdapter.getLastAccessTime();

		String result = this.loadContentFromNet(lastAccessTime);
		// Posted before the data and visibility posts, so on the first load the list is still GONE
		// when it runs, and the centre spinner is hidden rather than the footer.
		this.dispearProgressBar();
		isLoading = false;
		if (result == null) {


			loadNetMapFailure();
		} else {

			this.isHasMore=this.isHasMoreData(result);

			if (isHasMore==-1) {
				this.loadNetMapFailure();
			} else {

				final List<LastTimeIdInterface> reList = this.paraData(result);
				if(reList==null){
					loadNetMapFailure();
				}
				else{
					mHandler.post(new Runnable(){
						public void run(){
							userMapAdapter.addMapUserBean(reList);
							userMapAdapter.notifyDataSetChanged();
						}
					});
					showListMapView();
				}
			}
		}
	}
	/**
	 * Acts only the first time, while the list is still GONE. The "no rows" text shows only when
	 * that load brought none.
	 */
	private void showListMapView() {
		mHandler.post(new Runnable(){
			public void run(){
				if (getListView().getVisibility() == View.GONE) {
					getListView().setVisibility(View.VISIBLE);
					TextView listTextView = (TextView) findViewById(R.id.no_answer);
					if (userMapAdapter.getCount() == 0) {
						listTextView.setVisibility(View.VISIBLE);
					}
				}
			}

		});
	}
	/**
	 * Chooses between the centre spinner and the footer indicator by the list's visibility at the
	 * time the post runs.
	 */
	private void dispearProgressBar() {
		mHandler.post(new Runnable(){
			public void run(){
				int visibilityState=getListView().getVisibility();
				if (visibilityState== View.GONE) {
					progressBar = (ProgressBar) findViewById(R.id.progressBar1);
					progressBar.setVisibility(View.GONE);
				} else {
					View view = findViewById(R.id.footor);
					view.setVisibility(View.GONE);
				}
			}

		});
	}
	/**
	 * Also hides the no_answer text so it does not stay up while a load runs.
	 */
	private void showProgressBar(){
		mHandler.post(new Runnable(){
			public void run(){
				TextView listTextView = (TextView) findViewById(R.id.no_answer);
				listTextView.setVisibility(View.GONE);
				int visibilityState=getListView().getVisibility();
				if (visibilityState== View.GONE) {
					progressBar = (ProgressBar) findViewById(R.id.progressBar1);
					progressBar.setVisibility(View.VISIBLE);
				} else {
					View view = getListView().findViewById(R.id.footor);
					view.setVisibility(View.VISIBLE);
				}
			}
		});
	}
	/**
	 * Called from the loader thread, so the dialog is posted to the UI thread; Retry restarts
	 * loadList.
	 */
	private void loadNetMapFailure() {
		mHandler.post(new LoadFailureRunnable(){
			public void loadMap() {
				loadList();
			}
		});
	}

	/**
	 * When true, a stored self message is required before the list is built or loaded.
	 */
	protected abstract boolean needDialog();
	/**
	 * Runs on the loader thread; lastAccessTime is null while the list is empty, and a null return
	 * leads to the retry dialog.
	 */
	protected abstract String loadContentFromNet(Date lastAccessTime);
	/**
	 * A null return leads to the retry dialog; the entries returned are merged through
	 * addMapUserBean.
	 */
	protected abstract List<LastTimeIdInterface> paraData(String content);
	protected abstract View layoutView(int position, View convertView, ViewGroup parent,LastTimeIdInterface bean);

	/**
	 * -1 means failure; 1 lets scrolling load further pages, and other values stop it.
	 */
	protected abstract int isHasMoreData(String content);
	/**
	 * Called from onCreate in place of building the list when needDialog holds and no self message
	 * is stored.
	 */
	protected abstract void alertMsg();

}
