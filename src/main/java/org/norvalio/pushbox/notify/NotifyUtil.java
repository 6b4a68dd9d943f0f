/*
 * Maps each notification type to its text, title and target screen, and sets up the alarm that
 * keeps restarting the polling. A TimerReceiver broadcast calls registerReceiverAlarm to book the
 * next alarm and startNotifyService to launch UpdateNotifyService. That service then calls
 * readNotifyTitle, readNotifyMsg and readNotifyIntent for each notification it posts. The three
 * read methods switch on the same NotifyBean constants, so a type that is missing from one of them
 * falls to that method's default.
 */
package org.norvalio.pushbox.notify;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;

import org.norvalio.pushbox.R;
import org.norvalio.pushbox.activity.NetUserMapActivity;
import org.norvalio.pushbox.activity.QuesstionMapActivity;
import org.norvalio.pushbox.activity2.ShowAnswerMapDetailActivity;
import org.norvalio.pushbox.activity2.ShowMapDetailActivity;
import org.norvalio.pushbox.activity2.SiteMessageActivity;
import org.norvalio.pushbox.config.Config;
import org.norvalio.pushbox.model.NotifyBean;
import org.norvalio.pushbox.service.UpdateNotifyService;

/**
 * 负责处理通知消息，包括定点通知和发送时间通知的处理
 * 
 */

