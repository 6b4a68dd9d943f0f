/*
 * Screen with a message box, a send button and a list; a send runs on a background thread and,
 * when it succeeds, reloads the newest entries. Two load paths share isLoading and isHasMore.
 * loadNewstTList fetches from the time of entry 0, and loadEarlyList, started by scrolling to the
 * footer, fetches from the time of the last entry. Each path asks the subclass for text, parses it
 * and posts the merge into UserMapAdapter and every view change through mHandler. Failures post a
 * retry dialog that restarts the same path.
 */
package org.norvalio.pushbox.activity2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.norvalio.pushbox.R;
import org.norvalio.pushbox.config.Config;
import org.norvalio.pushbox.model.LastTimeIdInterface;
import org.norvalio.pushbox.model.SelfMessage;

public abstract class AbstractSendListActivity extends Activity {
	private EditText msgText = null;
	private ProgressDialog sendProgressBar;
	private Button sendButton;
	private ListView sendList = null;
	/**
	 * The adapter is created in onCreate over an empty LinkedList.
	 */
	protected UserMapAdapter userMapAdapter;
	/**
	 * Bound to the main looper at construction; subclasses can post UI work with it too.
	 */
	protected Handler mHandler = new Handler();

	/**
	 * Runs only Activity.onCreate, skipping this class's layout, list and adapter setup, for a
	 * subclass that builds its own views.
	 */
	protected void superOncreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// No self message check happens here; it happens when Send is pressed.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.abstract_send_list_activity);
		this.msgText = (EditText) findViewById(R.id.msg);
		this.sendButton = (Button) findViewById(R.id.send_button);
		this.sendButton.setOnClickListener(new ButtonOnclickListener());
		this.sendButton.requestFocus();
		this.sendList = (ListView) findViewById(R.id.send_list);
		addFooterView(this.sendList);
		this.userMapAdapter = new UserMapAdapter(new LinkedList<LastTimeIdInterface>());
		sendList.setAdapter(this.userMapAdapter);
		sendList.setOnScrollListener(new MyOnScrollListener());
	}

	/**
	 * The content arrives trimmed and non-empty. The dialog is dismissed from the worker once
	 * sendMsgOperation returns; on success loadNewstTList runs, which does nothing while another
	 * load holds isLoading.
	 */
	private void sendMsg(final String content) {
		sendProgressBar = new ProgressDialog(this);
		sendProgressBar.setTitle(R.string.abstract_sendlist_activity_sendmsg);
		sendProgressBar.setMessage(getText(R.string.abstract_sendlist_activity_sendmsg_sending));
		sendProgressBar.show();
		Thread thread = new Thread() {
			public void run() {
				// Runs on the worker thread; false leads to the failure dialog.
				boolean sent = sendMsgOperation(content);
				sendProgressBar.dismiss();
				if (sent) {
					mHandler.post(new Runnable() {
						public void run() {
							loadNewstTList();
							msgText.setText("");
						}
					});

				} else {
					mHandler.post(new Runnable() {
						public void run() {
							showSendMsgFailDialog();
						}
					});
				}

			}
		};
		thread.start();
	}

	protected abstract boolean sendMsgOperation(final String content);

	/**
	 * Reached through mHandler, so it runs on the UI thread; OK only closes the dialog, and
	 * nothing is shown once the activity is finishing.
	 */
	private void showSendMsgFailDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		AlertDialog dialog = builder.create();
		dialog.setTitle(getText(R.string.msg));
		dialog.setMessage(getText(R.string.abstract_sendlist_activity_sendmsgfail));
		dialog.setButton(AlertDialog.BUTTON_POSITIVE, getText(android.R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		if (!isFinishing()) {
			dialog.show();
		}
	}

	private class ButtonOnclickListener implements View.OnClickListener {

		public void onClick(View v) {
			if (v == sendButton) {
				// Sending requires a stored self message; without one only a toast is shown.
				SelfMessage self = Config.readSelfMessage(AbstractSendListActivity.this);
				if (self == null) {
					Toast.makeText(AbstractSendListActivity.this,
							getText(R.string.abstract_sendlist_activity_setnickfirst),
							Toast.LENGTH_SHORT).show();
				} else {
					String content = msgText.getEditableText().toString();
					// Example: "   " trims to length 0 and gets the toast, while "  hi " is sent
					// as "hi".
					if (content != null && !"".equals(content) && content.trim().length() != 0) {
						sendMsg(content.trim());
					} else {
						Toast.makeText(AbstractSendListActivity.this,
								getText(R.string.abstract_sendlist_activity_messagenotnull),
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		}

	}

	/**
	 * Entry 0 supplies the time for newest loads and the last entry the time for earlier loads;
	 * the list doubles as the lock for reads.
	 */
	protected class UserMapAdapter extends BaseAdapter {
		protected List<LastTimeIdInterface> netTList;

		public Date getLastAccessTime() {
			Date lastAccessTime = null;
			if (netTList != null && !netTList.isEmpty()) {
				int size = netTList.size();

				LastTimeIdInterface t;
				synchronized (netTList) {
					t = netTList.get(size - 1);
				}
				lastAccessTime = t.getTime();
			}
			return lastAccessTime;
		}

		/**
		 * Time of entry 0, or null on an empty list.
		 */
		public Date getNewTime() {
			Date lastAccessTime = null;
			if (netTList != null && !netTList.isEmpty()) {

				LastTimeIdInterface t;
				synchronized (netTList) {
					t = netTList.get(0);
				}
				lastAccessTime = t.getTime();
			}
			return lastAccessTime;
		}

		/**
		 * With a last entry at 10:00, an incoming 11:00 entry goes to index 0 and a 09:00 one is
		 * appended. Newer entries from one batch end up at the top in reverse input order, and on
		 * an empty list the batch is appended as given.
		 */
		public void addTList(List<LastTimeIdInterface> toAddList) {
			if (toAddList != null) {
				Date lastTime = getLastAccessTime();
				Iterator<LastTimeIdInterface> itr = toAddList.iterator();
				while (itr.hasNext()) {
					LastTimeIdInterface t = itr.next();
					// entries not older than the current last one go to the top
					if (lastTime != null && !t.getTime().before(lastTime)) {

						netTList.add(0, t);
					}
					else{
						netTList.add(t);
					}
				}
			}
		}

		/**
		 * Reverses the caller's list in place, then inserts each entry at 0, so the batch keeps
		 * its input order above the old entries. Example: list [C], input [A, B] becomes [B, A];
		 * inserting B gives [B, C] and then A gives [A, B, C].
		 */
		public void addTListFirst(List<LastTimeIdInterface> toAddList) {
			if (toAddList != null) {
				Collections.reverse(toAddList);
				synchronized (netTList) {
					Iterator<LastTimeIdInterface> itr = toAddList.iterator();
					while (itr.hasNext()) {
						LastTimeIdInterface t = itr.next();
						netTList.add(0, t);
					}
				}
			}
		}

		public void clearTList() {
			synchronized (netTList) {
				netTList.clear();
			}
		}

		public UserMapAdapter(List<LastTimeIdInterface> list) {
			netTList = list;
		}

		public int getCount() {
			synchronized (netTList) {
				return netTList.size();
			}
		}

		public Object getItem(int position) {
			synchronized (netTList) {
				return netTList.get(position);
			}
		}

		public long getItemId(int position) {
			synchronized (netTList) {
				return netTList.get(position).getId();
			}
		}

		/**
		 * Delegates the view to the subclass's getListView with the entry at that position.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			LastTimeIdInterface bean;
			bean = netTList.get(position);

			return getListView(position, convertView, parent, bean);
		}

	}

	private void addFooterView(ListView listView) {

		LayoutInflater inflater = LayoutInflater.from(this);
		// The footer counts as one list item, which is why onScroll ignores a totalItemCount of 1.
		View footView = inflater.inflate(R.layout.abstract_send_list_footer, null);
		listView.addFooterView(footView);
	}

	private class MyOnScrollListener implements AbsListView.OnScrollListener {
		private boolean linloading = false;

		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// only the footer is present
			if (totalItemCount == 1) {
				return;
			}
			// Example: firstVisibleItem 5 plus visibleItemCount 6 reaches totalItemCount 11, so
			// earlier entries are requested if isHasMore is 1. linloading then blocks new requests
			// for 4000 ms.
			if (firstVisibleItem + visibleItemCount >= totalItemCount && isHasMore == 1 && !linloading) {
				linloading = true;
				loadEarlyList();
				mHandler.postDelayed(new Runnable() {
					public void run() {
						linloading = false;
					}
				}, 4000);
			}
		}

	}

	/**
	 * isLoading is set before the thread starts, so a second request in the same UI turn is
	 * rejected.
	 */
	private void loadEarlyList() {
		if (!isLoading) {
			Thread mThread = new Thread() {
				public void run() {
					loadEarlyListOperation();
				}
			};
			isLoading = true;
			this.showEarlyProgressBar();
			mThread.start();
		}
	}

	/**
	 * Same steps as loadEarlyList; this is the entry point the early-load retry dialog uses.
	 */
	private void loadEarlyTList() {
		if (!isLoading) {
			Thread mThread = new Thread() {
				public void run() {
					loadEarlyListOperation();
				}
			};
			isLoading = true;
			this.showEarlyProgressBar();
			mThread.start();
		}
	}

	
	/**
	 * The only load entry point open to subclasses; skipped while any load, newest or early, holds
	 * isLoading.
	 */
	protected void loadNewstTList() {
		if (!isLoading) {
			Thread mThread = new Thread() {
				public void run() {
					loadNewstTListOperation();
				}
			};
			isLoading = true;
			this.showNewestProgressBar();
			mThread.start();
		}
	}

	/**
	 * Called from loadNewstTList before the worker starts.
	 */
	protected abstract void showNewestProgressBar();

	/**
	 * Called from the worker thread, so an implementation has to post its view changes to the UI
	 * thread itself.
	 */
	protected abstract void dimissNewestProgressBar();

	private void showEarlyProgressBar() {
		mHandler.post(new Runnable() {
			public void run() {
				View view = findViewById(R.id.footor);
				view.setVisibility(View.VISIBLE);
			}
		});
	}

	private void dismissEarlyProgressBar() {
		mHandler.post(new Runnable() {
			public void run() {
				View view = findViewById(R.id.footor);
				view.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Shared by both load paths, so a newest load and an early load never run together.
	 */
	private boolean isLoading = false;
	/**
	 * Stays 0 until a result is checked, which keeps scroll paging off until then; only 1 enables
	 * it.
	 */
	private int isHasMore;

	private void loadNewstTListOperation() {
		// On an empty list the time is null, and the subclass gets no point to fetch from.
		Date lastAccessTime = userMapAdapter.getNewTime();

		String result = loadNewestStrFromNet(lastAccessTime);
		this.dimissNewestProgressBar();
		isLoading = false;
		if (result == null) {
			loadNewFailure();
		} else {
			// The paging flag is read from a newest result only while the list is empty; later
			// newest loads keep the value set by earlier checks.
			if (userMapAdapter.isEmpty()) {
				isHasMore = isHasMoreResult(result);
				if (isHasMore == -1) {
					this.loadNewFailure();
					return;
				}
			}

			final List<LastTimeIdInterface> reList = pareMoreResult(result);
			if (reList == null) {
				loadNewFailure();
			} else {
				mHandler.post(new Runnable() {
					public void run() {

						userMapAdapter.addTList(reList);
						userMapAdapter.notifyDataSetChanged();
					}
				});
				showListMapView();
			}
		}

	}

	private void loadEarlyListOperation() {
		Date lastAccessTime = userMapAdapter.getLastAccessTime();

		String result = loadEarlyStrFromNet(lastAccessTime);
		this.dismissEarlyProgressBar();
		isLoading = false;
		if (result == null) {

			this.loadEarlyFailure();
		} else {

			// Every early result resets the flag, so a page that reports no more data stops scroll
			// paging.
			isHasMore = isHasMoreResult(result);

			if (isHasMore == -1) {
				this.loadEarlyFailure();
			} else {

				final List<LastTimeIdInterface> reList = pareMoreResult(result);
				if (reList == null) {
					loadEarlyFailure();
				} else {
					mHandler.post(new Runnable() {
						public void run() {
							userMapAdapter.addTList(reList);
							userMapAdapter.notifyDataSetChanged();
						}
					});
					showListMapView();
				}
			}
		}
	}

	/**
	 * Only ever shows the list, and only if it is still GONE.
	 */
	private void showListMapView() {
		mHandler.post(new Runnable() {
			public void run() {
				if (sendList.getVisibility() == View.GONE) {
					sendList.setVisibility(View.VISIBLE);

				}
			}

		});
	}

	/**
	 * Called from the worker thread; Retry restarts the early path through loadEarlyTList.
	 */
	private void loadEarlyFailure() {
		mHandler.post(new LoadFailureRunnable() {
			public void loadMap() {
				loadEarlyTList();
			}
		});
	}

	/**
	 * Called from the worker thread; Retry restarts the newest path.
	 */
	private void loadNewFailure() {
		mHandler.post(new LoadFailureRunnable() {
			public void loadMap() {
				loadNewstTList();
			}
		});
	}

	/**
	 * Retry calls loadMap directly, because each load path shows its own progress indicator;
	 * Cancel only closes, and nothing is shown once the activity is finishing.
	 */
	private abstract class LoadFailureRunnable implements Runnable {

		public void run() {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					AbstractSendListActivity.this);
			AlertDialog alert = builder.create();
			alert.setTitle(R.string.error);
			alert.setMessage(getText(R.string.abstract_sendlist_activity_loadnetdata_failure));
			alert.setButton(AlertDialog.BUTTON_POSITIVE,
					getText(R.string.netuser_retry),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							loadMap();
						}

					});
			alert.setButton(AlertDialog.BUTTON_NEGATIVE,
					(AbstractSendListActivity.this.getText(android.R.string.cancel)),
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
	 * Runs on the worker thread with the time of entry 0, or null when empty; a null return leads
	 * to the retry dialog.
	 */
	protected abstract String loadNewestStrFromNet(final Date lastAccessTime);

	/**
	 * Runs on the worker thread with the time of the last entry; a null return leads to the retry
	 * dialog.
	 */
	protected abstract String loadEarlyStrFromNet(final Date lastAccessTime);

	/**
	 * -1 means failure; 1 lets scrolling load earlier entries.
	 */
	protected abstract int isHasMoreResult(final String result);

	/**
	 * A null return leads to the retry dialog; the entries returned are merged through addTList.
	 */
	protected abstract List<LastTimeIdInterface> pareMoreResult(
			final String result);

	protected abstract View getListView(int position, View convertView,
			ViewGroup parent, LastTimeIdInterface bean);
}
