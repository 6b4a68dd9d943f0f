/*
 * Drives the question-map screens against the HTTP server that the AppDriver.Server rule runs,
 * with RealTabs shadows standing in for the tabbed screen. Each test first seeds the server
 * through its own URLs: it registers nicks, uploads levels and posts answers. It then stores the
 * local nick so the app acts as that user, and opens the question screen from main menu item 3.
 * Loads finish in the background, so the tests wait for rows, bitmaps or dialogs with
 * AppDriver.waitFor before checking row ids, row texts, dialog messages and the extras of started
 * intents. Map ids come from the upload replies, and the asserted user ids follow registration
 * order.
 */
package org.norvalio.pushbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.norvalio.pushbox.activity.OptionActivity;
import org.norvalio.pushbox.activity.QuesstionAnswerListActivity;
import org.norvalio.pushbox.activity.QuesstionBoxShowResultActivity;
import org.norvalio.pushbox.activity.QuesstionMapActivity;
import org.norvalio.pushbox.activity.QuesstionPushBoxActivity;
import org.norvalio.pushbox.activity.QuesstionShowNetResultActivity;
import org.norvalio.pushbox.activity2.MessageBoardActivity;
import org.norvalio.pushbox.activity2.ShowAnswerMapDetailActivity;
import org.norvalio.pushbox.activity2.ShowUserDetailActivity;
import org.norvalio.pushbox.activity2.SiteMessageActivity;
import org.norvalio.pushbox.config.Config;
import org.norvalio.pushbox.map.Boxmap;
import org.norvalio.pushbox.model.NetPushBoxMapBean;
import org.norvalio.pushbox.model.SelfMessage;
import org.norvalio.pushbox.view.BoxView;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Question maps: list, detail, answers, answering and viewing an answer. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = { RealTabs.Activity.class, RealTabs.Host.class, RealTabs.Spec.class })
public class QuestionMapTest {

	// The rule's gameServer field can be stopped and replaced within a test, as the retry test
	// does.
	@Rule
	public final AppDriver.Server server = new AppDriver.Server();

