/*
 * Drives the own-map screens through Robolectric, from the app's main menu to the own-maps list
 * and from there into the editor, the game or the replay. Each test then checks dialogs, toasts,
 * the type-2 rows of push_box_table and the files under Config.getSelfBasePath(). Editor tests
 * feed touches straight into MakeMapView at pixel positions built from CELL, so they assume 32 px
 * cells at scale 1 and no pan until a test drags or zooms. List, game and replay tests seed maps
 * with store, which writes a map file named by the MD5 of its bytes and a row with a fixed
 * create_time. After every click or touch the main looper is idled, so posted work such as the
 * next dialog or a list refresh is done before the asserts run.
 */
package org.norvalio.pushbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.norvalio.pushbox.activity.MakeMapActivity;
import org.norvalio.pushbox.activity.SelfPushBoxActivity;
import org.norvalio.pushbox.activity.SelfShowResultActivity;
import org.norvalio.pushbox.activity.SelfmakeMapActivity;
import org.norvalio.pushbox.config.Config;
import org.norvalio.pushbox.db.PushBoxDbHelper;
import org.norvalio.pushbox.db.PushBoxMapBeanManage;
import org.norvalio.pushbox.map.Boxmap;
import org.norvalio.pushbox.map.BoxmapUtil;
import org.norvalio.pushbox.map.Step;
import org.norvalio.pushbox.model.PushBoxMapBean;
import org.norvalio.pushbox.util.Md5Util;
import org.norvalio.pushbox.view.MakeMapView;
import org.norvalio.pushbox.view.PushBoxButton;
import org.norvalio.pushbox.view.ShowResultView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Own maps: the editor, the own-maps list, playing and replaying an own map. */
@RunWith(RobolectricTestRunner.class)
public class OwnMapsTest {

	/** Menu item ids of the screens (SelfmakeMapActivity, MakeMapActivity, the game, the replay). */
	private static final int ADD_MAP = 7;
	/**
	 * Ids of the editor's options menu, passed to clickMenuItem. Ids repeat across screens, so
	 * each constant only means something on its own screen: 5 is DEL_DRAFT in the editor and
	 * GAME_DEL_MAP in the game.
	 */
	private static final int FINISH_MAP = 1, SAVE_DRAFT = 2, ZOOM_IN = 3, ZOOM_OUT = 4, DEL_DRAFT = 5;
	private static final int GAME_DEL_MAP = 5;
	/**
	 * Id of the replay screen's restart item.
	 */
	private static final int REPLAY_RESTART = 1;
	/** Pixel size of one editor cell at scale 1 (the 32 px tiles). */
	private static final int CELL = 32;

	@Test
	public void addMapAsksForTheSizeAndGivesAnEmptyGrid() {
		// newEditor reaches the editor through the list's add item, and the size dialog is already
		// showing, with both fields prefilled with 10.
		MakeMapActivity editor = newEditor();
		AlertDialog size = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(editor.getString(R.string.make_map_dialog_title), shadowOf(size).getTitle().toString());
		assertEquals("10", text(size, R.id.width));
		assertEquals("10", text(size, R.id.height));

		// Answering 7 by 6 builds the grid; x runs over the 7 columns and y over the 6 rows, and
		// every cell must start empty.
		answerSize("7", "6");
		Boxmap map = grid(editor).getMap();
		assertEquals(7, map.getWidth());
		assertEquals(6, map.getHeight());
		for (int x = 0; x < 7; x++) {
			for (int y = 0; y < 6; y++) {
				assertTrue(map.isEmpty(x, y));
			}
		}
	}

	@Test
	public void sizeDialogAsksAgainForAnEmptyOrTooSmallValue() {
		MakeMapActivity editor = newEditor();
		String reset = editor.getString(R.string.make_map_dialog_reset_message);

		// An empty width is refused: the dialog comes back with the reset title, keeps what was
		// typed, and no map exists yet.
		answerSize("", "8");
		AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(reset, shadowOf(again).getTitle().toString());
		assertEquals("", text(again, R.id.width));
		assertEquals("8", text(again, R.id.height));
		assertNull(grid(editor).getMap());

		// Width 9 with height 4 is refused as well, while the next answer with height 5 is
		// accepted, so 4 is too small and 5 is enough.
		answerSize("9", "4");
		again = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(reset, shadowOf(again).getTitle().toString());
		assertEquals("4", text(again, R.id.height));
		assertNull(grid(editor).getMap());

		answerSize("9", "5");
		assertEquals(9, grid(editor).getMap().getWidth());
		assertEquals(5, grid(editor).getMap().getHeight());
	}