public class NotifyUtil {
	/**
	 * 注册定时检测服务
	 * @param context
	 * @param claz 重启服务的时间触发
	 */
	public static void registerReceiverAlarm(Context context,Class claz){
		// AlarmManager.set fires only once, so the receiver named by claz must call this again
		// each time it fires to keep the cycle going, and TimerReceiver does so.
		Intent intent = new Intent(context, claz);  
		// With request code 0 and no flags, an equal intent yields the same PendingIntent, so
		// AlarmManager replaces the earlier alarm instead of adding a second one.
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, 0);  
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);  
		// ELAPSED_REALTIME_WAKEUP counts from boot, including time spent asleep, and wakes the
		// device; the alarm fires Config.WATCH_ALARM_TIME_OUT milliseconds from now.
		am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()+Config.WATCH_ALARM_TIME_OUT, pi);  
	}
	
	/**
	 * 启动服务用于发送通知
	 * @param ctx
	 */
	public static void startNotifyService(Context ctx) {
		// Calling startService on a running service does not create it again, and
		// UpdateNotifyService builds its timer only in onCreate, so repeated calls leave the
		// existing schedule alone.
		Intent in = new Intent();
		in.setClass(ctx, UpdateNotifyService.class);
		ctx.startService(in);
	}

	
	/**
	 * Returns the body text for the bean's type, and CHANGE_UPDATETIME or any unlisted code gets
	 * notify_unknown.
	 */
	public static String readNotifyMsg(Context ctx, NotifyBean bean) {
		String text;
		switch (bean.getType()) {
		case NotifyBean.UPLOAD_NET_MAP:
			text = ctx.getString(R.string.notify_netmap_upload);
			break;
		case NotifyBean.NET_MAP_ANSWERD:
			text = ctx.getString(R.string.notify_netmap_answerd);
			break;
		case NotifyBean.QUESSTION_ANSWERD:
			text = ctx.getString(R.string.notify_quesstion_answerd);
			break;
		case NotifyBean.MAP_FLOWER:
			text = ctx.getString(R.string.notify_netmap_flower);
			break;
		case NotifyBean.QUESSTION_FLOWER:
			text = ctx.getString(R.string.notify_quesstion_flower);
			break;
		case NotifyBean.NET_MAP_ADDCOMMENT:
			text = ctx.getString(R.string.notify_netmap_addcomment);
			break;
		case NotifyBean.QUESSTION_MAP_ADDCOMMENT:
			text = ctx.getString(R.string.notify_quesstion_addcomment);
			break;
		case NotifyBean.MESSAGE_RECEIVE:
			text = ctx.getString(R.string.notify_message_receive);
			break;
		case NotifyBean.UPLOAD_QUESSTION:
			text = ctx.getString(R.string.notify_quesstion_upload);
			break;
		case NotifyBean.MAP_EGG:
			text = ctx.getString(R.string.notify_netmap_egg);
			break;
		case NotifyBean.QUESSTION_EGG:
			text = ctx.getString(R.string.notify_quesstion_egg);
			break;
		case NotifyBean.PUSH_MSG:
			text = ctx.getString(R.string.notify_message_push);
			break;
		default:
			text = ctx.getString(R.string.notify_unknown);
		}
		return text;
	}

	/**
	 * Covers the same cases as readNotifyMsg but picks title strings, and unlisted types fall back
	 * to the app name.
	 */
	public static String readNotifyTitle(Context ctx, NotifyBean bean) {
		String text;
		switch (bean.getType()) {
		case NotifyBean.UPLOAD_NET_MAP:
			text = ctx.getString(R.string.notify_netmap_upload_title);
			break;
		case NotifyBean.NET_MAP_ANSWERD:
			text = ctx.getString(R.string.notify_netmap_answerd_title);
			break;
		case NotifyBean.QUESSTION_ANSWERD:
			text = ctx.getString(R.string.notify_quesstion_answerd_title);
			break;
		case NotifyBean.MAP_FLOWER:
			text = ctx.getString(R.string.notify_netmap_flower_title);
			break;
		case NotifyBean.QUESSTION_FLOWER:
			text = ctx.getString(R.string.notify_quesstion_flower_title);
			break;
		case NotifyBean.NET_MAP_ADDCOMMENT:
			text = ctx.getString(R.string.notify_netmap_addcomment_title);
			break;
		case NotifyBean.QUESSTION_MAP_ADDCOMMENT:
			text = ctx.getString(R.string.notify_quesstion_addcomment_title);
			break;
		case NotifyBean.MESSAGE_RECEIVE:
			text = ctx.getString(R.string.notify_message_receive_title);
			break;
		case NotifyBean.UPLOAD_QUESSTION:
			text = ctx.getString(R.string.notify_quesstion_upload_title);
			break;
		case NotifyBean.MAP_EGG:
			text = ctx.getString(R.string.notify_netmap_egg_title);
			break;
		case NotifyBean.QUESSTION_EGG:
			text = ctx.getString(R.string.notify_quesstion_egg_title);
			break;
		case NotifyBean.PUSH_MSG:
			text = ctx.getString(R.string.notify_message_push_title);
			break;
		default:
			text = ctx.getString(R.string.app_name);
		}
		return text;
	}

	/**
	 * Builds the Intent that opens the matching screen, or returns null for types that have no
	 * screen, including PUSH_MSG and CHANGE_UPDATETIME. When it gets null, notifyUser posts
	 * nothing.
	 */
	public static Intent readNotifyIntent(Context ctx, NotifyBean bean) {

		Intent intent = new Intent();
		Bundle bundle = new Bundle();

		switch (bean.getType()) {
		case NotifyBean.UPLOAD_NET_MAP:
			intent.setClass(ctx, NetUserMapActivity.class);
			break;
		case NotifyBean.NET_MAP_ANSWERD:
		case NotifyBean.MAP_FLOWER:
		case NotifyBean.MAP_EGG:
		case NotifyBean.NET_MAP_ADDCOMMENT:
			// For the detail screens the id must be decimal integer text, because Integer.parseInt
			// throws NumberFormatException on anything else, including null.
			bundle.putInt("_id", Integer.parseInt(bean.getId()));
			intent.putExtras(bundle);
			intent.setClass(ctx, ShowMapDetailActivity.class);
			break;
		case NotifyBean.QUESSTION_ANSWERD:
		case NotifyBean.QUESSTION_FLOWER:
		case NotifyBean.QUESSTION_EGG:
		case NotifyBean.QUESSTION_MAP_ADDCOMMENT:
			bundle.putInt("_id", Integer.parseInt(bean.getId()));
			intent.putExtras(bundle);
			intent.setClass(ctx, ShowAnswerMapDetailActivity.class);
			break;
		case NotifyBean.UPLOAD_QUESSTION:
			intent.setClass(ctx, QuesstionMapActivity.class);
			break;
		case NotifyBean.MESSAGE_RECEIVE:
			bundle.putInt("_id", Integer.parseInt(bean.getId()));
			intent.putExtras(bundle);
			intent.setClass(ctx, SiteMessageActivity.class);
			break;
		default:
			return null;
		}
		intent.putExtra(NotifyBean.NOTIFY_TAG, bean.getType());
		// Intent.filterEquals compares the action but not the extras, so setting the action to the
		// type gives each type its own PendingIntent under notifyUser's request code 0. Two
		// notifications of the same type share one PendingIntent, and FLAG_UPDATE_CURRENT makes
		// the later extras win.
		intent.setAction(String.valueOf(bean.getType()));

		return intent;
	}
	
}