	@Test
	public void withoutANickTheScreenLeadsToSettings() {
		// With no nick stored, the screen asks for one first; OK closes it and opens the settings
		// screen.
		Activity questions = openQuestions();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(questions.getString(R.string.input_nickname_first), message(dialog));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(questions.isFinishing());
		assertEquals(OptionActivity.class.getName(),
				shadowOf(questions).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void bothTabsListNewestFirstAndLoadOlderOnScroll() {
		register("bob");
		register("me");
		// bob uploads variants 1 to 10 and me uploads variant 11, so the ids asserted below run
		// from 1 to 11 in upload order.
		for (int i = 1; i <= 10; i++) {
			upload("bob", i);
		}
		int mine = upload("me", 11);
		// bob answers my map, so my row counts one answer.
		answer("bob", mine, new byte[] { 3, 3 });
		storeNick("me");

		ListView all = questionList(10);
		QuesstionMapActivity questions = (QuesstionMapActivity) activityOf(all);
		for (int i = 0; i < 10; i++) {
			// The first page holds ten rows, newest first: ids 11 down to 2.
			assertEquals(11 - i, all.getItemIdAtPosition(i));
		}
		View first = all.getChildAt(0);
		assertNotNull(((ImageView) first.findViewWithTag("thumbImage")).getDrawable());
		assertTrue(text(first, "createTime").matches(
				"(?s)" + questions.getString(R.string.map_create_time) + "\n\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		// My row names me as uploader and shows it unresolved, with 1 answer in total.
		assertEquals(questions.getString(R.string.netuser_map_upor) + ":me\n"
				+ questions.getString(R.string.netuser_map_unresolved) + "(" + questions.getString(R.string.netuser_map_total)
				+ "1" + questions.getString(R.string.netuser_map_has_resolved) + ")", text(first, "message"));

		// Scrolling to the last row loads the next page, which adds the row with id 1.
		all.setSelection(rows(all) - 1);
		AppDriver.waitFor(() -> rows(all) == 11);
		assertEquals(1, all.getItemIdAtPosition(10));

		// Tab 1 lists only the maps uploaded by me.
		questions.getTabHost().setCurrentTab(1);
		ListView my = (ListView) questions.findViewById(R.id.myQuestionList);
		AppDriver.waitFor(() -> rows(my) == 1);
		assertEquals(mine, my.getItemIdAtPosition(0));
	}

	@Test
	public void retryingMyMapsLoadsInTheBackground() throws Exception {
		// With the server stopped, every load fails; the negative button dismisses the first
		// failure, and opening tab 1 fails again with the same message.
		server.gameServer.stop();
		storeNick("me");
		QuesstionMapActivity questions = (QuesstionMapActivity) openQuestions();
		AppDriver.dialogSaying(R.string.netuser_loadmap_failure).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		questions.getTabHost().setCurrentTab(1);
		AlertDialog failure = AppDriver.dialogSaying(R.string.netuser_loadmap_failure);

		// A new server is started and seeded before the retry is pressed.
		server.gameServer = AppDriver.startServer();
		register("me");
		int mine = upload("me", 1);
		synchronized (server.gameServer) { // the stand-in answers nothing meanwhile
			failure.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			idle();
			// The progress bar is already showing while the server's reply is still held back, so
			// the retry did not block the main thread.
			assertEquals(View.VISIBLE, questions.findViewById(R.id.progressBar2).getVisibility());
		}
		ListView my = (ListView) questions.findViewById(R.id.myQuestionList);
		// Once the lock is released, my map arrives as the only row.
		AppDriver.waitFor(() -> rows(my) == 1);
		assertEquals(mine, my.getItemIdAtPosition(0));
	}

	@Test
	public void detailSendsFlowerAndEggAndLeadsToCommentsUploaderAndAnswers() {
		register("bob");
		register("me");
		int id = upload("bob", 1);
		storeNick("me");

		ListView all = questionList(1);
		// Tapping a row opens the detail screen, whose uploader and image arrive later.
		all.performItemClick(all.getChildAt(0), 0, id);
		Activity detail = AppDriver.follow(activityOf(all));
		assertTrue(detail instanceof ShowAnswerMapDetailActivity);
		AppDriver.waitFor(() -> "bob".equals(text(detail, R.id.uppor)));
		AppDriver.waitFor(() -> ((ImageView) detail.findViewById(R.id.push_box_image)).getDrawable() != null);
		assertEquals("note 1", text(detail, R.id.showmap_detail_ps));
		assertEquals("0", text(detail, R.id.resolved_count));
		// The counts read flowers/eggs, going from 0/0 to 1/1 after one of each.
		assertEquals("0/0", text(detail, R.id.fl_egg_count));

		detail.findViewById(R.id.throwflower).performClick();
		okWhen(detail.getString(R.string.showmap_detail_activity_sendflower_success));
		detail.findViewById(R.id.throwegg).performClick();
		okWhen(detail.getString(R.string.showmap_detail_activity_sendegg_success));
		assertEquals("1/1", text(detail, R.id.fl_egg_count));

		// Each control starts a screen with the map id; the uploader detail gets bob's user id 1
		// and his nick.
		detail.findViewById(R.id.button_start).performClick();
		assertOpened(detail, QuesstionPushBoxActivity.class, id, null);
		detail.findViewById(R.id.reply_count_detail).performClick();
		assertOpened(detail, MessageBoardActivity.class, id, null);
		detail.findViewById(R.id.user_detail).performClick();
		assertOpened(detail, ShowUserDetailActivity.class, 1, "bob");
		// An unanswered map's answer list shows the no_answer view and no rows.
		detail.findViewById(R.id.resolved_count_detail).performClick();
		Activity none = AppDriver.follow(detail);
		assertTrue(none instanceof QuesstionAnswerListActivity);
		AppDriver.waitFor(() -> none.findViewById(R.id.no_answer).getVisibility() == View.VISIBLE);
		assertEquals(0, rows(((QuesstionAnswerListActivity) none).getListView()));
	}

	@Test
	public void answeringUploadsMyStepsWhichTheAnswersListShowsAndStartReplays() {
		register("bob");
		register("me");
		int id = upload("bob", 1);
		storeNick("me");

		ListView all = questionList(1);
		longPress(all, 0, R.string.net_map_do_answer);
		Activity play = AppDriver.follow(activityOf(all));
		assertTrue(play instanceof QuesstionPushBoxActivity);
		// Two presses right push the box from column 2 onto the target in column 4; then the
		// solved dialog and the upload result follow.
		press(play.findViewById(R.id.button_right));
		press(play.findViewById(R.id.button_right));
		okWhen(play.getString(R.string.quesstion_map_resolved));
		okWhen(play.getString(R.string.answer_upload_success));
		// The step file under the net base path is named by the map id and holds one byte per
		// step, 2 here.
		assertEquals(2, new File(Config.getNetBasePath(), id + ".step").length());

		all = questionList(1);
		assertEquals("1", text(all.getChildAt(0), "hidden"));
		all.performItemClick(all.getChildAt(0), 0, id);
		Activity detail = AppDriver.follow(activityOf(all));
		AppDriver.waitFor(() -> "1".equals(text(detail, R.id.resolved_count)));
		assertEquals(detail.getString(R.string.showmap_detail_activity_yes), text(detail, R.id.is_myresolved));

		// The answer list shows my answer with 2 steps.
		detail.findViewById(R.id.resolved_count_detail).performClick();
		ListView answers = ((QuesstionAnswerListActivity) AppDriver.follow(detail)).getListView();
		AppDriver.waitFor(() -> rows(answers) == 1);
		View row = answers.getChildAt(0);
		assertEquals(detail.getString(R.string.answer_uploader) + ":me", text(row, R.id.answer_msg));
		assertEquals("2", text(row, R.id.answer_step));

		// Now that my answer is known, start opens the replay instead of the game.
		detail.findViewById(R.id.button_start).performClick();
		Activity replay = AppDriver.follow(detail);
		assertTrue(replay instanceof QuesstionBoxShowResultActivity);
		replaysTwoPushesOntoTheTarget(replay);

		// The answer item opens the replay while the local step file exists, and the game once it
		// is deleted.
		longPress(all, 0, R.string.net_map_do_answer);
		assertOpened(activityOf(all), QuesstionBoxShowResultActivity.class, id, null);
		assertTrue(new File(Config.getNetBasePath(), id + ".step").delete());
		longPress(all, 0, R.string.net_map_do_answer);
		assertOpened(activityOf(all), QuesstionPushBoxActivity.class, id, null);
	}

	@Test
	public void answersListShowsAnAnswerReplaysItAndLeadsToItsAnswerer() {
		register("bob");
		register("me");
		register("ann");
		int id = upload("bob", 1);
		// ann's two-byte answer shows as a step count of 2.
		answer("ann", id, new byte[] { 3, 3 });
		storeNick("me");

		ListView all = questionList(1);
		longPress(all, 0, R.string.view_net_map_answer);
		Activity list = AppDriver.follow(activityOf(all));
		ListView answers = ((QuesstionAnswerListActivity) list).getListView();
		AppDriver.waitFor(() -> rows(answers) == 1);
		View row = answers.getChildAt(0);
		assertEquals(list.getString(R.string.answer_uploader) + ":ann", text(row, R.id.answer_msg));
		assertTrue(text(row, R.id.upload_time).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		assertEquals("2", text(row, R.id.answer_step));
		// With a row present, the no_answer view is gone.
		assertEquals(View.GONE, list.findViewById(R.id.no_answer).getVisibility());

		// Tapping an answer replays it on the net-result screen.
		answers.performItemClick(row, 0, answers.getItemIdAtPosition(0));
		Activity replay = AppDriver.follow(list);
		assertTrue(replay instanceof QuesstionShowNetResultActivity);
		replaysTwoPushesOntoTheTarget(replay);

		// Both context items get ann's user id 3; only the user-detail one is checked for her
		// nick.
		longPress(answers, 0, R.string.view_user_detail);
		assertOpened(list, ShowUserDetailActivity.class, 3, "ann");
		longPress(answers, 0, R.string.send_msg);
		assertOpened(list, SiteMessageActivity.class, 3, null);
	}

	// ---------------------------------------------------------------- helpers

	private static Activity openQuestions() {
		Activity menu = AppDriver.launch();
		// Main menu item 3 opens the question screen, and follow returns the started activity.
		AppDriver.tapMenu(menu, 3);
		return AppDriver.follow(menu);
	}

	/** Opens the question maps and waits for count rows and the first row's thumbnail. */
	private static ListView questionList(int count) {
		Activity questions = openQuestions();
		ListView all = (ListView) questions.findViewById(R.id.questionMapList);
		// Waits for exactly count rows, then for the first row's bean to have its bitmap.
		AppDriver.waitFor(() -> rows(all) == count);
		AppDriver.waitFor(() -> ((NetPushBoxMapBean) all.getItemAtPosition(0)).getBitmap() != null);
		return all;
	}

	private static Activity activityOf(View view) {
		return (Activity) view.getContext();
	}

	private static int rows(ListView list) {
		// The footer row is not counted, so e.g. ten maps plus a footer give 10.
		return list.getAdapter().getCount() - list.getFooterViewsCount();
	}

	/** Long-presses a row and picks the context menu item with the given label. */
	private static void longPress(ListView list, int position, int label) {
		idle();
		// getChildAt counts from the first visible row, so the position is shifted by it; the
		// idles before and after let pending layout and the menu settle.
		list.getChildAt(position - list.getFirstVisiblePosition()).performLongClick();
		idle();
		ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		String wanted = list.getContext().getString(label);
		for (int i = 0; i < menu.getCount(); i++) {
			if (wanted.equals(menu.getItemAtPosition(i).toString())) {
				// An item matches by its toString; it is clicked with a freshly built row view.
				menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, menu.getItemIdAtPosition(i));
				idle();
				return;
			}
		}
		throw new AssertionError("no menu item " + wanted);
	}

	/** A touch on a control that acts on ACTION_DOWN. */
	private static void press(View view) {
		long now = SystemClock.uptimeMillis();
		// Down and up carry the same time and land at (1,1) inside the control.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
		idle();
	}

	/** Waits for the dialog with this message and presses its OK. */
	private static void okWhen(String text) {
		// Waits until the latest dialog is an AlertDialog with exactly this message, then presses
		// OK and idles.
		AppDriver.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& text.equals(message((AlertDialog) ShadowDialog.getLatestDialog())));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Steps through a replay of two pushes right: the box ends on the target, and no third step. */
	private static void replaysTwoPushesOntoTheTarget(Activity replay) {
		BoxView board = (BoxView) replay.findViewById(R.id.boxview);
		// Waits until no dialog is showing, so the board has loaded before the map is read.
		AppDriver.waitFor(() -> !(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
		Boxmap start = board.getMap();
		assertTrue(start.isBox(2, 2));
		press(replay.findViewById(R.id.nxt_button));
		press(replay.findViewById(R.id.nxt_button));
		assertTrue(board.getMap().isBox(4, 2) && board.getMap().isDest(4, 2));
		assertFalse(board.getMap().isBox(2, 2));
		press(replay.findViewById(R.id.nxt_button));
		assertEquals(replay.getString(R.string.show_result_laststep), ShadowToast.getTextOfLatestToast());
	}

	private static void assertOpened(Activity from, Class<?> screen, int id, String nick) {
		// Checks the next started intent's class and _id, and its nick only when one is given.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		assertEquals(id, intent.getIntExtra("_id", -1));
		if (nick != null) {
			assertEquals(nick, intent.getStringExtra("nick_name"));
		}
	}

	private static String message(AlertDialog dialog) {
		// A dialog with no message gives null, which okWhen's equals simply treats as no match.
		CharSequence message = shadowOf(dialog).getMessage();
		return message == null ? null : message.toString();
	}

	private static String text(View row, String tag) {
		return ((TextView) row.findViewWithTag(tag)).getText().toString();
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The verified 7x6 level (solved by two pushes right); the bits of variant wall the open bottom row. */
	private static byte[] level(int variant) {
		// The first two bytes are the width 7 and height 6, then six rows of seven cells; the
		// replay checks put the box at (2,2) and the target at (4,2).
		byte[] map = { 7, 6,
				0, 1, 1, 1, 1, 1, 0,
				1, 1, 0, 0, 0, 1, 0,
				1, 0x20, 2, 0, 0x10, 1, 0,
				1, 1, 0, 0, 0, 1, 0,
				0, 1, 1, 1, 1, 1, 0,
				0, 0, 0, 0, 0, 0, 0 };
		for (int b = 0; b < 7; b++) {
			// Index 2 + 5 * 7 + b is row 5, column b; e.g. variant 11, binary 1011, sets columns
			// 0, 1 and 3. Only 7 bits are used, so variants 1 to 127 each give a different bottom
			// row.
			map[2 + 5 * 7 + b] = (byte) ((variant >> b) & 1);
		}
		return map;
	}

	private static void register(String nick) {
		// Registers the nick with a fixed password and asserts the exact reply.
		assertEquals("<r><v>1</v></r>", AppDriver.post(Config.uploadNickUrl, "nickName", nick, "password", "pw"));
	}

	private static void storeNick(String nick) {
		SelfMessage self = new SelfMessage();
		self.setNickName(nick);
		// Writing the self message makes the app act as this nick.
		Config.writeSelfMessage(RuntimeEnvironment.getApplication(), self);
	}

	/** Uploads question map number variant as nick and returns its id. */
	private static int upload(String nick, int variant) {
		// Posts a type 1 map with the note "note" plus the variant and the level in unwrapped
		// Base64; the id is taken from the reply's <i> element.
		String ret = AppDriver.post(Config.uploadFileUrl, "nickName", nick, "type", "1", "ps", "note " + variant, "data",
				Base64.encodeToString(level(variant), Base64.NO_WRAP));
		assertNotNull(ret);
		return Integer.parseInt(ret.replaceAll(".*<i>(\\d+)</i>.*", "$1"));
	}

	private static void answer(String nick, int mapId, byte[] steps) {
		// Posts the step bytes for the map as this nick's answer and asserts the exact reply.
		assertEquals("<r><v>1</v></r>", AppDriver.post(Config.uploadAnswerUrl, "nickName", nick, "mapId", String.valueOf(mapId),
				"data", Base64.encodeToString(steps, Base64.NO_WRAP)));
	}
}
