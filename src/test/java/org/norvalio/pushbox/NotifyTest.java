/*
 * Tests the update-notice machinery. Launching the main menu starts UpdateNotifyService and arms
 * an alarm aimed at TimerReceiver; the service polls the server under the settings written with
 * Config.writeNotifyConfigBean, and each kind of notice becomes a notification tagged
 * NotifyBean.NOTIFY_TAG, with its type as id. Tapping one starts the matching screen, which clears
 * it. The started service is kept in a field so the @After step can switch notices off and wait
 * until the service has stopped itself.
 */
package org.norvalio.pushbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.norvalio.pushbox.activity.NetUserMapActivity;
import org.norvalio.pushbox.activity.OptionActivity;
import org.norvalio.pushbox.activity.QuesstionMapActivity;
import org.norvalio.pushbox.activity2.ShowAnswerMapDetailActivity;
import org.norvalio.pushbox.activity2.ShowMapDetailActivity;
import org.norvalio.pushbox.activity2.SiteMessageActivity;
import org.norvalio.pushbox.config.Config;
import org.norvalio.pushbox.model.NotifyBean;
import org.norvalio.pushbox.model.NotifyConfigBean;
import org.norvalio.pushbox.model.SelfMessage;
import org.norvalio.pushbox.receiver.TimerReceiver;
import org.norvalio.pushbox.service.UpdateNotifyService;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** The alarm, the notice service and its notifications, against the game server stand-in. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = { RealTabs.Activity.class, RealTabs.Host.class, RealTabs.Spec.class })
public class NotifyTest {

	private final Application app = RuntimeEnvironment.getApplication();
	@Rule
	public final AppDriver.Server server = new AppDriver.Server();
	// Set by startService or by the switch-off test; it stays null when a test starts no service,
	// and then nothing is waited for.
	private ServiceController<UpdateNotifyService> service;

	@After
	public void stopAll() {
		stopService();
	}

