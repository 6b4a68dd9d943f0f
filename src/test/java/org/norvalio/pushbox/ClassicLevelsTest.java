/*
 * Exercises the classic levels end to end under Robolectric: each test reaches the mission list
 * from the launched main menu, taps rows to start the play or replay activity, and follows the
 * started intent with AppDriver. Moves go through real touch events on the direction buttons, key
 * events and a swipe on the board, and results are read back from the Boxmap behind the boxview.
 * Tests share progress through PushBoxMapBeanManage and the step and thumbnail files under
 * Config.getClassicBasePath(), so a test that needs a later mission first marks it playable there.
 * Timed behaviour is driven by advancing the main looper's clock rather than by sleeping.
 */
package org.norvalio.pushbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Matrix;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.norvalio.pushbox.activity.ClassicMapActivity;
import org.norvalio.pushbox.activity.ClassicPushBoxActivity;
import org.norvalio.pushbox.activity.ClassicShowResultActivity;
import org.norvalio.pushbox.config.Config;
import org.norvalio.pushbox.db.PushBoxMapBeanManage;
import org.norvalio.pushbox.map.Boxmap;
import org.norvalio.pushbox.map.Point;
import org.norvalio.pushbox.view.BoxView;
import org.norvalio.pushbox.view.PushBoxView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The classic levels, from the main menu's classic entry. */
@RunWith(RobolectricTestRunner.class)
public class ClassicLevelsTest {

	// Menu item ids defined by ClassicPushBoxActivity and ClassicShowResultActivity.
	private static final int FULL_SCREEN_ITEM = 1;
	/**
	 * The play screen's menu ids; REPLAY_RESTART_ITEM reuses the value 1 because it belongs to the
	 * replay screen's separate menu.
	 */
	private static final int RESTART_ITEM = 2;
	private static final int UNDO_ITEM = 3;
	private static final int SHAKE_ITEM = 4;
	private static final int REPLAY_RESTART_ITEM = 1;

	/** Mission 1: a 6x5 room; the man stands at (4,1), the box at (3,2), the target at (1,2). */
	private static final String MISSION1_SOLUTION = "DLL";

	/** Mission 80, found by a breadth-first search over its file. */
	private static final String MISSION80_SOLUTION = "DDRDDDRDLLRDDLLUULUURDDDLDRUURRUUUULUURDDDDDRDLL"
			+ "LUURURDDRDLLRUULLDLDDRURRUUUUULDD";

