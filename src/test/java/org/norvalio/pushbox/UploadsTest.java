/*
 * Robolectric tests of sending data to the game server held by the rule below: own maps from the
 * own-maps list and from the game's options menu, and net-map solutions and question answers
 * through UploadMap. Each test builds a one-box map with mapBytes and writes it as an own map with
 * saveOwnMap, in the same form the app saves one. It then drives the list's context menu or the
 * options menu and checks the result both on the server, read back through DownloadMap, and in the
 * local database. Registration and dialog helpers come from AccountsTest; a nick must be
 * registered before any upload can succeed.
 */
package org.norvalio.pushbox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.norvalio.pushbox.AccountsTest.dialogWith;
import static org.norvalio.pushbox.AccountsTest.fill;
import static org.norvalio.pushbox.AccountsTest.ok;
import static org.norvalio.pushbox.AccountsTest.open;
import static org.norvalio.pushbox.AccountsTest.register;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.database.Cursor;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Base64;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.norvalio.pushbox.activity.SelfPushBoxActivity;
import org.norvalio.pushbox.activity.SelfShowResultActivity;
import org.norvalio.pushbox.config.Config;
import org.norvalio.pushbox.db.PushBoxDbHelper;
import org.norvalio.pushbox.db.PushBoxMapBeanManage;
import org.norvalio.pushbox.download.DownloadMap;
import org.norvalio.pushbox.download.ParaDownloadRetValue;
import org.norvalio.pushbox.map.Boxmap;
import org.norvalio.pushbox.map.BoxmapUtil;
import org.norvalio.pushbox.map.Step;
import org.norvalio.pushbox.model.NetAnswerBean;
import org.norvalio.pushbox.model.NetPushBoxMapBean;
import org.norvalio.pushbox.model.PushBoxMapBean;
import org.norvalio.pushbox.model.ResovedMapUserBean;
import org.norvalio.pushbox.upload.UploadMap;
import org.norvalio.pushbox.util.Md5Util;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Uploading own maps and solutions, against the game server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UploadsTest {

	/**
	 * JUnit applies this rule around each test method, so every test talks to the server through
	 * it.
	 */
	@Rule
	public final AppDriver.Server server = new AppDriver.Server();

	@Test
	public void uploadFromTheOwnMapsListStoresTheMapAndMarksItUploaded() throws Exception {
		Activity menu = AppDriver.launch();
		// A registered nick is needed first; without one the upload stops at a toast (see the
		// third test).
		register(menu, "erin", "pw");
		byte[] data = mapBytes(5);
		saveOwnMap(menu, data, false);
		// Menu index 1 is the own-maps list. Its rows fill in later, so the test waits until the
		// single saved map shows.
		ListView rows = ((ListActivity) open(menu, 1)).getListView();
		AppDriver.waitFor(() -> rows.getChildCount() == 1);

		contextMenu(rows, R.string.upload_result, true);
		AlertDialog type = dialogWith(R.id.mapuloadtypeSpinner);
		((Spinner) type.findViewById(R.id.mapuloadtypeSpinner)).setSelection(1);
		ok(fill(type, R.id.upload_map_ps, "Two moves"));
		AppDriver.dialogSaying(R.string.upload_map_success);

		// Once the map is marked uploaded, the row's text tagged isUpload begins with the
		// map_uploaded string and "(".
		String uploaded = menu.getString(R.string.map_uploaded) + "(";
		AppDriver.waitFor(() -> ((TextView) rows.getChildAt(0).findViewWithTag("isUpload")).getText().toString()
				.startsWith(uploaded));
		// After a successful upload the long-press menu must no longer offer the upload item.
		contextMenu(rows, R.string.upload_result, false);
		DownloadMap down = new DownloadMap(menu);
		List<NetPushBoxMapBean> maps = ParaDownloadRetValue.paraNetMap(down.downloadQuesstionMapListStr("erin", null, "erin", 10));
		assertEquals(1, maps.size());
		int id = maps.get(0).getId();
		// The note typed into the dialog must come back as the map's ps.
		assertEquals("Two moves", ParaDownloadRetValue.paraNetMapDetail(down.readMapDetailFromNet(id)).getPs());
		assertArrayEquals(data, down.readMapFromNet(id));
		// The local own-map row (type 2) must now hold the server's id as remoteid.
		Cursor c = new PushBoxDbHelper(menu).getReadableDatabase()
				.rawQuery("select remoteid from push_box_table where type = 2", null);
		assertTrue(c.moveToFirst());
		assertEquals(id, c.getInt(0));
		c.close();
	}

	@Test
	public void uploadFromTheGameMenuDropsTheUploadItem() throws Exception {
		Activity menu = AppDriver.launch();
		register(menu, "fay", "pw");
		byte[] data = mapBytes(6);
		// Unsolved, so opening the row starts SelfPushBoxActivity. A solved map opens
		// SelfShowResultActivity instead, as in the next test.
		saveOwnMap(menu, data, false);
		Activity game = openFirstRow(menu);
		assertTrue(game instanceof SelfPushBoxActivity);

		chooseOption(game, R.string.upload_map);
		// The spinner is left at its default, and the map is then found in the shared-map list
		// (downloadMapListStr).
		ok(dialogWith(R.id.mapuloadtypeSpinner));
		AppDriver.dialogSaying(R.string.upload_map_success);
		// option rebuilds the options menu, so a null here means the menu now leaves the upload
		// item out.
		assertNull(option(game, R.string.upload_map));
		List<NetPushBoxMapBean> maps = ParaDownloadRetValue
				.paraNetMap(new DownloadMap(game).downloadMapListStr("fay", null, "fay", 10));
		assertEquals(1, maps.size());
		assertArrayEquals(data, new DownloadMap(game).readMapFromNet(maps.get(0).getId()));
	}

	@Test
	public void uploadNeedsANickAndRefusesAMapThatExists() throws Exception {
		Activity menu = AppDriver.launch();
		byte[] data = mapBytes(7);
		int id = saveOwnMap(menu, data, true);
		// Another user, gus, posts the same bytes straight to the server, so the app's later
		// upload of this map is a duplicate.
		AppDriver.post(Config.uploadNickUrl, "nickName", "gus", "password", "pw");
		AppDriver.post(Config.uploadFileUrl, "nickName", "gus", "type", "0", "data", Base64.getEncoder().encodeToString(data));
		Activity replay = openFirstRow(menu);
		assertTrue(replay instanceof SelfShowResultActivity);

		chooseOption(replay, R.string.upload_map);
		// With no nick registered yet, choosing upload only shows a toast, and no dialog with the
		// upload-type spinner appears.
		AppDriver.waitFor(() -> replay.getString(R.string.input_nickname_first).equals(ShadowToast.getTextOfLatestToast()));
		assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.mapuloadtypeSpinner));

		register(menu, "hal", "pw");
		chooseOption(replay, R.string.upload_map);
		ok(dialogWith(R.id.mapuloadtypeSpinner));
		// The duplicate gets the mapexist message. The upload item stays in the menu and the local
		// uploaded status stays 0.
		AppDriver.dialogSaying(R.string.upload_map_mapexist);
		assertNotNull(option(replay, R.string.upload_map));
		assertEquals(0, new PushBoxMapBeanManage(menu).getUploadedStatus(id));
	}

	@Test
	public void solvedNetMapAndQuestionAnswerReachTheServer() throws Exception {
		// Two maps from ida, first a shared one (type 0) and then a question (type 1). The calls
		// below address them as 1 and 2, in the order they were posted.
		AppDriver.post(Config.uploadNickUrl, "nickName", "ida", "password", "pw");
		AppDriver.post(Config.uploadFileUrl, "nickName", "ida", "type", "0", "data", "AwMBAgM=");
		AppDriver.post(Config.uploadFileUrl, "nickName", "ida", "type", "1", "data", "AwMBAgQ=");
		Activity menu = AppDriver.launch();
		register(menu, "jo", "pw");
		// Menu index 6 is the contact screen; it serves here only as the Context for UploadMap and
		// DownloadMap.
		Activity contact = open(menu, 6);
		UploadMap upload = new UploadMap(contact);

		// Marks shared map 1 as solved by the logged-in nick, jo, who must then be its only listed
		// solver.
		upload.markNetMapResolved(1);
		AppDriver.dialogSaying(R.string.net_map_update_success);
		DownloadMap down = new DownloadMap(contact);
		List<ResovedMapUserBean> solvers = ParaDownloadRetValue.paraResovedUser(down.downResolvedListStr(1, null, 10));
		assertEquals(1, solvers.size());
		assertEquals("jo", solvers.get(0).getResovler());

		byte[] steps = { 3, 3, (byte) 0xF2 };
		File stepFile = new File(contact.getFilesDir(), "answer.step");
		FileOutputStream out = new FileOutputStream(stepFile);
		out.write(steps);
		out.close();
		// The answer is read from a file, so the steps are written to one first; the server must
		// return the same bytes.
		upload.uploadQuesstionMapResolved(stepFile.getPath(), 2);
		AppDriver.dialogSaying(R.string.answer_upload_success);
		List<NetAnswerBean> answers = ParaDownloadRetValue.paraAnswer(down.downloadAnswerListStr(2, null, 10));
		assertEquals(1, answers.size());
		assertEquals("jo", answers.get(0).getUpor());
		assertArrayEquals(steps, down.readAnswerFromNet(answers.get(0).getId()));
	}

	/** A one-box map; width makes each map distinct. */
	private static byte[] mapBytes(int width) {
		// A width x 3 room: rows 0 and 2 and both end columns are brick, with the person at x=1,
		// the box at x=2 and the goal at x=3. For width 5 the inside is x=1..3, and one push to
		// the right solves it. Widths below 5 would put the goal on or past the right wall.
		Boxmap map = new Boxmap(width, 3);
		for (int x = 0; x < width; x++) {
			map.setBrick(x, 0);
			map.setBrick(x, 2);
		}
		map.setBrick(0, 1);
		map.setBrick(width - 1, 1);
		map.setPerson(1, 1);
		map.setBox(2, 1);
		map.setDest(3, 1);
		return BoxmapUtil.paraMapToArray(map, true);
	}

	/** Saves a finished own map as MakeMapActivity.saveMap does and returns its row id. */
	private static int saveOwnMap(Activity context, byte[] data, boolean solved) throws Exception {
		// The MD5 of the bytes is both the map's name and its file base name, so maps of different
		// widths never clash.
		String name = Md5Util.toMd5(data);
		PushBoxMapBean bean = new PushBoxMapBean();
		bean.setType(2);
		bean.setName(name);
		bean.setMapFileName(name);
		PushBoxMapBeanManage manage = new PushBoxMapBeanManage(context);
		int id = manage.insertOrUpdateBoxMapBean(bean);
		write(name + ".map", data);
		if (solved) {
			// A solved map also needs its steps file. One RIGHT is the solution: the person at x=1
			// pushes the box from x=2 onto the goal at x=3.
			manage.updatePushBoxMapBeanSuccess(id);
			write(name + ".step", new byte[] { Step.RIGHT });
		}
		return id;
	}

	/** Opens the own-maps list from the main menu and taps its first row. */
	private static Activity openFirstRow(Activity menu) {
		ListActivity list = (ListActivity) open(menu, 1);
		ListView rows = list.getListView();
		AppDriver.waitFor(() -> rows.getChildCount() == 1);
		rows.performItemClick(rows.getChildAt(0), 0, rows.getAdapter().getItemId(0));
		// AppDriver.follow returns the activity that the row's tap started.
		return AppDriver.follow(list);
	}

	private static void write(String name, byte[] data) throws Exception {
		FileOutputStream out = new FileOutputStream(new File(Config.getSelfBasePath(), name));
		out.write(data);
		out.close();
	}

	/** Long-presses the first row and picks the item titled label, or checks that it is absent. */
	private static void contextMenu(ListView rows, int label, boolean pick) {
		String title = rows.getContext().getString(label);
		// A long press on the row opens its item list as an AlertDialog, which is then taken as
		// the latest dialog.
		rows.getChildAt(0).performLongClick();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView items = menu.getListView();
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			if (title.equals(items.getAdapter().getItem(i).toString())) {
				// Finding the item when pick is false fails here; not finding it when pick is true
				// fails at the assertFalse below.
				assertTrue(title + " shown", pick);
				items.performItemClick(items.getAdapter().getView(i, null, items), i, items.getAdapter().getItemId(i));
				return;
			}
		}
		assertFalse(title + " missing", pick);
		// The menu is only dismissed when nothing was picked; picking an item runs that item's own
		// action instead.
		menu.dismiss();
	}

	/** Opens the options menu as the menu key does and returns it. */
	private static Menu optionsMenu(Activity activity) {
		activity.openOptionsMenu();
		// Running the main looper's queued work first lets the menu be built before the shadow is
		// asked for it.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(activity).getOptionsMenu();
	}

	/** The item titled label in the options menu, opened as the menu key does, or null. */
	private static MenuItem option(Activity activity, int label) {
		Menu menu = optionsMenu(activity);
		for (int i = 0; i < menu.size(); i++) {
			// Items are matched by title text, not by id, so the first item whose title equals the
			// label's string wins.
			if (activity.getString(label).equals(menu.getItem(i).getTitle().toString())) {
				return menu.getItem(i);
			}
		}
		return null;
	}

	private static void chooseOption(Activity activity, int label) {
		MenuItem item = option(activity, label);
		assertNotNull(activity.getString(label) + " missing", item);
		// The item is fired through the shadow's menu, the same menu that option just opened.
		shadowOf(activity).getOptionsMenu().performIdentifierAction(item.getItemId(), 0);
	}
}
