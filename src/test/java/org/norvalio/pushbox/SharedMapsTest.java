/*
 * Drives the game's online map screens end to end under Robolectric. Each test seeds the server
 * through AppDriver.post with nicknames, uploads, comments, solves and messages, and sets the
 * local nickname with login. It then taps through the app's screens, picking up each started
 * activity with AppDriver.follow. Replies come back off the main thread, so checks wait with
 * AppDriver.waitFor, and holding server.gameServer's monitor is how tests keep the server from
 * answering while they look at an in-flight state. The helpers share the menu and onlineScreen
 * fields, so openOnline has to run before reopenOnline, and openDetail reuses whichever list
 * screen is already open.
 */
package org.norvalio.pushbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.norvalio.pushbox.activity.NetBoxShowResultActivity;
import org.norvalio.pushbox.activity.NetPushBoxMapActivity;
import org.norvalio.pushbox.activity.NetUserMapActivity;
import org.norvalio.pushbox.activity.OptionActivity;
import org.norvalio.pushbox.activity2.MessageBoardActivity;
import org.norvalio.pushbox.activity2.ResovedMapUserList;
import org.norvalio.pushbox.activity2.ShowMapDetailActivity;
import org.norvalio.pushbox.activity2.ShowUserDetailActivity;
import org.norvalio.pushbox.activity2.SiteMessageActivity;
import org.norvalio.pushbox.config.Config;
import org.norvalio.pushbox.model.SelfMessage;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowToast;