	// After each firing exactly one alarm is pending: elapsed-realtime with wakeup, due 9 to 10
	// seconds ahead and pointed at TimerReceiver. Firing it starts the service again and arms the
	// next alarm, and the loop checks this twice.
	@Test
	public void theMenuArmsTheAlarmWhichRearmsItselfAndRestartsTheService() {
		AppDriver.launch();
		assertEquals(UpdateNotifyService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		for (int i = 0; i < 2; i++) {
			assertEquals(1, alarms.getScheduledAlarms().size());
			ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
			assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
			long delay = alarm.getTriggerAtMs() - SystemClock.elapsedRealtime();
			// The lower bound allows up to a second to pass between arming the alarm and this
			// check.
			assertTrue(String.valueOf(delay), delay > 9000 && delay <= 10000);
			assertEquals(TimerReceiver.class.getName(),
					shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
			alarms.fireAlarm(alarm);
			AppDriver.waitFor(() -> alarms.peekNextScheduledAlarm() != null);
			Intent started = shadowOf(app).getNextStartedService();
			assertNotNull(started);
			assertEquals(UpdateNotifyService.class.getName(), started.getComponent().getClassName());
		}
	}

	@Test
	public void theServiceNotifiesEachKindAndEachNotificationOpensItsScreen() throws Exception {
		// Each server call below creates one notice for alice, with its type noted beside it; maps
		// get ids 1 to 5 in upload order.
		register("alice"); // user 1
		register("bob"); // user 2
		upload("alice", 0, 0); // map 1, shared
		upload("alice", 1, 1); // map 2, question
		upload("bob", 0, 2); // map 3: type 0 for alice
		upload("bob", 1, 3); // map 4: type 1
		upload("alice", 0, 4); // map 5
		post(Config.markIResolved, "nickName", "bob", "mapId", "1"); // type 2
		post(Config.uploadAnswerUrl, "nickName", "bob", "mapId", "2", "data", "AAEC"); // type 6
		post(Config.markFlower, "mapId", "1"); // type 3
		post(Config.markFlower, "mapId", "2"); // type 7
		post(Config.markEgg, "mapId", "1"); // type 4
		post(Config.markEgg, "mapId", "2"); // type 8
		post(Config.addCommentUrl, "nickName", "bob", "mapId", "1", "comment", "nice"); // type 5
		post(Config.addCommentUrl, "nickName", "bob", "mapId", "5", "comment", "also"); // type 5 again: opens map 5
		post(Config.addCommentUrl, "nickName", "bob", "mapId", "2", "comment", "hard"); // type 9
		post(Config.addMsgUrl, "nickName", "bob", "receiverId", "1", "content", "hi"); // type 10
		SelfMessage self = new SelfMessage();
		self.setNickName("alice");
		Config.writeSelfMessage(app, self);
		// Notices are on with a 300 ms poll, and the cursor a minute back places the calls above
		// after it.
		notices(true, 300);

		startService();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Twelve notices give eleven notifications. Both comments are type 5, and with the type as
		// id the second one, on map 5, replaces the first, which is why type 5 opens map 5.
		AppDriver.waitFor(() -> shadowOf(nm).size() == 11);

		Class<?>[] screens = { NetUserMapActivity.class, QuesstionMapActivity.class, ShowMapDetailActivity.class,
				ShowMapDetailActivity.class, ShowMapDetailActivity.class, ShowMapDetailActivity.class,
				ShowAnswerMapDetailActivity.class, ShowAnswerMapDetailActivity.class, ShowAnswerMapDetailActivity.class,
				ShowAnswerMapDetailActivity.class, SiteMessageActivity.class };
		// -1 means no "_id" extra: the two list screens are opened without one.
		int[] ids = { -1, -1, 1, 1, 1, 5, 2, 2, 2, 2, 2 };
		int[] titles = { R.string.notify_netmap_upload_title, R.string.notify_quesstion_upload_title,
				R.string.notify_netmap_answerd_title, R.string.notify_netmap_flower_title,
				R.string.notify_netmap_egg_title, R.string.notify_netmap_addcomment_title,
				R.string.notify_quesstion_answerd_title, R.string.notify_quesstion_flower_title,
				R.string.notify_quesstion_egg_title, R.string.notify_quesstion_addcomment_title,
				R.string.notify_message_receive_title };
		for (int type = 0; type <= 10; type++) {
			Notification n = shadowOf(nm).getNotification(NotifyBean.NOTIFY_TAG, type);
			assertNotNull("type " + type, n);
			assertEquals(app.getString(titles[type]), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
			n.contentIntent.send(); // the tap
			Intent open = shadowOf(app).getNextStartedActivity();
			assertEquals(screens[type].getName(), open.getComponent().getClassName());
			assertEquals(ids[type], open.getIntExtra("_id", -1));
			// Building the screen is what cancels its notification, as the next line checks.
			Robolectric.buildActivity(screens[type].asSubclass(Activity.class), open).setup();
			assertNull("type " + type, shadowOf(nm).getNotification(NotifyBean.NOTIFY_TAG, type));
		}
		// Every notification has been cleared by its own screen.
		assertEquals(0, shadowOf(nm).size());
	}

	@Test
	public void aType11NoticeChangesThePollInterval() throws Exception {
		// The stand-in never sends a type-11 notice, so a small server of this test sends one.
		final List<Long> polls = new ArrayList<Long>();
		// Port 0 lets the system pick a free port.
		HttpServer notices = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		notices.createContext("/", ex -> {
			String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
			byte[] body;
			synchronized (polls) {
				polls.add(System.currentTimeMillis());
				// Only the first reply carries the type-11 notice; each reply's <t> holds the
				// current time, and each poll is recorded on the server's handler thread under the
				// list's lock.
				body = ("<r><t>" + now + "</t>" + (polls.size() == 1 ? "<v><id>1000</id><ty>11</ty></v>" : "") + "</r>")
						.getBytes(StandardCharsets.UTF_8);
			}
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		notices.start();
		// Sets the proxy port property to this server's port, so the service's polls arrive here.
		System.setProperty("http.proxyPort", String.valueOf(notices.getAddress().getPort()));
		try {
			notices(true, 200);
			startService();
			AppDriver.waitFor(() -> polls.size() >= 3);
			// With 200 ms configured, gaps of at least 800 ms after the first reply show that the
			// type-11 notice changed the interval.
			assertTrue(polls.toString(), polls.get(1) - polls.get(0) >= 800);
			assertTrue(polls.toString(), polls.get(2) - polls.get(1) >= 800);
		} finally {
			// stop(0) closes the server without waiting for open exchanges.
			notices.stop(0);
		}
	}

	@Test
	public void switchedOffNoticesStopTheService() {
		// A 2000 ms interval leaves time to switch notices off before the first poll.
		notices(true, 2000);
		Activity menu = AppDriver.launch();
		// The main menu's sixth entry opens the settings screen.
		AppDriver.tapMenu(menu, 5);
		OptionActivity option = AppDriver.follow(menu);
		// a running service, switched off before its first poll, stops itself at that poll
		service = Robolectric.buildService(UpdateNotifyService.class, shadowOf(app).getNextStartedService()).create();
		// Tapping the notify option flips the stored setting to off.
		option.findViewById(R.id.notify).performClick();
		assertEquals(NotifyConfigBean.UNOPENNOTIFY, Config.readNotifyConfigBean(app).getIsOpenNotify());
		AppDriver.waitFor(() -> shadowOf(service.get()).isStoppedBySelf());

		// one that the alarm starts while notices are off stops itself at once
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// The fired alarm starts a new service, and create() alone is enough for it to stop
		// itself.
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		AppDriver.waitFor(() -> alarms.peekNextScheduledAlarm() != null);
		UpdateNotifyService again = Robolectric
				.buildService(UpdateNotifyService.class, shadowOf(app).getNextStartedService()).create().get();
		assertTrue(shadowOf(again).isStoppedBySelf());
	}

	/** Starts the service the way the menu does, from the intent it fires. */
	private void startService() {
		AppDriver.launch();
		// The launch leaves the service intent queued; building from it and sending startCommand
		// runs the service as the system would.
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(UpdateNotifyService.class.getName(), intent.getComponent().getClassName());
		service = Robolectric.buildService(UpdateNotifyService.class, intent).create().startCommand(0, 1);
	}

	/**
	 * Switches notices off so that a running service cancels its timer and stops itself at its
	 * next poll. A poll in flight writes back the settings it read before, so this switches off
	 * again whenever they read as on, until the service has stopped.
	 */
	private void stopService() {
		// There is nothing to wait for when this test built no service.
		if (service != null) {
			AppDriver.waitFor(() -> {
				if (NotifyConfigBean.OPENNOTIFY.equals(Config.readNotifyConfigBean(app).getIsOpenNotify())) {
					notices(false, 100);
				}
				return shadowOf(service.get()).isStoppedBySelf();
			});
		}
	}

	/** The notice settings: on or off, the poll interval, and a cursor a minute back. */
	private void notices(boolean on, long sleepTime) {
		NotifyConfigBean bean = new NotifyConfigBean();
		bean.setIsOpenNotify(on ? NotifyConfigBean.OPENNOTIFY : NotifyConfigBean.UNOPENNOTIFY);
		bean.setSleepTime(sleepTime);
		// Uses the same yyyy-MM-dd HH:mm:ss form as the time in a poll reply's <t> element.
		bean.setLastAccessTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - 60000)));
		Config.writeNotifyConfigBean(app, bean);
	}

	private static void register(String nick) {
		post(Config.uploadNickUrl, "nickName", nick, "password", "pw");
	}

	/** Uploads a small map (a man, a box and a target in a walled row), made distinct by k. */
	private static void upload(String nick, int type, int k) {
		// Width 5+k and height 3 lead, followed by one byte per cell, row by row: k=0 gives
		// 2+15=17 bytes, and k=4 gives 2+27=29.
		byte[] map = new byte[2 + 3 * (5 + k)];
		map[0] = (byte) (5 + k);
		map[1] = 3;
		for (int i = 2; i < map.length; i++) {
			// The cell comes from the byte position: with k=0, i=8 is x=1, y=1.
			int x = (i - 2) % (5 + k), y = (i - 2) / (5 + k);
			// Rows 0 and 2 and both ends of row 1 get the wall byte; inside row 1 the three pieces
			// sit at x=1 to 3, followed by k empty cells.
			map[i] = (byte) (y != 1 || x == 0 || x == 4 + k ? 0x01 : x == 1 ? 0x20 : x == 2 ? 0x02 : x == 3 ? 0x10 : 0);
		}
		post(Config.uploadFileUrl, "nickName", nick, "type", String.valueOf(type), "data",
				Base64.getEncoder().encodeToString(map));
	}

	private static void post(String url, String... fields) {
		String reply = AppDriver.post(url, fields);
		// A null reply, or one containing <v>0</v>, counts as a failure.
		assertTrue(url + " " + reply, reply != null && !reply.contains("<v>0</v>"));
	}
}
