package org.norvalio.pushbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;


import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.norvalio.pushbox.activity.OptionActivity;
import org.norvalio.pushbox.activity2.SiteMessageActivity;
import org.norvalio.pushbox.activity2.SiteMessageBoxActivity;
import org.norvalio.pushbox.config.Config;
import org.norvalio.pushbox.model.SelfMessage;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Inbox and conversations (site messages), against the game server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MessageTest {

	/**
	 * JUnit builds a new test instance, and so a new rule, for each test.
	 */
	@Rule
	public final AppDriver.Server server = new AppDriver.Server();

	/**
	 * With no nick stored, the inbox prompts first; the positive button, and back pressed once,
	 * each start the settings screen and finish the inbox. With alice set, carol's two messages
	 * and bob's exchange give two rows, with the newest conversation first.
	 */
	@Test
	public void inboxAsksForANickThenListsOneRowPerCorrespondent() {
		Activity menu = AppDriver.launch();
		Activity gate = openInbox(menu).get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(gate.getString(R.string.input_nickname_first), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(OptionActivity.class.getName(), shadowOf(gate).getNextStartedActivity().getComponent().getClassName());
		assertTrue(gate.isFinishing());
		// Back on the prompt leads to the settings once
		Activity backGate = openInbox(menu).get();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		AppDriver.pressBack(prompt);
		assertEquals(OptionActivity.class.getName(), shadowOf(backGate).getNextStartedActivity().getComponent().getClassName());
		// Only one settings screen is started for the back press.
		assertNull(shadowOf(backGate).getNextStartedActivity());
		assertTrue(backGate.isFinishing());
		// a prompt left for a while, when a nick is stored meanwhile, is still one on return
		ActivityController<SiteMessageBoxActivity> left = openInbox(menu).pause().stop();

		register("alice"); // user 1
		register("bob"); // user 2
		register("carol"); // user 3
		send("bob", 1, "hi from bob");
		send("alice", 2, "hello bob");
		send("carol", 1, "c1");
		send("carol", 1, "c2 & more");
		beMe("alice");
		left.restart().start().resume();
		// On return the prompt is still showing, even though a nick has now been stored.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

		ActivityController<SiteMessageBoxActivity> inbox = openInbox(menu);
		ListView list = inbox.get().getListView();
		AppDriver.waitFor(() -> rows(list) == 2);
		// The title reads nick(unread/total). Carol's two messages to alice are both unread,
		// giving 2/2, while bob's row counts his one unread message out of the two exchanged; the
		// summary is the newest message either way.
		assertRow(list, 0, "carol(2/2)(new)", "c2 & more");
		assertRow(list, 1, "bob(1/2)(new)", "hello bob");
		String bobTime = text(list, 1, R.id.resolve_time);

		list.performItemClick(list.getAdapter().getView(1, null, list), 1, list.getAdapter().getItemId(1));
		Intent open = shadowOf(inbox.get()).getNextStartedActivity();
		assertEquals(SiteMessageActivity.class.getName(), open.getComponent().getClassName());
		// The extra is the correspondent's user id, 2 for bob.
		assertEquals(2, open.getIntExtra("_id", -1));
		SiteMessageActivity talk = Robolectric.buildActivity(SiteMessageActivity.class, open).setup().get();
		ListView msgs = (ListView) talk.findViewById(R.id.send_list);
		AppDriver.waitFor(() -> rows(msgs) == 2);
		assertEquals("hello bob", text(msgs, 0, R.id.msg_content));
		// The message time matches the time shown on bob's inbox row.
		assertEquals(bobTime, text(msgs, 0, R.id.update_time));

		// back in the inbox the read conversation has no unread message left, and the order stays
		inbox.pause().stop().restart().start().resume();
		// Waits for the refresh that follows the restart; the row then shows 0 unread and no (new)
		// mark.
		AppDriver.waitFor(() -> !text(list, 1, R.id.resolved_msg).equals("bob(1/2)(new)"));
		assertEquals(2, rows(list));
		assertRow(list, 0, "carol(2/2)(new)", "c2 & more");
		assertRow(list, 1, "bob(0/2)", "hello bob");
	}

	/**
	 * Twelve messages are exchanged; the conversation shows the newest ten first and loads the
	 * rest when scrolled to the footer, and own messages carry "(me)". A blank message is refused
	 * with a toast, a sent one is trimmed and put on top, and a failed send keeps its text.
	 */
	@Test
	public void conversationShowsBothWaysPagesOlderAndSends() {
		register("alice");
		register("bob");
		send("alice", 2, "a0");
		for (int i = 1; i <= 11; i++) {
			send("bob", 1, "b" + i);
		}
		beMe("alice");
		Activity menu = AppDriver.launch();
		ListView list = openInbox(menu).get().getListView();
		AppDriver.waitFor(() -> rows(list) == 1);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
		SiteMessageActivity talk = AppDriver.follow((Activity) list.getContext());
		ListView msgs = (ListView) talk.findViewById(R.id.send_list);
		// The first page runs from b11 down to b2, newest first.
		AppDriver.waitFor(() -> rows(msgs) == 10);
		assertEquals("bob", text(msgs, 0, R.id.msg_nick));
		assertEquals("b11", text(msgs, 0, R.id.msg_content));
		assertEquals("b2", text(msgs, 9, R.id.msg_content));

		msgs.setSelection(10);
		// Selecting position 10, the footer, loads the older page: b1 and then a0.
		AppDriver.waitFor(() -> rows(msgs) == 12);
		assertEquals("b1", text(msgs, 10, R.id.msg_content));
		assertEquals("alice(me)", text(msgs, 11, R.id.msg_nick));
		assertEquals("a0", text(msgs, 11, R.id.msg_content));

		EditText box = (EditText) talk.findViewById(R.id.msg);
		View sendButton = talk.findViewById(R.id.send_button);
		box.setText("   ");
		sendButton.performClick();
		assertEquals(talk.getString(R.string.abstract_sendlist_activity_messagenotnull), ShadowToast.getTextOfLatestToast());

		box.setText(" see you ");
		sendButton.performClick();
		AppDriver.waitFor(() -> rows(msgs) == 13);
		assertEquals("alice(me)", text(msgs, 0, R.id.msg_nick));
		assertEquals("see you", text(msgs, 0, R.id.msg_content));
		// The input is cleared after a successful send.
		assertEquals("", box.getText().toString());

		beMe("bob");
		ListView bobs = openInbox(menu).get().getListView();
		AppDriver.waitFor(() -> rows(bobs) == 1);
		// Bob sees 2 unread out of 13: a0 and "see you".
		assertRow(bobs, 0, "alice(2/13)(new)", "see you");

		// with the network down a send tells of the failure and keeps the text
		server.gameServer.stop();
		box.setText("later");
		sendButton.performClick();
		AppDriver.waitFor(() -> talk.getString(R.string.abstract_sendlist_activity_sendmsgfail)
				.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		assertEquals("later", box.getText().toString());
	}

	private static ActivityController<SiteMessageBoxActivity> openInbox(Activity menu) {
		AppDriver.tapMenu(menu, 4);
		Intent intent = shadowOf(menu).getNextStartedActivity();
		assertEquals(SiteMessageBoxActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(SiteMessageBoxActivity.class, intent).setup();
	}

	/** Rows shown, without the footer. */
	private static int rows(ListView list) {
		// The adapter count includes footer views.
		return list.getAdapter().getCount() - list.getFooterViewsCount();
	}

	private static String text(ListView list, int row, int id) {
		View view = list.getAdapter().getView(row, null, list);
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static void assertRow(ListView list, int row, String title, String summary) {
		assertEquals(title, text(list, row, R.id.resolved_msg));
		assertEquals(summary, text(list, row, R.id.summary));
	}

	private static void register(String nick) {
		assertEquals("<r><v>1</v></r>", AppDriver.post(Config.uploadNickUrl, "nickName", nick, "password", "pw"));
	}

	private static void send(String from, int to, String text) {
		assertEquals("<r><v>1</v></r>",
				AppDriver.post(Config.addMsgUrl, "nickName", from, "receiverId", String.valueOf(to), "content", text));
	}

	private static void beMe(String nick) {
		SelfMessage self = new SelfMessage();
		self.setNickName(nick);
		// Sets the nick that the screens treat as the local user.
		Config.writeSelfMessage(RuntimeEnvironment.getApplication(), self);
	}
}
