/*
 * Tests the settings and contact screens by driving the app from MainActivity, as a user would. A
 * local GameServer is started for each test and reached through the JVM proxy settings. Each test
 * opens a menu entry with open, answers the app's dialogs with dialogWith, fill and ok, and waits
 * for the toast, dialog or screen state it expects. Several tests then query the server directly
 * through AppDriver.post to confirm what it stored.
 */
package org.norvalio.pushbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;


import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.norvalio.pushbox.config.Config;
import org.norvalio.pushbox.db.PushBoxMapBeanManage;
import org.norvalio.pushbox.model.PushBoxMapBean;
import org.norvalio.pushbox.model.SelfMessage;
import org.norvalio.pushbox.service.UpdateNotifyService;
import org.norvalio.pushbox.upload.ParaUploadRetValue;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Settings (nick, password, notices) and the contact screen, against the game server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

	/**
	 * A per-test rule, so each test gets its own GameServer instance on its own port.
	 */
	@Rule
	public final AppDriver.Server server = new AppDriver.Server();

	@Test
	public void addNickRegistersAFreeNickAndShowsTheProfile() throws Exception {
		Activity menu = AppDriver.launch();
		PushBoxMapBeanManage manage = new PushBoxMapBeanManage(menu);
		// One solved mission and one stored map of type 2 are set up so that the profile later
		// shows "1" in showHaspass and in showMyCreate.
		manage.updatePushBoxMapBeanSuccess(manage.getIdByMission(1));
		PushBoxMapBean own = new PushBoxMapBean();
		own.setType(2);
		manage.insertSinglePushBoxMapBean(own);
		// Entry 5 opens the settings screen; with no stored nick it shows mynick and hides myinfo.
		Activity option = open(menu, 5);
		assertEquals(View.VISIBLE, option.findViewById(R.id.mynick).getVisibility());
		assertEquals(View.GONE, option.findViewById(R.id.myinfo).getVisibility());

		option.findViewById(R.id.addNick).performClick();
		// "alice" is not registered on this server, so the check leads to the register dialog,
		// found by its second password field.
		ok(fill(dialogWith(R.id.nickname), R.id.nickname, "alice"));
		AlertDialog pass = dialogWith(R.id.password2);
		ok(fill(fill(pass, R.id.password, "pw"), R.id.password2, "pw"));

		AppDriver.waitFor(() -> option.findViewById(R.id.myinfo).getVisibility() == View.VISIBLE
				&& text(option, R.id.showNick).equals("alice"));
		assertEquals("alice", Config.readSelfMessage(option).getNickName());
		assertEquals(View.GONE, option.findViewById(R.id.mynick).getVisibility());
		// Only the shape yyyy-MM-dd HH:mm:ss is checked, because the registration time depends on
		// the clock.
		assertTrue(text(option, R.id.showRegtime).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		assertEquals("1", text(option, R.id.showHaspass));
		assertEquals("1", text(option, R.id.showMyCreate));
		assertEquals("0", text(option, R.id.showMyUpload));
		assertEquals(option.getString(R.string.add_nick_success), ShadowToast.getTextOfLatestToast());
		// Confirms on the server itself that "alice" can now log in with "pw".
		assertTrue(ParaUploadRetValue.isLoginNickSuccess(AppDriver.post(Config.loginNickUrl, "nickName", "alice", "password", "pw")));
	}

	@Test
	public void addNickLogsInToATakenNick() throws Exception {
		// "bob" is registered with one upload straight on the server, so the app must take the
		// login path and later show "1" upload.
		AppDriver.post(Config.uploadNickUrl, "nickName", "bob", "password", "secret");
		AppDriver.post(Config.uploadFileUrl, "nickName", "bob", "type", "0", "data", "AwMBAgM=");
		Activity option = open(AppDriver.launch(), 5);

		option.findViewById(R.id.addNick).performClick();
		ok(fill(dialogWith(R.id.nickname), R.id.nickname, "bob"));
		// A wrong password gives the error dialog and leaves Config without a nick.
		ok(fill(dialogWith(R.id.password), R.id.password, "wrong"));
		AppDriver.dialogSaying(R.string.loginin_passnotright);
		assertNull(Config.readSelfMessage(option));

		option.findViewById(R.id.addNick).performClick();
		ok(fill(dialogWith(R.id.nickname), R.id.nickname, "bob"));
		AlertDialog login = dialogWith(R.id.password);
		// The login dialog has no second password field, which tells it apart from the register
		// dialog.
		assertNull(login.findViewById(R.id.password2));
		ok(fill(login, R.id.password, "secret"));
		AppDriver.waitFor(() -> text(option, R.id.showNick).equals("bob"));
		assertEquals("bob", Config.readSelfMessage(option).getNickName());
		assertEquals("1", text(option, R.id.showMyUpload));
	}

	@Test
	public void addNickRefusesAnEmptyNickAndBadPasswords() throws Exception {
		Activity option = open(AppDriver.launch(), 5);
		option.findViewById(R.id.addNick).performClick();
		// OK on an empty nick only toasts, and the nick dialog comes back.
		ok(dialogWith(R.id.nickname));
		AppDriver.waitFor(() -> option.getString(R.string.input_nick_notnull).equals(ShadowToast.getTextOfLatestToast()));

		ok(fill(dialogWith(R.id.nickname), R.id.nickname, "carol"));
		// Mismatched passwords, then blank ones, each reopen the register dialog with their own
		// toast.
		ok(fill(fill(dialogWith(R.id.password2), R.id.password, "one"), R.id.password2, "two"));
		AppDriver.waitFor(() -> option.getString(R.string.input_pass_notequal).equals(ShadowToast.getTextOfLatestToast()));
		ok(dialogWith(R.id.password2));
		AppDriver.waitFor(() -> option.getString(R.string.input_pass_notnull).equals(ShadowToast.getTextOfLatestToast()));

		assertTrue(dialogWith(R.id.password2).isShowing());
		assertNull(Config.readSelfMessage(option));
		// Every refusal came before any register request, so the server still reports "carol" as
		// free.
		assertFalse(ParaUploadRetValue.isNickNameExits(AppDriver.post(Config.checkNickUrl, "nickName", "carol")));
	}

	@Test
	public void changePasswordChecksTheOldOneOnTheServer() throws Exception {
		Activity menu = AppDriver.launch();
		// Stores "dave" directly, skipping the nick dialogs, so the screen opens already logged
		// in.
		register(menu, "dave", "old");
		Activity option = open(menu, 5);
		AppDriver.waitFor(() -> text(option, R.id.showNick).equals("dave"));

		option.findViewById(R.id.updatePass).performClick();
		AlertDialog change = dialogWith(R.id.oldpassword);
		assertEquals("dave", ((TextView) change.findViewById(R.id.show_msg)).getText().toString());
		// The two new passwords match, so the request is sent and the server refuses the wrong old
		// password.
		ok(fill(fill(fill(change, R.id.oldpassword, "bad"), R.id.new_password1, "new"), R.id.new_password2, "new"));
		AppDriver.dialogSaying(R.string.change_pass_fail);

		option.findViewById(R.id.updatePass).performClick();
		change = dialogWith(R.id.oldpassword);
		ok(fill(fill(fill(change, R.id.oldpassword, "old"), R.id.new_password1, "new"), R.id.new_password2, "new"));
		AppDriver.dialogSaying(R.string.change_pass_success);
		assertTrue(ParaUploadRetValue.isLoginNickSuccess(AppDriver.post(Config.loginNickUrl, "nickName", "dave", "password", "new")));
	}

	@Test
	public void notifyButtonSwitchesAndSavesTheChoice() {
		Activity option = open(AppDriver.launch(), 5);
		TextView button = (TextView) option.findViewById(R.id.notify);
		assertEquals(option.getString(R.string.option_activity_close_notify), button.getText().toString());
		// Drains the services started during launch, so the checks below see only what the button
		// starts.
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) {
		}

		button.performClick();
		assertEquals(option.getString(R.string.option_activity_open_notify), button.getText().toString());
		// Switching notices off stores "0" and starts no service.
		assertEquals("0", Config.readNotifyConfigBean(option).getIsOpenNotify());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

		button.performClick();
		assertEquals(option.getString(R.string.option_activity_close_notify), button.getText().toString());
		// Switching back on stores "1" and starts UpdateNotifyService.
		assertEquals("1", Config.readNotifyConfigBean(option).getIsOpenNotify());
		assertEquals(UpdateNotifyService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void contactSendsTheMessageAndEmail() {
		// Entry 6 opens the contact screen.
		Activity contact = open(AppDriver.launch(), 6);
		((EditText) contact.findViewById(R.id.reply_msg)).setText("More levels, please");
		((EditText) contact.findViewById(R.id.email)).setText("me@example.com");
		contact.findViewById(R.id.button_ok).performClick();
		AppDriver.dialogSaying(R.string.reply_msg_success);
	}

	@Test
	public void contactRefusesAnEmptyMessageAndABadEmail() {
		Activity contact = open(AppDriver.launch(), 6);
		((EditText) contact.findViewById(R.id.reply_msg)).setText("  ");
		contact.findViewById(R.id.button_ok).performClick();
		AppDriver.waitFor(() -> contact.getString(R.string.reply_msg_cant_null).equals(ShadowToast.getTextOfLatestToast()));

		((EditText) contact.findViewById(R.id.reply_msg)).setText("hello");
		((EditText) contact.findViewById(R.id.email)).setText("me@");
		contact.findViewById(R.id.button_ok).performClick();
		AppDriver.waitFor(() -> contact.getString(R.string.reply_msg_email_error).equals(ShadowToast.getTextOfLatestToast()));
		// No dialog has been shown at all, so neither refusal got as far as a request.
		assertNull(ShadowDialog.getLatestDialog());
	}

	/** Registers the nick on the stand-in and stores it as the app does after "Add nick". */
	static void register(Context context, String nick, String password) {
		// The server's reply is not checked here.
		AppDriver.post(Config.uploadNickUrl, "nickName", nick, "password", password);
		SelfMessage self = new SelfMessage();
		self.setNickName(nick);
		Config.writeSelfMessage(context, self);
	}

	static Activity open(Activity menu, int index) {
		AppDriver.tapMenu(menu, index);
		// Returns the activity the tap started; follow fails the test if the tap started none.
		return AppDriver.follow(menu);
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Waits for a shown dialog holding the view with this id. */
	static AlertDialog dialogWith(int viewId) {
		// Only the latest dialog is checked, so an older dialog still showing with this view does
		// not count.
		AppDriver.waitFor(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			return d != null && d.isShowing() && d.findViewById(viewId) != null;
		});
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static AlertDialog fill(AlertDialog dialog, int id, String value) {
		((EditText) dialog.findViewById(id)).setText(value);
		return dialog;
	}

	static void ok(AlertDialog dialog) {
		// Clicks the real OK button, so the app's OnClickListener runs just as it does for a user.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}
}