/**
 * Shared maps online, through the app's own screens against the game server stand-in, with maps
 * uploaded by the app's own upload request; RealTabs lets the app's tabs run as on a device.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = { RealTabs.Activity.class, RealTabs.Host.class, RealTabs.Spec.class })
public class SharedMapsTest {

	// The rule provides the server for each test. aFailedLoadOffersARetry stops it and assigns a
	// new gameServer, so code should read server.gameServer when it needs it rather than keep an
	// earlier reference.
	@Rule
	public final AppDriver.Server server = new AppDriver.Server();
	// Main menu from the last launch; reopenOnline taps its third entry (index 2), so this is null
	// until openOnline has run.
	private Activity menu;
	// Latest online list screen; openDetail reuses it when set, and the nickname test reads its
	// tabs and next started activity after leaving through the detail screen.
	private NetUserMapActivity onlineScreen;

	@Test
	public void tabsListMapsNewestFirstWithThumbnailsAndPageOnScroll() {
		// alice uploads maps 1 and 12 and bob uploads 2 to 11, twelve in all, so the first page of
		// ten runs 12 down to 3 and two remain for paging.
		register("alice");
		register("bob");
		upload("alice", 1, null);
		for (int i = 2; i <= 11; i++) {
			upload("bob", i, null);
		}
		upload("alice", 12, null);
		// alice solves map 5, which sits at index 7 of the first page (12,11,10,9,8,7,6,5), hence
		// the "Solved by you" text checked for row 7.
		AppDriver.post(Config.markIResolved, "nickName", "alice", "mapId", "5");
		login("alice");

		NetUserMapActivity online = openOnline();
		ListView all = (ListView) online.findViewById(R.id.netUserList);
		AppDriver.waitFor(() -> rows(all) == 10);
		assertIds(all, 12, 11, 10, 9, 8, 7, 6, 5, 4, 3);
		File thumb = new File(Config.getNetBasePath(), "12.thrumb");
		// Row 0 is map 12, so its thumbnail is cached as 12.thrumb; the wait needs both the file
		// and a drawn image.
		AppDriver.waitFor(() -> thumb.exists() && thumbnail(all, 0).getDrawable() != null);
		assertEquals(online.getString(R.string.map_create_time) + "\n" + uploadTime(12),
				text(all, 0, "createTime"));
		assertEquals("Uploader:alice\nNot solved yet(total 0 solved)", text(all, 0, "message"));
		assertEquals("Uploader:bob\nSolved by you(total 1 solved)", text(all, 7, "message"));

		// Tab 1 lists alice's own uploads (12 then 1) and tab 2 the maps she solved (only 5).
		online.getTabHost().setCurrentTab(1);
		ListView mine = (ListView) online.findViewById(R.id.myUploadList);
		AppDriver.waitFor(() -> rows(mine) == 2);
		assertIds(mine, 12, 1);
		online.getTabHost().setCurrentTab(2);
		ListView solved = (ListView) online.findViewById(R.id.myResolvedList);
		AppDriver.waitFor(() -> rows(solved) == 1);
		assertIds(solved, 5);

		// the short personal lists leave the first list's own "more": its end loads older maps
		online.getTabHost().setCurrentTab(0);
		// Selecting the last row brings the list's end into view, which loads the next page: 10
		// rows plus the 2 older maps gives 12.
		all.setSelection(rows(all) - 1);
		AppDriver.waitFor(() -> rows(all) == 12);
		assertIds(all, 12, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1);

		// a new screen draws the thumbnail from the cache: the stand-in answers nothing meanwhile
		ListView again = (ListView) reopenOnline().findViewById(R.id.netUserList);
		AppDriver.waitFor(() -> rows(again) == 10);
		// While the monitor is held the server gives no answer, so the drawable can only come from
		// the 12.thrumb file written by the first screen.
		synchronized (server.gameServer) {
			AppDriver.waitFor(() -> thumbnail(again, 0).getDrawable() != null);
		}
	}

	@Test
	public void detailShowsTheMapsFacts() {
		register("alice");
		register("bob");
		// The third argument becomes the upload's ps text, read back from showmap_detail_ps below.
		upload("alice", 1, "mind the corner");
		AppDriver.post(Config.addCommentUrl, "nickName", "bob", "mapId", "1", "comment", "hard one");
		AppDriver.post(Config.markIResolved, "nickName", "bob", "mapId", "1");
		login("bob");

		ShowMapDetailActivity detail = openDetail();
		assertEquals("alice", text(detail, R.id.uppor));
		assertEquals(uploadTime(1), text(detail, R.id.update));
		assertEquals("mind the corner", text(detail, R.id.showmap_detail_ps));
		// Neither count has been raised yet; bob's one solve and one comment give the two "1"
		// values that follow.
		assertEquals("0/0", text(detail, R.id.fl_egg_count));
		assertEquals("1", text(detail, R.id.resolved_count));
		assertEquals("1", text(detail, R.id.reply_count));
		assertEquals(detail.getString(R.string.showmap_detail_activity_yes), text(detail, R.id.is_myresolved));
		File picture = new File(Config.getNetBasePath(), "1.bigthrumb");
		AppDriver.waitFor(() -> picture.exists()
				&& ((ImageView) detail.findViewById(R.id.push_box_image)).getDrawable() != null);
	}

	@Test
	public void startAndUploaderWaitForTheDetailsAndWithoutANickMessagingAsksForOne() {
		register("alice");
		upload("alice", 1, null);
		ListView all = (ListView) openOnline().findViewById(R.id.netUserList);
		AppDriver.waitFor(() -> rows(all) >= 1);
		ShowMapDetailActivity detail;
		// The row is tapped while the server is held, so the detail screen starts without its
		// data; tapping start and the uploader must open nothing, as the null next activity shows.
		synchronized (server.gameServer) { // the details are still on their way
			all.performItemClick(all.getChildAt(0), 0, all.getAdapter().getItemId(0));
			detail = AppDriver.follow(onlineScreen);
			// Closes the latest dialog so that the button clicks below reach the detail screen's
			// views.
			AppDriver.pressBack(ShadowDialog.getLatestDialog());
			detail.findViewById(R.id.button_start).performClick();
			detail.findViewById(R.id.user_detail).performClick();
			assertNull(shadowOf(detail).getNextStartedActivity());
		}
		// Once uppor has text the details have arrived, and the uploader button now opens alice's
		// profile.
		AppDriver.waitFor(() -> text(detail, R.id.uppor).length() > 0);
		detail.findViewById(R.id.user_detail).performClick();
		ShowUserDetailActivity alice = AppDriver.follow(detail);
		alice.findViewById(R.id.sendMsg).performClick();
		SiteMessageActivity talk = AppDriver.follow(alice);
		// No login ran in this test, so the message screen has no nickname; after the dialog is
		// closed, the checks require exactly one start, of OptionActivity, and a finishing screen.
		AppDriver.pressBack(ShadowDialog.getLatestDialog());
		assertEquals(OptionActivity.class.getName(), shadowOf(talk).getNextStartedActivity().getComponent().getClassName());
		assertNull(shadowOf(talk).getNextStartedActivity());
		assertTrue(talk.isFinishing());
	}

	@Test
	public void flowerAndEggRaiseTheCountsOnTheServer() {
		register("alice");
		register("bob");
		upload("alice", 1, null);
		login("bob");

		ShowMapDetailActivity detail = openDetail();
		detail.findViewById(R.id.throwflower).performClick();
		ok(AppDriver.dialogSaying(R.string.showmap_detail_activity_sendflower_success));
		// The first click raises only the left count ("1/0"), the second only the right one
		// ("1/1").
		assertEquals("1/0", text(detail, R.id.fl_egg_count));
		detail.findViewById(R.id.throwegg).performClick();
		ok(AppDriver.dialogSaying(R.string.showmap_detail_activity_sendegg_success));
		assertEquals("1/1", text(detail, R.id.fl_egg_count));

		// A freshly opened detail reads the counts from the server again, so "1/1" shows that both
		// raises were stored there.
		assertEquals("1/1", text(openDetail(), R.id.fl_egg_count));
	}

	@Test
	public void commentsNewestOnTopOlderOnScrollAndSending() {
		register("alice");
		register("bob");
		upload("alice", 1, null);
		// Eleven comments c1 to c11; the first page holds the ten newest, c11 down to c2, so c1
		// arrives only with the second page.
		for (int i = 1; i <= 11; i++) {
			AppDriver.post(Config.addCommentUrl, "nickName", "bob", "mapId", "1", "comment", "c" + i);
		}
		login("alice");

		ShowMapDetailActivity detail = openDetail();
		detail.findViewById(R.id.reply_count_detail).performClick();
		MessageBoardActivity board = AppDriver.follow(detail);
		ListView list = (ListView) board.findViewById(R.id.send_list);
		AppDriver.waitFor(() -> rows(list) == 10);
		assertEquals("Comment:c11", comment(list, 0));
		list.setSelection(rows(list));
		AppDriver.waitFor(() -> rows(list) == 11);
		assertEquals("Comment:c1", comment(list, 10));

		EditText box = (EditText) board.findViewById(R.id.msg);
		// A text of only spaces is refused with a toast and the list stays at 11 rows.
		box.setText("   ");
		board.findViewById(R.id.send_button).performClick();
		assertEquals(board.getString(R.string.abstract_sendlist_activity_messagenotnull),
				ShadowToast.getTextOfLatestToast());
		assertEquals(11, rows(list));
		box.setText("nice level");
		board.findViewById(R.id.send_button).performClick();
		AppDriver.waitFor(() -> rows(list) == 12);
		assertEquals("Comment:nice level", comment(list, 0));
		// The sent comment goes on top with the author shown as alice, and the input box is
		// cleared afterwards.
		assertEquals("From:alice(me)", ((TextView) list.getAdapter().getView(0, null, list)
				.findViewById(R.id.evaluation_title)).getText().toString());
		assertEquals("", box.getText().toString());
	}

	@Test
	public void solversAndUploaderProfileLeadToAConversation() {
		register("alice");
		register("bob");
		register("carol");
		register("dave");
		upload("alice", 1, null);
		AppDriver.post(Config.markIResolved, "nickName", "bob", "mapId", "1");
		AppDriver.post(Config.markIResolved, "nickName", "carol", "mapId", "1");
		// The message is addressed by id 4; the conversation check below expects dave, the fourth
		// nickname registered here, to see it.
		AppDriver.post(Config.addMsgUrl, "nickName", "alice", "receiverId", "4", "content", "hi dave");
		login("dave");

		ShowMapDetailActivity detail = openDetail();
		detail.findViewById(R.id.resolved_count_detail).performClick();
		ResovedMapUserList solvers = AppDriver.follow(detail);
		ListView list = solvers.getListView();
		AppDriver.waitFor(() -> rows(list) == 2);
		// The latest solver comes first: carol solved after bob, so she is at index 0.
		assertEquals("Solver:carol", solverText(list, 0));
		assertEquals("Solver:bob", solverText(list, 1));
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
		ShowUserDetailActivity carol = AppDriver.follow(solvers);
		// carol solved one map, so her profile's solved count is 1; alice uploaded one, giving
		// showMyUpload 1.
		AppDriver.waitFor(() -> "1".equals(text(carol, R.id.showMyResolved)));
		assertEquals("carol", text(carol, R.id.showNick));

		detail.findViewById(R.id.user_detail).performClick();
		ShowUserDetailActivity alice = AppDriver.follow(detail);
		AppDriver.waitFor(() -> "1".equals(text(alice, R.id.showMyUpload)));
		assertEquals("alice", text(alice, R.id.showNick));
		alice.findViewById(R.id.sendMsg).performClick();
		SiteMessageActivity talk = AppDriver.follow(alice);
		ListView messages = (ListView) talk.findViewById(R.id.send_list);
		AppDriver.waitFor(() -> rows(messages) == 1);
		assertEquals("hi dave", ((TextView) messages.getAdapter().getView(0, null, messages)
				.findViewById(R.id.msg_content)).getText().toString());
	}

	@Test
	public void playingMarksTheMapSolvedAndPlayingAgainReplays() {
		register("alice");
		register("bob");
		upload("alice", 1, null);
		login("bob");

		ShowMapDetailActivity detail = openDetail();
		detail.findViewById(R.id.button_start).performClick();
		NetPushBoxMapActivity game = AppDriver.follow(detail);
		// Two presses right solve this level; each move adds one byte to 1.step, so its length is
		// 2.
		press(game.findViewById(R.id.button_right));
		press(game.findViewById(R.id.button_right));
		assertEquals(2, new File(Config.getNetBasePath(), "1.step").length());
		ok(AppDriver.dialogSaying(R.string.net_map_resolved));
		AppDriver.dialogSaying(R.string.net_map_update_success);

		NetUserMapActivity online = reopenOnline();
		ListView all = (ListView) online.findViewById(R.id.netUserList);
		AppDriver.waitFor(() -> rows(all) == 1);
		// After the solve the reopened list shows bob's solve as his own and counts it in the
		// total.
		assertEquals("Uploader:alice\nSolved by you(total 1 solved)", text(all, 0, "message"));
		chooseFromRowMenu(online, all, 0, R.string.net_map_answer_list);
		ResovedMapUserList solvers = AppDriver.follow(online);
		AppDriver.waitFor(() -> rows(solvers.getListView()) == 1);
		assertEquals("Solver:bob", solverText(solvers.getListView(), 0));
		chooseFromRowMenu(online, all, 0, R.string.net_map_do_answer);
		NetBoxShowResultActivity replay = AppDriver.follow(online);
		View next = replay.findViewById(R.id.nxt_button);
		// Waits for the replay screen's dialog to close before stepping, so the presses reach the
		// screen's buttons.
		AppDriver.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		press(next);
		press(next);
		// With a two-move solution the third press goes past the end, which shows the last-step
		// toast.
		press(next);
		assertEquals(replay.getString(R.string.show_result_laststep), ShadowToast.getTextOfLatestToast());

		online.getTabHost().setCurrentTab(2);
		ListView solved = (ListView) online.findViewById(R.id.myResolvedList);
		AppDriver.waitFor(() -> rows(solved) == 1);
		assertIds(solved, 1);
	}

	@Test
	public void withoutANickThePersonalTabsAndCommentingAskForOne() {
		register("alice");
		upload("alice", 1, null);

		// No login ran, so no nickname is stored; sending a comment only shows a toast asking for
		// one.
		ShowMapDetailActivity detail = openDetail();
		detail.findViewById(R.id.reply_count_detail).performClick();
		MessageBoardActivity board = AppDriver.follow(detail);
		((EditText) board.findViewById(R.id.msg)).setText("hello");
		board.findViewById(R.id.send_button).performClick();
		assertEquals(board.getString(R.string.abstract_sendlist_activity_setnickfirst),
				ShadowToast.getTextOfLatestToast());

		// The personal tabs need a nickname: choosing tab 1 shows a dialog, and its OK opens
		// OptionActivity and finishes the list screen.
		onlineScreen.getTabHost().setCurrentTab(1);
		ok(AppDriver.dialogSaying(R.string.netuser_map_unreginfo));
		assertEquals(OptionActivity.class.getName(),
				shadowOf((Activity) onlineScreen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(onlineScreen.isFinishing());
	}

	@Test
	public void aFailedLoadOffersARetry() throws Exception {
		// Stopped before the first load, so the list screen's load fails.
		server.gameServer.stop();
		NetUserMapActivity online = openOnline();
		// the spinner goes once no load is under way (onStart may have started a second one)
		AppDriver.waitFor(() -> online.findViewById(R.id.progressBar1).getVisibility() == View.GONE);
		AlertDialog failure = AppDriver.dialogSaying(R.string.netuser_loadmap_failure);

		// The new server starts empty, so the nickname and map are posted again before the retry
		// button is clicked.
		server.gameServer = AppDriver.startServer();
		register("alice");
		upload("alice", 1, null);
		failure.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ListView all = (ListView) online.findViewById(R.id.netUserList);
		AppDriver.waitFor(() -> rows(all) >= 1);
		assertIds(all, 1);
	}

	@Test
	public void theLoadingFooterIsNoMapRow() {
		register("alice");
		// Eleven maps fill the first page of ten and leave one for the footer to load.
		for (int i = 1; i <= 11; i++) {
			upload("alice", i, null);
		}
		NetUserMapActivity online = openOnline();
		ListView all = (ListView) online.findViewById(R.id.netUserList);
		AppDriver.waitFor(() -> rows(all) == 10);
		// The held server keeps the footer in its loading state for the whole block.
		synchronized (server.gameServer) { // the next page stays loading under the footer spinner
			all.setSelection(rows(all) - 1);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			all.scrollListBy(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			// rows excludes the footer, so a last visible position equal to rows means the footer
			// (position 10) is on screen.
			assertEquals(rows(all), all.getLastVisiblePosition());
			View footer = all.getChildAt(all.getChildCount() - 1);
			long t = SystemClock.uptimeMillis();
			// A down event with no up, followed by a second of idling, holds a long press on the
			// footer.
			all.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, footer.getTop() + 10, 0));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
			assertNull("a long press on the footer opens no map menu", ShadowListPopupWindow.getLatestListPopupWindow());
		}
		// Once the monitor is released the pending page arrives and adds the eleventh map.
		AppDriver.waitFor(() -> rows(all) == 11);
	}

	// ---------------------------------------------------------------- helpers

	/** Launches the app and opens the main menu's "internet" entry. */
	private NetUserMapActivity openOnline() {
		menu = AppDriver.launch();
		return reopenOnline();
	}

	private NetUserMapActivity reopenOnline() {
		// Index 2 is the main menu's internet entry; the started list screen becomes onlineScreen
		// for later helpers.
		AppDriver.tapMenu(menu, 2);
		onlineScreen = AppDriver.follow(menu);
		return onlineScreen;
	}

	/** Opens the online list and taps its first row, then waits for the detail. */
	private ShowMapDetailActivity openDetail() {
		// Falls back to launching the app only if no list screen has been opened in this test yet.
		NetUserMapActivity online = onlineScreen == null ? openOnline() : onlineScreen;
		ListView all = (ListView) online.findViewById(R.id.netUserList);
		AppDriver.waitFor(() -> rows(all) >= 1);
		all.performItemClick(all.getChildAt(0), 0, all.getAdapter().getItemId(0));
		ShowMapDetailActivity detail = AppDriver.follow(online);
		// An empty uppor means the details have not arrived; waiting here lets callers read the
		// detail views at once.
		AppDriver.waitFor(() -> text(detail, R.id.uppor).length() > 0);
		return detail;
	}

	/** Long-presses a row and picks the item with the given title from its menu. */
	private void chooseFromRowMenu(Activity activity, ListView list, int position, int title) {
		// The row's context menu shows as an AlertDialog, so its items are matched by their
		// displayed title strings.
		list.showContextMenuForChild(list.getChildAt(position));
		AlertDialog menuDialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView items = menuDialog.getListView();
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			if (activity.getString(title).equals(items.getAdapter().getItem(i).toString())) {
				shadowOf(menuDialog).clickOnItem(i);
				return;
			}
		}
		// Reached only when no item's text equals the title's string.
		throw new AssertionError("no menu item " + activity.getString(title));
	}

	/** Waits for an alert dialog showing the given message and returns it. */

	private static void ok(AlertDialog dialog) {
		// Idling the main looper afterwards lets whatever the click posts, such as a new dialog or
		// activity start, run before the next check.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void press(View button) {
		// Sends only a down event at (1,1), never an up, then idles the main looper so the view's
		// touch handling has run when this returns.
		long now = SystemClock.uptimeMillis();
		MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0);
		button.dispatchTouchEvent(down);
		down.recycle();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static int rows(ListView list) {
		// Leaves out the loading footer, so counts and positions refer only to data rows.
		return list.getCount() - list.getFooterViewsCount();
	}

	private static void assertIds(ListView list, long... ids) {
		// The count is checked first, so a longer or shorter list fails even when its leading ids
		// match.
		assertEquals(ids.length, rows(list));
		for (int i = 0; i < ids.length; i++) {
			assertEquals(ids[i], list.getAdapter().getItemId(i));
		}
	}

	private static String text(ListView list, int position, String tag) {
		// Builds a new row from the adapter with no recycled view, so rows that are off screen can
		// be read too; the text view is found by tag.
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewWithTag(tag)).getText().toString();
	}

	private static ImageView thumbnail(ListView list, int position) {
		// Unlike text, this reads a row that is on screen, so the position counts from the first
		// visible child and must be visible.
		return (ImageView) list.getChildAt(position).findViewWithTag("thumbImage");
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String comment(ListView list, int position) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.evaluation_content))
				.getText().toString();
	}

	private static String solverText(ListView list, int position) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.resolved_msg))
				.getText().toString();
	}

	/** The upload time the stand-in gave map {@code id}, as its detail reports it. */
	private String uploadTime(int id) {
		String reply = AppDriver.post(Config.getNetMapDetail, "mapId", String.valueOf(id));
		// Keeps only the text inside upd; if the reply has no match, replaceAll returns the whole
		// reply unchanged.
		return reply.replaceAll(".*<upd>([^<]*)</upd>.*", "$1");
	}

	private void register(String nick) {
		// Registration must get exactly this reply; any other answer fails the test.
		assertEquals("<r><v>1</v></r>", AppDriver.post(Config.uploadNickUrl, "nickName", nick, "password", "secret"));
	}

	private static void login(String nick) {
		// Only writes the nickname to the app's local settings; the server is not contacted.
		SelfMessage self = new SelfMessage();
		self.setNickName(nick);
		Config.writeSelfMessage(RuntimeEnvironment.getApplication(), self);
	}

	/** Uploads a level as UploadMap does. */
	private void upload(String nick, int variant, String ps) {
		// The level bytes are sent as Base64 with NO_WRAP, so the whole level is one line with no
		// line breaks.
		String reply = AppDriver.post(Config.uploadFileUrl, "nickName", nick, "type", "0", "ps", ps, "data",
				android.util.Base64.encodeToString(level(variant), android.util.Base64.NO_WRAP));
		assertNotNull(reply);
		assertTrue(reply, reply.contains("<v>1</v>"));
	}

	/**
	 * The 7x6 level of core.md 3.3 (solved by two moves right); the variant's bits wall up cells
	 * of the open bottom row, so each variant is a different valid level.
	 */
	private static byte[] level(int variant) {
		byte[] map = { 7, 6, //
				0, 1, 1, 1, 1, 1, 0, //
				1, 1, 0, 0, 0, 1, 0, //
				1, 0x20, 2, 0, 0x10, 1, 0, //
				1, 1, 0, 0, 0, 1, 0, //
				0, 1, 1, 1, 1, 1, 0, //
				0, 0, 0, 0, 0, 0, 0 };
		// Bit k of variant sets byte 2 + 5*7 + k, past the two leading bytes and five rows of
		// seven. For example, variant 12 (binary 1100) sets bytes 39 and 40; variants 1 to 127
		// each give a different pattern, and variant 0 leaves the map unchanged.
		for (int k = 0; k < 7; k++) {
			if ((variant >> k & 1) != 0) {
				map[2 + 5 * 7 + k] = 1;
			}
		}
		return map;
	}
}
