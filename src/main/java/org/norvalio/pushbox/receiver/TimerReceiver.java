/*
 * On each broadcast this books the next one-shot alarm for itself and starts the polling service,
 * so the cycle repeats for as long as the alarm keeps firing.
 */
package org.norvalio.pushbox.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.norvalio.pushbox.notify.NotifyUtil;

/**
 * 通过接收重启定时发送通知服务
 * 
 */
public class TimerReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {  
		NotifyUtil.registerReceiverAlarm(context,TimerReceiver.class);
		NotifyUtil.startNotifyService(context);
        //启动通知服务
    } 

}
