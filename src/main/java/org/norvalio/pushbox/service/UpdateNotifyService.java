/*
 * Polls the server in the background for notifications and posts them to the status bar. onCreate
 * starts a java.util.Timer that calls readNotifyFromNet every sleepTime milliseconds, taken from
 * the stored NotifyConfigBean. Each poll sends the last access time, posts one notification per
 * returned bean through notifyUser and saves the server's date as the new access time. It also
 * restarts the timer if the server sent a new interval. Because every poll reads the config again,
 * switching notifications off stops the service at its next tick.
 */
package org.norvalio.pushbox.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.norvalio.pushbox.R;
import org.norvalio.pushbox.config.Config;
import org.norvalio.pushbox.download.DownloadNotify;
import org.norvalio.pushbox.download.ParaNotify;
import org.norvalio.pushbox.model.NotifyBean;
import org.norvalio.pushbox.model.NotifyConfigBean;
import org.norvalio.pushbox.model.SelfMessage;
import org.norvalio.pushbox.notify.NotifyUtil;

/**
 * 用于检测更新，定时启动，定时进行
 * 
 * 
 */

public class UpdateNotifyService extends Service {

	/**
	 * Built during construction on the main thread, so notifyUser uses it to post notifications
	 * from the Timer's background thread.
	 */
	private Handler mHandler = new Handler();
	private final IBinder mBinder = new LocalBinder();
	/**
	 * A cancelled Timer cannot be scheduled again, so startTimerTask replaces this with a new one
	 * each time.
	 */
	private Timer timer = null;
	private TimerTask timerTask;
	private DownloadNotify download = new DownloadNotify();

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	public class LocalBinder extends Binder {
		public UpdateNotifyService getService() {
			return UpdateNotifyService.this;
		}
	}

	@Override
	public void onCreate() {	
		
		startTimerTask();
		Log.i("begin","begin scheding...");
	}

	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent,flags,startId);
	}


	private void startTimerTask() {

		timer = new Timer();
		timerTask = new MyTask();
		NotifyConfigBean bean = Config.readNotifyConfigBean(this);

		if (!bean.getIsOpenNotify().equals(NotifyConfigBean.OPENNOTIFY)) {
			// With notifications off, the timer is cancelled without being scheduled, and the
			// service ends.
			stopTimerTask();
			this.stopSelf();
		} else {
			// The first run comes after one full interval rather than at once, and then repeats
			// every getSleepTime() ms. A zero or negative interval makes schedule throw
			// IllegalArgumentException.
			timer.schedule(timerTask, bean.getSleepTime(), bean.getSleepTime());
		}
	}

	private void stopTimerTask() {
		timer.cancel();
	}

	/**
	 * 重启定时器(由于是否改变了查询时间间隔)
	 */
	private void restartTimerTask() {
		// Runs on the timer's own thread: cancel() lets the current task finish and stops later
		// runs, and then a fresh Timer starts with the new interval.
		stopTimerTask();
		startTimerTask();
	}


    public class MyTask extends TimerTask{
    	@Override
    	public void run() {
    		readNotifyFromNet();
    	}
    }

	/**
	 * 从网络检测数据
	 */
	private void readNotifyFromNet() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		String nickName = null;
		SelfMessage self = Config.readSelfMessage(this);
		if (self != null) {
			nickName = self.getNickName();
		}

		NotifyConfigBean config = Config.readNotifyConfigBean(this);
		if (!config.getIsOpenNotify()
				.equals(NotifyConfigBean.OPENNOTIFY)) {
			stopTimerTask();
			this.stopSelf();
		} else {
			String dateTime = config.getLastAccessTime();
			// nickName is null when no SelfMessage is stored; a null reply skips this poll and
			// leaves the saved time unchanged.
			String content = download.readNotify(nickName, dateTime);
			if (content != null) {
				Date date = ParaNotify.paraLastDate(content);
				if (date != null) {
					Log.i("time",date.toLocaleString());
					List<NotifyBean> list = ParaNotify.paraNotifyBean(content);

					// The server's date is saved as the next access time whether or not any beans
					// came back, so the next poll sends the newer time.
					if (list==null || list.isEmpty()) {
						config.setLastAccessTime(sdf.format(date));
						Config.writeNotifyConfigBean(this, config);
					}else {
						
						boolean isChangeUpdatetime = false;
						for (NotifyBean bean : list) {
							// CHANGE_UPDATETIME carries the new interval in milliseconds as its id
							// text, is not shown to the user, and Long.parseLong throws if that
							// text is not numeric.
							if(bean.getType()==NotifyBean.CHANGE_UPDATETIME){
								long sleepTime=Long.parseLong(bean.getId());
								config.setSleepTime(sleepTime);
								isChangeUpdatetime=true;
								continue;
							}
							notifyUser(bean);
						}
						config.setLastAccessTime(sdf.format(date));
						Config.writeNotifyConfigBean(this, config);
						
						// The config is written before the restart because startTimerTask reads
						// the interval back from storage.
						if(isChangeUpdatetime)
							this.restartTimerTask();
					}
				}
			}
		}
	}
	

	/**
	 * 用于通知用户，由readNotifyFromNet()所调用
	 * 
	 * @param bean
	 */
	private void notifyUser(final NotifyBean bean) {

		mHandler.post(new Runnable() {
			@Override
			public void run() {

				NotificationManager mNotificationManager = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
				Notification notification = new Notification(R.drawable.icon,
						NotifyUtil.readNotifyTitle(UpdateNotifyService.this, bean),
						System.currentTimeMillis());
				notification.defaults |= Notification.DEFAULT_SOUND;
				notification.defaults |= Notification.DEFAULT_LIGHTS;

				Intent notificationIntent = NotifyUtil.readNotifyIntent(UpdateNotifyService.this, bean);

				if (notificationIntent != null) {

					PendingIntent contentIntent = PendingIntent.getActivity(UpdateNotifyService.this, 0,
							notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					notification.setLatestEventInfo(UpdateNotifyService.this,
							NotifyUtil.readNotifyTitle(UpdateNotifyService.this, bean),
							NotifyUtil.readNotifyMsg(UpdateNotifyService.this, bean),
							contentIntent);
					// Because the tag is NOTIFY_TAG and the id is the type, a new notification of
					// the same type replaces the one already shown.
					mNotificationManager
							.notify(NotifyBean.NOTIFY_TAG, bean.getType(),
									notification);

				}
			}
		});
	}
}