	@Test
	public void toolsApplyToTheTappedCellAndTheGridPansAndZooms() {
		MakeMapActivity editor = newEditor();
		answerSize("12", "12");
		MakeMapView view = grid(editor);
		// 12 columns are 384 px wide and the view is narrower, so part of the grid is off screen
		// and can be panned; the wall tool is pressed from the start.
		assertTrue(view.getWidth() > 0 && view.getWidth() < 12 * CELL);
		assertPressed(editor, R.id.wall_id);

		// tapCell hits cell centres, e.g. cell (1,1) is pixel (48,48).
		tapCell(view, 0, 0);
		choose(editor, R.id.box_id);
		assertPressed(editor, R.id.box_id);
		tapCell(view, 1, 1);
		choose(editor, R.id.dest_id);
		assertPressed(editor, R.id.dest_id);
		tapCell(view, 2, 1);
		choose(editor, R.id.person_id);
		assertPressed(editor, R.id.person_id);
		tapCell(view, 3, 1);
		Boxmap map = view.getMap();
		assertTrue(map.isBrick(0, 0));
		assertTrue(map.isBox(1, 1));
		assertTrue(map.isDest(2, 1));
		assertTrue(map.isPerson(3, 1));
		// Placing the man on (2,1) moves him off (3,1), as the check below shows (3,1) empty, so
		// the grid holds a single man.
		tapCell(view, 2, 1);
		tapCell(view, 2, 1); // placed again on the target he stands on, the man stays
		assertTrue(map.isPerson(2, 1) && map.isDest(2, 1) && map.isEmpty(3, 1));
		// The cancel tool clears whatever is on the tapped cell.
		choose(editor, R.id.cancel_id);
		assertPressed(editor, R.id.cancel_id);
		tapCell(view, 1, 1);
		assertTrue(map.isEmpty(1, 1));

		// drag the grid 60 px to the left: a tap on the first column now hits the third
		choose(editor, R.id.box_id);
		// All events share down time t; the moves at x 180, 160 and 140 come at t+20, t+40 and
		// t+60 and the up at t+70. The down at x 200 is column 6 (200 / 32 = 6.25) and the path
		// crosses columns 5 and 4, hence the check that cells 4 to 6 of row 0 got no box.
		long t = SystemClock.uptimeMillis();
		view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 16, 0));
		for (int x = 180; x >= 140; x -= 20) {
			view.onTouchEvent(MotionEvent.obtain(t, t + 200 - x, MotionEvent.ACTION_MOVE, x, 16, 0));
		}
		view.onTouchEvent(MotionEvent.obtain(t, t + 70, MotionEvent.ACTION_UP, 140, 16, 0));
		for (int x = 4; x <= 6; x++) {
			assertTrue("a drag places nothing", map.isEmpty(x, 0));
		}
		// After the 60 px pan, screen x 16 is grid x 76, and 76 / 32 = 2.4 gives column 2; y 176 /
		// 32 = 5.5 gives row 5.
		tap(view, 16, 16 + 5 * CELL);
		assertTrue(map.isBox(2, 5));

		// zoom in (x1.25, pan reset): x = 70 is column 1; zoomed out again it is column 2
		shadowOf(editor).clickMenuItem(ZOOM_IN);
		// At scale 1.25 a cell is 40 px: x 70 / 40 = 1.75 gives column 1, and y 16 + 240 = 256,
		// 256 / 40 = 6.4 gives row 6.
		tap(view, 70, 16 + 6 * CELL * 1.25f);
		assertTrue(map.isBox(1, 6));
		shadowOf(editor).clickMenuItem(ZOOM_OUT);
		// Back at 32 px: x 70 / 32 = 2.19 gives column 2, and y 240 / 32 = 7.5 gives row 7.
		tap(view, 70, 16 + 7 * CELL);
		assertTrue(map.isBox(2, 7));
	}

	@Test
	public void finishingAValidMapSavesItCroppedAndClosesTheEditor() throws IOException {
		MakeMapActivity editor = newEditor();
		answerSize("10", "10");
		// drawRoom(2, 3) fills columns 2 to 6 and rows 3 to 5, with the man at (3,4), the box at
		// (4,4) and the target at (5,4).
		drawRoom(editor, 2, 3);

		AlertDialog result = finishMap(editor);
		assertEquals(editor.getString(R.string.check_map), shadowOf(result).getTitle().toString());
		assertEquals(Boxmap.changeErrorCodeToStr(Boxmap.MapCheckErrorCode.SUCCESS),
				shadowOf(result).getMessage().toString());
		// OK on the SUCCESS message saves the map and closes the editor.
		clickAndIdle(result, AlertDialog.BUTTON_POSITIVE);
		assertTrue(editor.isFinishing());

		// Exactly one row was written, and it is not a draft.
		Cursor c = rows(editor);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals(0, c.getInt(c.getColumnIndex("isdraft")));
		String name = c.getString(c.getColumnIndex("map_filename"));
		c.close();
		// The map file's name is the MD5 of its own bytes.
		byte[] bytes = Files.readAllBytes(mapFile(name, ".map").toPath());
		assertEquals(name, Md5Util.toMd5(bytes));
		// the 5 x 3 room, cropped out of the 10 x 10 grid and turned upright
		Boxmap saved = BoxmapUtil.paraArrayToMap(bytes);
		assertEquals(3, saved.getWidth());
		assertEquals(5, saved.getHeight());
		// Axes swap after cropping: the man at (3,4) lies 1 column right of left 2 and 1 row below
		// top 3, so he lands at (1,1); the box and the target follow at (1,2) and (1,3).
		assertTrue(saved.isPerson(1, 1) && saved.isBox(1, 2) && saved.isDest(1, 3));
	}

	@Test
	public void aMapThatFailsTheCheckIsNotSavedAndTheEditorStays() {
		MakeMapActivity editor = newEditor();
		answerSize("10", "10");
		MakeMapView view = grid(editor);
		// The room at (0,0) puts the man at (1,1), the box at (2,1) and the target at (3,1).
		drawRoom(editor, 0, 0);
		choose(editor, R.id.cancel_id);
		tapCell(view, 3, 1); // erase the target

		AlertDialog result = finishMap(editor);
		assertEquals(Boxmap.changeErrorCodeToStr(Boxmap.MapCheckErrorCode.BOXNOTEQUALSDEST),
				shadowOf(result).getMessage().toString());
		// On a failed check OK only closes the dialog; the editor stays open.
		clickAndIdle(result, AlertDialog.BUTTON_POSITIVE);
		assertFalse(editor.isFinishing());

		// The target goes back first, so the next check fails only for the missing man.
		choose(editor, R.id.dest_id);
		tapCell(view, 3, 1);
		choose(editor, R.id.cancel_id);
		tapCell(view, 1, 1); // erase the man
		result = finishMap(editor);
		assertEquals(Boxmap.changeErrorCodeToStr(Boxmap.MapCheckErrorCode.NOPERSON),
				shadowOf(result).getMessage().toString());
		clickAndIdle(result, AlertDialog.BUTTON_POSITIVE);
		assertFalse(editor.isFinishing());
		// Neither failed check wrote a row.
		Cursor c = rows(editor);
		assertEquals(0, c.getCount());
		c.close();
	}

	@Test
	public void draftsAreSavedFromTheMenuAndTheBackPromptAndDeleted() {
		MakeMapActivity editor = newEditor();
		answerSize("6", "6");
		MakeMapView view = grid(editor);
		tapCell(view, 0, 0);
		// SAVE_DRAFT stores the grid as a draft row with its map file.
		shadowOf(editor).clickMenuItem(SAVE_DRAFT);
		assertEquals(editor.getString(R.string.save_draft_success), ShadowToast.getTextOfLatestToast());
		String first = onlyDraft(editor);
		assertTrue(mapFile(first, ".map").exists());

		// One more wall changes the grid, and Back asks whether to save the draft.
		tapCell(view, 1, 0);
		editor.onBackPressed();
		AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(editor.getString(R.string.save_draft), shadowOf(prompt).getTitle().toString());
		assertEquals(editor.getString(R.string.is_save_draft), shadowOf(prompt).getMessage().toString());
		clickAndIdle(prompt, AlertDialog.BUTTON_POSITIVE);
		String second = onlyDraft(editor);
		// Saving again keeps a single draft row: its file name changes with the content, and the
		// old file is removed.
		assertFalse(first.equals(second));
		assertFalse(mapFile(first, ".map").exists());
		assertTrue(mapFile(second, ".map").exists());

		// DEL_DRAFT removes the row and the file and closes the editor.
		shadowOf(editor).clickMenuItem(DEL_DRAFT);
		assertEquals(editor.getString(R.string.del_draft_success), ShadowToast.getTextOfLatestToast());
		assertTrue(editor.isFinishing());
		Cursor c = rows(editor);
		assertEquals(0, c.getCount());
		c.close();
		assertFalse(mapFile(second, ".map").exists());
	}

	@Test
	public void listShowsEachMapNewestFirstAndOpensDraftsInTheEditor() {
		Activity menu = AppDriver.launch();
		// A draft does not have to pass the map check; this 5 x 5 one only has walls across its
		// top row, which the isBrick(4, 0) check reads after it is opened.
		byte[][] draftCells = { { 1, 1, 1, 1, 1 }, { 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0 },
				{ 0, 0, 0, 0, 0 } };
		// Create times one day apart fix the list order, which should be newest first.
		int draft = store(menu, draftCells, 1, "2020-01-01 10:00:00");
		store(menu, room(0), 0, "2020-01-02 10:00:00");
		int solved = store(menu, room(1), 0, "2020-01-03 10:00:00");
		PushBoxMapBeanManage manage = new PushBoxMapBeanManage(menu);
		// The newest map is marked solved and uploaded, so its row shows both texts followed by a
		// parenthesised detail.
		manage.updatePushBoxMapBeanSuccess(solved);
		manage.updateUploadStateSuccess(solved, 42);

		SelfmakeMapActivity list = openOwnMaps(menu).get();
		ListView lv = list.getListView();
		assertEquals(3, lv.getCount());
		// In list order the rows are the solved map, the plain map and the draft.
		View newest = lv.getChildAt(0), middle = lv.getChildAt(1), oldest = lv.getChildAt(2);
		assertEquals(list.getString(R.string.map_create_time) + ":\n2020-01-03 10:00:00", tag(newest, "createTime"));
		assertTrue(tag(newest, "isSoveld").startsWith(list.getString(R.string.map_resolved) + "("));
		assertTrue(tag(newest, "isUpload").startsWith(list.getString(R.string.map_uploaded) + "("));
		assertEquals(list.getString(R.string.map_create_time) + ":\n2020-01-02 10:00:00", tag(middle, "createTime"));
		assertEquals(list.getString(R.string.map_not_resolved), tag(middle, "isSoveld"));
		assertEquals(list.getString(R.string.map_not_uploaded), tag(middle, "isUpload"));
		assertEquals(list.getString(R.string.map_isdraft), tag(oldest, "isDraft"));
		// Thumbnails appear later than the rows, so the test waits until all three rows have a
		// drawable.
		AppDriver.waitFor(() -> thumb(lv.getChildAt(0)) && thumb(lv.getChildAt(1)) && thumb(lv.getChildAt(2)));

		// Tapping a draft opens it in the editor with its own cells.
		lv.performItemClick(oldest, 2, lv.getItemIdAtPosition(2));
		MakeMapActivity editor = AppDriver.follow(list);
		assertEquals(5, grid(editor).getMap().getWidth());
		assertTrue(grid(editor).getMap().isBrick(4, 0));

		// The context item for re-editing starts the editor with the draft's row id as the _id
		// extra.
		contextItem(lv, 2, R.string.re_edit_map);
		Intent reEdit = shadowOf(list).getNextStartedActivity();
		assertEquals(MakeMapActivity.class.getName(), reEdit.getComponent().getClassName());
		assertEquals(draft, reEdit.getIntExtra("_id", -1));
	}

	@Test
	public void deletingFromTheListAsksThenRemovesTheRowAndItsFiles() {
		Activity menu = AppDriver.launch();
		int id = store(menu, room(0), 0, "2020-01-02 10:00:00");
		// getFileName gives the file name stored for this row id.
		String name = new PushBoxMapBeanManage(menu).getFileName(id);
		SelfmakeMapActivity list = openOwnMaps(menu).get();
		ListView lv = list.getListView();
		// The thumbnail file is checked only after the row shows its thumbnail.
		AppDriver.waitFor(() -> thumb(lv.getChildAt(0)));
		assertTrue(mapFile(name, ".thumb").exists());

		// Delete asks first; confirming removes the list row, the database row and both files.
		contextItem(lv, 0, R.string.del_map);
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(list.getString(R.string.del_map_confirm), shadowOf(confirm).getMessage().toString());
		clickAndIdle(confirm, AlertDialog.BUTTON_POSITIVE);
		assertEquals(list.getString(R.string.del_map_success), ShadowToast.getTextOfLatestToast());
		assertEquals(0, lv.getCount());
		Cursor c = rows(list);
		assertEquals(0, c.getCount());
		c.close();
		assertFalse(mapFile(name, ".map").exists());
		assertFalse(mapFile(name, ".thumb").exists());
	}

	@Test
	public void aFinishedMapIsPlayedAndRecordedAsSolved() {
		Activity menu = AppDriver.launch();
		// room(1) lays out, down column 1, the man in row 1, the box in row 2, a floor cell in row
		// 3 and the target in row 4.
		int id = store(menu, room(1), 0, "2020-01-02 10:00:00");
		ActivityController<SelfmakeMapActivity> list = openOwnMaps(menu);
		ListView lv = list.get().getListView();
		// A map that is not solved opens in the game.
		lv.performItemClick(lv.getChildAt(0), 0, id);
		// The list is paused and stopped as it would be under the game, so it can be restarted
		// later.
		list.pause().stop();
		SelfPushBoxActivity game = AppDriver.follow(list.get());

		// Each press moves the man down one cell; the second press pushes the box from row 3 onto
		// the target in row 4.
		press(game, R.id.button_down);
		press(game, R.id.button_down);
		AlertDialog solved = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(game.getString(R.string.push_map_success), shadowOf(solved).getMessage().toString());
		// The negative button closes the game; the solution was saved as the map's .step file.
		clickAndIdle(solved, AlertDialog.BUTTON_NEGATIVE);
		assertTrue(game.isFinishing());
		String name = new PushBoxMapBeanManage(menu).getFileName(id);
		assertTrue(mapFile(name, ".step").exists());

		// Restarting the list reloads its rows, and the row now reads as resolved.
		list.restart().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(tag(lv.getChildAt(0), "isSoveld").startsWith(game.getString(R.string.map_resolved)));
	}

	@Test
	public void theGameMenuDeletesTheMap() {
		Activity menu = AppDriver.launch();
		int id = store(menu, room(0), 0, "2020-01-02 10:00:00");
		String name = new PushBoxMapBeanManage(menu).getFileName(id);
		SelfmakeMapActivity list = openOwnMaps(menu).get();
		list.getListView().performItemClick(list.getListView().getChildAt(0), 0, id);
		SelfPushBoxActivity game = AppDriver.follow(list);

		// GAME_DEL_MAP deletes the row and the map file from within the game and closes it.
		shadowOf(game).clickMenuItem(GAME_DEL_MAP);
		assertEquals(game.getString(R.string.del_map_success), ShadowToast.getTextOfLatestToast());
		assertTrue(game.isFinishing());
		Cursor c = rows(game);
		assertEquals(0, c.getCount());
		c.close();
		assertFalse(mapFile(name, ".map").exists());
	}

	@Test
	public void aSolvedMapReplaysItsSolutionAndCanBePlayedAgain() throws IOException {
		Activity menu = AppDriver.launch();
		// In room(0) the box in row 2 sits right above the target in row 3, so one push down
		// solves it.
		int id = store(menu, room(0), 0, "2020-01-02 10:00:00");
		PushBoxMapBeanManage manage = new PushBoxMapBeanManage(menu);
		manage.updatePushBoxMapBeanSuccess(id);
		// A solved flag plus a one-step .step file makes a tap on the row open the replay instead
		// of the game.
		write(mapFile(manage.getFileName(id), ".step"), new byte[] { new Step(Step.DOWN, true).toByte() });
		SelfmakeMapActivity list = openOwnMaps(menu).get();
		list.getListView().performItemClick(list.getListView().getChildAt(0), 0, id);
		SelfShowResultActivity replay = AppDriver.follow(list);
		// The replay shows a dialog while it loads; the board is read only after it closes.
		Dialog loading = ShadowDialog.getLatestDialog();
		AppDriver.waitFor(() -> !loading.isShowing());

		ShowResultView board = (ShowResultView) replay.findViewById(R.id.boxview);
		assertTrue(board.getMap().isBox(1, 2));
		// The first next applies the single step: the box moves to (1,3) and the man to (1,2). A
		// further next finds no step and shows the last-step toast.
		press(replay, R.id.nxt_button);
		assertTrue(board.getMap().isBox(1, 3) && board.getMap().isPerson(1, 2));
		press(replay, R.id.nxt_button);
		assertEquals(replay.getString(R.string.show_result_laststep), ShadowToast.getTextOfLatestToast());

		// Restart starts the game with the same _id and closes the replay.
		shadowOf(replay).clickMenuItem(REPLAY_RESTART);
		Intent again = shadowOf(replay).getNextStartedActivity();
		assertEquals(SelfPushBoxActivity.class.getName(), again.getComponent().getClassName());
		assertEquals(id, again.getIntExtra("_id", -1));
		assertTrue(replay.isFinishing());
	}

	// ---- helpers ----

	private static ActivityController<SelfmakeMapActivity> openOwnMaps(Activity menu) {
		// Main menu item 1 opens the list. Robolectric only records the started intent, so the
		// list is built from that intent and taken through setup by hand.
		AppDriver.tapMenu(menu, 1);
		Intent intent = shadowOf(menu).getNextStartedActivity();
		assertEquals(SelfmakeMapActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(SelfmakeMapActivity.class, intent).setup();
	}

	private static MakeMapActivity newEditor() {
		// ADD_MAP on the list starts the editor, and follow returns that started editor.
		SelfmakeMapActivity list = openOwnMaps(AppDriver.launch()).get();
		shadowOf(list).clickMenuItem(ADD_MAP);
		return AppDriver.follow(list);
	}

	private static MakeMapView grid(Activity editor) {
		return (MakeMapView) editor.findViewById(R.id.boxview);
	}

	private static String text(Dialog dialog, int id) {
		return ((EditText) dialog.findViewById(id)).getText().toString();
	}

	/**
	 * List rows label their TextViews by tag, such as "createTime" or "isSoveld".
	 */
	private static String tag(View row, String tag) {
		return ((TextView) row.findViewWithTag(tag)).getText().toString();
	}

	/**
	 * True once the row's thumbnail ImageView has a drawable.
	 */
	private static boolean thumb(View row) {
		return ((ImageView) row.findViewWithTag("thumbImage")).getDrawable() != null;
	}

	/** Types the size into the size dialog on screen and presses OK. */
	private static void answerSize(String width, String height) {
		// The latest dialog has to be the size dialog, so call this only while it is showing.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.width)).setText(width);
		((EditText) dialog.findViewById(R.id.height)).setText(height);
		clickAndIdle(dialog, AlertDialog.BUTTON_POSITIVE);
	}

	/**
	 * Idling after the click runs its posted work, such as the next dialog or building the grid,
	 * before this returns.
	 */
	private static void clickAndIdle(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Presses a button the way a finger does (the screens act on ACTION_DOWN). */
	private static void press(Activity activity, int id) {
		View button = activity.findViewById(id);
		long t = SystemClock.uptimeMillis();
		// Both events land at (1,1), inside the button, 50 ms apart.
		button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		button.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void choose(MakeMapActivity editor, int tool) {
		press(editor, tool);
	}

	private static void assertPressed(MakeMapActivity editor, int tool) {
		// Exactly one of the five tools, the given one, may be pressed.
		for (int id : new int[] { R.id.box_id, R.id.wall_id, R.id.dest_id, R.id.cancel_id, R.id.person_id }) {
			assertEquals(id == tool, ((PushBoxButton) editor.findViewById(id)).isPressed());
		}
	}

	private static void tap(MakeMapView view, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// The events go straight to onTouchEvent, in view pixels, without the view's dispatch.
		view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		view.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void tapCell(MakeMapView view, int column, int row) {
		// Cell centre at scale 1, e.g. column 3 is x 3 * 32 + 16 = 112.
		tap(view, column * CELL + CELL / 2, row * CELL + CELL / 2);
	}

	/** Draws a closed 5 x 3 room at (left, top): walls around man, box and target in a row. */
	private static void drawRoom(MakeMapActivity editor, int left, int top) {
		MakeMapView view = grid(editor);
		// Walls go on the top and bottom rows of five cells and on both end cells of the middle
		// row; the three inner cells get man, box and target.
		choose(editor, R.id.wall_id);
		for (int x = 0; x < 5; x++) {
			tapCell(view, left + x, top);
			tapCell(view, left + x, top + 2);
		}
		tapCell(view, left, top + 1);
		tapCell(view, left + 4, top + 1);
		choose(editor, R.id.person_id);
		tapCell(view, left + 1, top + 1);
		choose(editor, R.id.box_id);
		tapCell(view, left + 2, top + 1);
		choose(editor, R.id.dest_id);
		tapCell(view, left + 3, top + 1);
	}

	/** Menu "finish map"; returns the check's result dialog once it shows. */
	private static AlertDialog finishMap(MakeMapActivity editor) {
		shadowOf(editor).clickMenuItem(FINISH_MAP);
		// A ProgressDialog does not end the wait, so the dialog returned is the check's result.
		AppDriver.waitFor(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			return !(d instanceof ProgressDialog) && d.isShowing();
		});
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Long-presses a list row and picks the context-menu item with the given title. */
	private static void contextItem(ListView lv, int position, int title) {
		// The context menu shows as an AlertDialog whose items are MenuItems; the first with a
		// matching title is clicked, and a missing title fails the test.
		assertTrue(lv.showContextMenuForChild(lv.getChildAt(position)));
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListAdapter items = menu.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			if (lv.getContext().getString(title).equals(((MenuItem) items.getItem(i)).getTitle().toString())) {
				shadowOf(menu).clickOnItem(i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no context-menu item " + lv.getContext().getString(title));
	}

	/** A closed room, one cell wide: man, box, {@code gap} floor cells, then the target. */
	private static byte[][] room(int gap) {
		// Rows are indexed first and hold 3 cells each, with wall rows at both ends; e.g. gap 1
		// gives 6 rows with the target in row 4.
		byte[][] cells = new byte[5 + gap][];
		cells[0] = new byte[] { 1, 1, 1 };
		cells[1] = new byte[] { 1, 0x20, 1 };
		cells[2] = new byte[] { 1, 0x02, 1 };
		for (int i = 0; i < gap; i++) {
			cells[3 + i] = new byte[] { 1, 0, 1 };
		}
		cells[3 + gap] = new byte[] { 1, 0x10, 1 };
		cells[4 + gap] = new byte[] { 1, 1, 1 };
		return cells;
	}

	/** Stores a map the way the editor does (file named by its MD5, row of type 2). */
	private static int store(Context context, byte[][] cells, int isdraft, String createTime) {
		// The file name is the MD5 of the map's bytes, and the file is written under the self base
		// path before the row exists.
		byte[] bytes = BoxmapUtil.paraMapToArray(new Boxmap(cells), true);
		String name = Md5Util.toMd5(bytes);
		try {
			write(mapFile(name, ".map"), bytes);
		} catch (IOException e) {
			throw new AssertionError(e);
		}
		PushBoxMapBean bean = new PushBoxMapBean();
		bean.setType(2);
		bean.setName(name);
		bean.setMapFileName(name);
		bean.setIsdraft(isdraft);
		// The insert returns the row id, and create_time is overwritten afterwards so each map has
		// a known place in the list.
		int id = new PushBoxMapBeanManage(context).insertOrUpdateBoxMapBean(bean);
		SQLiteDatabase db = new PushBoxDbHelper(context).getWritableDatabase();
		db.execSQL("update push_box_table set create_time = ? where _id = ?", new Object[] { createTime, id });
		db.close();
		return id;
	}

	private static void write(File file, byte[] bytes) throws IOException {
		FileOutputStream out = new FileOutputStream(file);
		out.write(bytes);
		out.close();
	}

	private static File mapFile(String name, String suffix) {
		// All own-map files share the self base path and the name, told apart by suffix: .map,
		// .thumb or .step.
		return new File(Config.getSelfBasePath() + File.separator + name + suffix);
	}

	private static Cursor rows(Context context) {
		// Only type-2 rows are read, with isdraft as column 0 and map_filename as column 1, which
		// onlyDraft reads by index.
		return new PushBoxDbHelper(context).getReadableDatabase().rawQuery(
				"select isdraft, map_filename from push_box_table where type = 2", null);
	}

	/**
	 * Asserts there is exactly one row and that it is a draft, then returns its file name.
	 */
	private static String onlyDraft(Context context) {
		Cursor c = rows(context);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals(1, c.getInt(0));
		String name = c.getString(1);
		c.close();
		assertNotNull(name);
		return name;
	}
}