	/**
	 * Row 0 is open and unsolved, and row 1 shows its lock and ignores taps. Once mission 1 is
	 * marked solved in the database, a reopened list shows the solved time and sends the tap to
	 * the replay screen instead of the play screen.
	 */
	@Test
	public void missionListShowsStateThumbnailLockAndOpensTheRightScreen() {
		ClassicMapActivity list = openClassicList();
		ListView lv = list.getListView();
		ListAdapter adapter = lv.getAdapter();
		assertEquals(80, adapter.getCount());

		View first = adapter.getView(0, null, lv);
		assertEquals(list.getString(R.string.mission) + "1", text(first, R.id.missionname));
		assertEquals(list.getString(R.string.unfinish), text(first, R.id.status));
		assertEquals(View.GONE, first.findViewById(R.id.locker).getVisibility());
		View second = adapter.getView(1, null, lv);
		assertEquals(list.getString(R.string.mission) + "2", text(second, R.id.missionname));
		assertEquals(View.VISIBLE, second.findViewById(R.id.locker).getVisibility());

		ImageView thumb = (ImageView) first.findViewById(R.id.thumbImage);
		File thumbFile = new File(Config.getClassicBasePath(), "1.thumb");
		// The thumbnail is written to disk and loaded into the row asynchronously, so this polls
		// for both the file and the drawable.
		AppDriver.waitFor(() -> thumbFile.length() > 0 && thumb.getDrawable() != null);

		clickRow(list, 1);
		assertNull("a locked mission must ignore taps", shadowOf(list).getNextStartedActivity());
		clickRow(list, 0);
		Intent play = shadowOf(list).getNextStartedActivity();
		assertEquals(ClassicPushBoxActivity.class.getName(), play.getComponent().getClassName());
		// The play screen is told which mission to load by the row's database id in the "_id"
		// extra, not by its position.
		assertEquals(adapter.getItemId(0), play.getIntExtra("_id", -1));

		// Changing the database does not refresh a list that is already open, so a new list is
		// built from the menu to see the solved state.
		PushBoxMapBeanManage manage = new PushBoxMapBeanManage(list);
		manage.updatePushBoxMapBeanSuccess(manage.getIdByMission(1));
		list = openClassicList();
		lv = list.getListView();
		first = lv.getAdapter().getView(0, null, lv);
		assertEquals(list.getString(R.string.finish), text(first, R.id.status));
		// The solved time is shown as yyyy-MM-dd HH:mm:ss.
		assertTrue(text(first, R.id.resovedTime).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		clickRow(list, 0);
		assertEquals(ClassicShowResultActivity.class.getName(),
				shadowOf(list).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Trace on mission 1: left from (4,1) hits the wall, down reaches (4,2), and left then pushes
	 * the box one cell while the man takes its old cell. Arrow keys, and a drag of 3 px right and
	 * 40 px down that counts as a move down, move him the same way the buttons do.
	 */
	@Test
	public void manMovesByArrowsKeysAndSwipeAndWallsBlockHim() {
		ClassicPushBoxActivity game = openMission(1);
		assertPerson(game, 4, 1);
		press(game, R.id.button_left); // wall at (3,1)
		assertPerson(game, 4, 1);
		press(game, R.id.button_down);
		assertPerson(game, 4, 2);
		press(game, R.id.button_left); // pushes the box from (3,2) to (2,2)
		assertPerson(game, 3, 2);
		assertTrue(map(game).isBox(2, 2));
		assertFalse(map(game).isBox(3, 2));

		key(game, KeyEvent.KEYCODE_DPAD_RIGHT);
		assertPerson(game, 4, 2);
		key(game, KeyEvent.KEYCODE_DPAD_UP);
		assertPerson(game, 4, 1);

		swipe(game, 3, 40); // mostly down, starting on the man
		assertPerson(game, 4, 2);
	}

	/**
	 * A push fails both into a wall and into a second box, and in either case neither the man nor
	 * any box moves. Mission 26 is unlocked in the database first because openMission goes through
	 * the list, where locked rows ignore taps.
	 */
	@Test
	public void blockedPushLeavesManAndBoxesInPlace() {
		ClassicPushBoxActivity game = openMission(1);
		// D, L (push), D, L, U (push) leaves the man at (2,2) under the box.
		moves(game, "DLDLU"); // the box is now at (2,1), the wall at (2,0)
		assertPerson(game, 2, 2);
		assertTrue(map(game).isBox(2, 1));
		press(game, R.id.button_up);
		assertPerson(game, 2, 2);
		assertTrue(map(game).isBox(2, 1));

		PushBoxMapBeanManage manage = new PushBoxMapBeanManage(game);
		manage.updatePushBoxMapBeanToPush(manage.getIdByMission(26));
		game = openMission(26); // a box at (2,4) with a second box right above it at (2,3)
		assertPerson(game, 2, 5);
		press(game, R.id.button_up);
		assertPerson(game, 2, 5);
		assertTrue(map(game).isBox(2, 4));
		assertTrue(map(game).isBox(2, 3));
	}

	/**
	 * Undo restores the box as well as the man. Restart resets only after the confirmation's
	 * positive button; the negative button leaves the board as it was.
	 */
	@Test
	public void undoStepsBackAndRestartAsksThenResets() {
		ClassicPushBoxActivity game = openMission(1);
		moves(game, "DL");
		press(game, R.id.button_revert);
		assertPerson(game, 4, 2);
		assertTrue(map(game).isBox(3, 2));
		shadowOf(game).clickMenuItem(UNDO_ITEM);
		assertPerson(game, 4, 1);

		moves(game, "DL");
		press(game, R.id.button_restart);
		AlertDialog confirm = latestAlert();
		assertEquals(game.getString(R.string.confirm_restart), shadowOf(confirm).getMessage().toString());
		// Until the dialog is answered, the board still holds the moved position.
		assertPerson(game, 3, 2);
		click(confirm, AlertDialog.BUTTON_POSITIVE);
		assertPerson(game, 4, 1);
		assertTrue(map(game).isBox(3, 2));

		moves(game, "D");
		shadowOf(game).clickMenuItem(RESTART_ITEM);
		click(latestAlert(), AlertDialog.BUTTON_NEGATIVE);
		assertPerson(game, 4, 2);
	}

	/**
	 * With DUDUD the man ends at (4,2); three undos step back through D, U, D to (4,1), and a
	 * fourth is refused with a toast. After one new move D, exactly one more undo is allowed, so
	 * the second undo there gives the second toast.
	 */
	@Test
	public void undoStopsAfterThreeInARowAndANewMoveEarnsOneMore() {
		ClassicPushBoxActivity game = openMission(1);
		moves(game, "DUDUD");
		// Clears toasts from earlier moves so the count below covers only the undos.
		ShadowToast.reset();
		for (int i = 0; i < 3; i++) {
			press(game, R.id.button_revert);
		}
		assertPerson(game, 4, 1);
		assertEquals(0, ShadowToast.shownToastCount());
		press(game, R.id.button_revert);
		assertPerson(game, 4, 1);
		assertEquals(game.getString(R.string.revert_step_beyond_max), ShadowToast.getTextOfLatestToast());

		moves(game, "D");
		press(game, R.id.button_revert);
		assertPerson(game, 4, 1);
		press(game, R.id.button_revert);
		assertPerson(game, 4, 1);
		assertEquals(2, ShadowToast.shownToastCount());
	}

	/**
	 * The full-screen item hides the control panel and the vibration item swaps its title. A newly
	 * opened level starts with both settings as they were left, and full screen can be turned off
	 * again there.
	 */
	@Test
	public void fullScreenAndVibrationTogglesAreKeptForTheNextLevel() {
		ClassicPushBoxActivity game = openMission(1);
		View panel = game.findViewById(R.id.pannel_id);
		assertEquals(View.VISIBLE, panel.getVisibility());
		assertEquals(game.getString(R.string.full_screen), menuTitle(game, FULL_SCREEN_ITEM));
		assertEquals(game.getString(R.string.shock_close), menuTitle(game, SHAKE_ITEM));

		shadowOf(game).clickMenuItem(FULL_SCREEN_ITEM);
		assertEquals(View.GONE, panel.getVisibility());
		shadowOf(game).clickMenuItem(SHAKE_ITEM);
		// Titles are read from a freshly built menu, so they reflect the state after the clicks.
		assertEquals(game.getString(R.string.un_full_screen), menuTitle(game, FULL_SCREEN_ITEM));
		assertEquals(game.getString(R.string.shock_open), menuTitle(game, SHAKE_ITEM));

		ClassicPushBoxActivity next = openMission(1);
		assertEquals(View.GONE, next.findViewById(R.id.pannel_id).getVisibility());
		assertEquals(game.getString(R.string.shock_open), menuTitle(next, SHAKE_ITEM));

		shadowOf(next).clickMenuItem(FULL_SCREEN_ITEM);
		assertEquals(View.VISIBLE, next.findViewById(R.id.pannel_id).getVisibility());
	}

	/**
	 * Solving writes one byte per move to "<mission>.step", sets mission 1's status to 1 and
	 * mission 2's to 2, and shows the resolved dialog. Moves after that are ignored and no second
	 * dialog appears. The positive button finishes this screen and starts mission 2; solving
	 * mission 80 shows the all-resolved message instead.
	 */
	@Test
	public void solvingWritesStepsMarksSolvedAndOpensTheNextMission() {
		ClassicPushBoxActivity game = openMission(1);
		moves(game, MISSION1_SOLUTION);
		AlertDialog done = AppDriver.dialogSaying(R.string.classic_map_resolved);
		File steps = new File(Config.getClassicBasePath(), "1.step");
		// DLL is three moves, so the step file must be three bytes long.
		assertEquals(MISSION1_SOLUTION.length(), steps.length());
		PushBoxMapBeanManage manage = new PushBoxMapBeanManage(game);
		assertEquals(1, manage.getMissionStatus(manage.getIdByMission(1)));
		assertEquals(2, manage.getMissionStatus(manage.getIdByMission(2)));
		press(game, R.id.button_right); // the board is frozen once solved, and reports it once
		// Gives any delayed work half a second, so a second dialog, had one been shown, would now
		// be the latest.
		idle(500);
		assertSame(done, ShadowDialog.getLatestDialog());
		// (2,2) is where DLL leaves the man; the extra right press did not move him.
		assertPerson(game, 2, 2);

		click(done, AlertDialog.BUTTON_POSITIVE);
		assertTrue(game.isFinishing());
		ClassicPushBoxActivity second = AppDriver.follow(game);
		// The next screen carries mission 2's database id.
		assertEquals(manage.getIdByMission(2), second.getIntent().getIntExtra("_id", -1));
		assertEquals(6, map(second).getWidth());

		manage.updatePushBoxMapBeanToPush(manage.getIdByMission(80));
		ClassicPushBoxActivity last = openMission(80);
		moves(last, MISSION80_SOLUTION);
		AppDriver.dialogSaying(R.string.classic_map_allresolved);
		assertEquals(1, manage.getMissionStatus(manage.getIdByMission(80)));
	}

	/**
	 * Replays mission 1's saved DLL. Previous and next step one move at a time, with toasts at
	 * either end; play advances on a timer and a second press pauses it; stop returns to the
	 * start. The menu's restart opens the level for play again, where solving shows the
	 * re-resolved message.
	 */
	@Test
	public void replayPlaysPausesStepsStopsAndRestartsTheLevel() {
		ClassicPushBoxActivity game = openMission(1);
		moves(game, MISSION1_SOLUTION);
		click(AppDriver.dialogSaying(R.string.classic_map_resolved), AlertDialog.BUTTON_NEGATIVE);

		ClassicMapActivity list = openClassicList();
		clickRow(list, 0);
		ClassicShowResultActivity replay = AppDriver.follow(list);
		// The replay screen loads the steps behind a dialog and worker threads, and both must be
		// finished before the board is read.
		AppDriver.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing() && workersDone(replay));
		assertPerson(replay, 4, 1);

		ShadowToast.reset();
		press(replay, R.id.pre_button);
		// At the start, previous only shows a toast.
		assertEquals(replay.getString(R.string.show_result_firststep), ShadowToast.getTextOfLatestToast());
		press(replay, R.id.nxt_button);
		press(replay, R.id.nxt_button);
		// Two next presses replay D and L: the man is at (3,2) and the box has been pushed to
		// (2,2).
		assertPerson(replay, 3, 2);
		assertTrue(map(replay).isBox(2, 2));
		press(replay, R.id.pre_button);
		assertPerson(replay, 4, 2);
		assertTrue(map(replay).isBox(3, 2));
		press(replay, R.id.pre_button);
		assertPerson(replay, 4, 1);

		press(replay, R.id.play_button);
		// Within 100 ms of play the first step, D, has been shown.
		idle(100);
		assertPerson(replay, 4, 2);
		press(replay, R.id.play_button); // pause
		idle(2000);
		// While paused, two seconds pass without a step.
		assertPerson(replay, 4, 2);
		press(replay, R.id.play_button);
		idle(2000);
		assertPerson(replay, 2, 2);
		// Two more seconds after resuming finish the three steps, with the box on its target.
		assertTrue(map(replay).isSuccess());
		press(replay, R.id.nxt_button);
		// At the last step, next only shows a toast.
		assertEquals(replay.getString(R.string.show_result_laststep), ShadowToast.getTextOfLatestToast());

		press(replay, R.id.stop_button);
		assertPerson(replay, 4, 1);
		assertTrue(map(replay).isBox(3, 2));
		// pause and play again before the next step is due: the steps keep their pace
		press(replay, R.id.play_button);
		idle(100);
		press(replay, R.id.play_button);
		press(replay, R.id.play_button);
		idle(650);
		// 750 ms in all give the first two steps, D then L, and not the third, so the pause and
		// resume neither lost a step nor added one.
		assertPerson(replay, 3, 2);

		shadowOf(replay).clickMenuItem(REPLAY_RESTART_ITEM);
		assertTrue(replay.isFinishing());
		ClassicPushBoxActivity again = AppDriver.follow(replay);
		moves(again, MISSION1_SOLUTION);
		AppDriver.dialogSaying(R.string.classic_map_re_resolved);
	}

	@Test
	public void everyMissionFileLoadsAndIsValid() {
		Activity menu = AppDriver.launch();
		PushBoxMapBeanManage manage = new PushBoxMapBeanManage(menu);
		// The missions are numbered 1 to 80, matching the 80 rows of the list.
		for (int mission = 1; mission <= 80; mission++) {
			Intent intent = new Intent(menu, ClassicPushBoxActivity.class);
			intent.putExtra("_id", manage.getIdByMission(mission));
			ClassicPushBoxActivity game = Robolectric.buildActivity(ClassicPushBoxActivity.class, intent)
					.create().get();
			Boxmap map = map(game);
			assertEquals("mission " + mission, Boxmap.MapCheckErrorCode.SUCCESS, map.checkMapIsValid());
			assertFalse("mission " + mission, map.isSuccess());
			game.finish();
		}
	}

	// ---------------------------------------------------------------------------------------------

	private static ClassicMapActivity openClassicList() {
		// Entry 0 of the main menu opens the classic list; follow returns the activity the tap
		// started.
		Activity menu = AppDriver.launch();
		AppDriver.tapMenu(menu, 0);
		return AppDriver.follow(menu);
	}

	private static void clickRow(ClassicMapActivity list, int position) {
		ListView lv = list.getListView();
		ListAdapter adapter = lv.getAdapter();
		// Clicks through the ListView so its item-click listener gets the same position and id a
		// real tap would.
		lv.performItemClick(adapter.getView(position, null, lv), position, adapter.getItemId(position));
	}

	private static ClassicPushBoxActivity openMission(int mission) {
		ClassicMapActivity list = openClassicList();
		// Rows are zero-based, while missions start at 1.
		clickRow(list, mission - 1);
		return AppDriver.follow(list);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static Boxmap map(Activity activity) {
		// The map is read straight from the board view, so assertions see the live game state.
		return ((BoxView) activity.findViewById(R.id.boxview)).getMap();
	}

	private static void assertPerson(Activity activity, int x, int y) {
		Point person = map(activity).getPerson();
		assertEquals("x", x, person.getX());
		assertEquals("y", y, person.getY());
	}

	private static void press(Activity activity, int buttonId) {
		long now = SystemClock.uptimeMillis();
		View button = activity.findViewById(buttonId);
		// The down and up events are 50 ms apart at (5,5), inside the button; the tests assert
		// right after this without idling the looper.
		button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		button.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
	}

	private static void moves(Activity activity, String moves) {
		for (char c : moves.toCharArray()) {
			// Any letter other than U, D or L counts as a right move.
			press(activity, c == 'U' ? R.id.button_up
					: c == 'D' ? R.id.button_down : c == 'L' ? R.id.button_left : R.id.button_right);
		}
	}

	private static void key(Activity activity, int keyCode) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		// Lets tasks posted for the key that fall due within 250 ms run before the next check.
		idle(250);
	}

	/** Drags from the man's cell by (dx, dy) pixels. */
	private static void swipe(Activity activity, float dx, float dy) {
		PushBoxView view = (PushBoxView) activity.findViewById(R.id.boxview);
		Point person = view.getMap().getPerson();
		// This is the centre of the man's cell in bitmap pixels, with cell sizes from getClipWidth
		// and getClipHeight; the image matrix then maps it to view coordinates so the touch starts
		// on the man.
		float[] at = { (person.getX() + 0.5f) * view.getClipWidth(), (person.getY() + 0.5f) * view.getClipHeight() };
		Matrix matrix = view.getImageMatrix();
		matrix.mapPoints(at);
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0], at[1], 0));
		// Moves to the offset point and then lifts there, 30 ms apart.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 30, MotionEvent.ACTION_MOVE, at[0] + dx, at[1] + dy, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 60, MotionEvent.ACTION_UP, at[0] + dx, at[1] + dy, 0));
		idle(250);
	}

	/** True once no worker thread declared inside the activity's classes is alive. */
	private static boolean workersDone(Activity activity) {
		// Only threads whose class is nested in the activity class, or in one of its superclasses
		// below Activity, count; their class names start with the outer name and "$".
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			String name = thread.getClass().getName();
			for (Class<?> c = activity.getClass(); c != Activity.class; c = c.getSuperclass()) {
				if (thread.isAlive() && name.startsWith(c.getName() + "$")) {
					return false;
				}
			}
		}
		return true;
	}

	private static void idle(long millis) {
		// Advances the main looper's clock by the given time and runs the tasks that fall due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private static String menuTitle(Activity activity, int itemId) {
		Menu menu = new RoboMenu(activity);
		// Both callbacks run on a new menu, so titles set in onPrepareOptionsMenu show the current
		// state.
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		return menu.findItem(itemId).getTitle().toString();
	}

	private static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		// Runs what the button posted, such as finishing the activity or starting the next one.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static AlertDialog latestAlert() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertNotNull(dialog);
		// Fails at once if no dialog is up, rather than handing a stale dialog to the caller.
		assertTrue(dialog.isShowing());
		return (AlertDialog) dialog;
	}
}
