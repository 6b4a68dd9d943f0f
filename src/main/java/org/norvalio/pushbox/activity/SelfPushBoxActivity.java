/*
 * Runs the push-box game on a map the player made, chosen by the "_id" extra of the launching
 * intent, and lets the player delete or upload that map from the options menu. The map's base name
 * is the "name" column of its push_box_table row; the map, step, thumb and draft files all use
 * that name under Config.getSelfBasePath(). The upload item is added or removed in
 * onPrepareOptionsMenu from is_uploaded, which is read from the database in onCreate and refreshed
 * by the upload callback. Solving the map shows a dialog whose OK button records the map as passed
 * and leaves the screen.
 */
package org.norvalio.pushbox.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import org.norvalio.pushbox.R;
import org.norvalio.pushbox.config.Config;
import org.norvalio.pushbox.db.PushBoxDbHelper;
import org.norvalio.pushbox.db.PushBoxMapBeanManage;
import org.norvalio.pushbox.map.Boxmap;
import org.norvalio.pushbox.map.BoxmapUtil;
import org.norvalio.pushbox.upload.UploadMap;
import org.norvalio.pushbox.util.FileUtil;

/**
 * 自制地图的推箱子界面，可以在这里删除或上传该地图。
 * */
public class SelfPushBoxActivity extends AbstractPushBoxActivity {

	/**
	 * Compared with the value returned by manage.getUploadedStatus to decide whether the upload
	 * item is offered.
	 */
	private final int NOT_UPLOADED = 0;
	private final int UPLOADED = 1;

	/**
	 * Menu item ids; each must differ, since onOptionsItemSelected and findItem tell items apart
	 * only by id.
	 */
	private final int FULL_UNFULL_SCREEN_ID = 1;
	private final int RESTART_GAME = 2;
	private final int PRE_STEP = 3;
	private final int SHOCK_UNSHOCK_ID = 4;

	private final int DEL_MAP = 5;
	private final int UPLOAD_MAP_ID = 6;

	/**
	 * -1 means no id has been read yet; delMap does nothing while it holds this value.
	 */
	private int map_id = -1;
	private int is_uploaded = NOT_UPLOADED;
	private UploadMap uploadMapBean = null;
	PushBoxMapBeanManage manage = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// manage must exist before super.onCreate, which loads the map
		manage = new PushBoxMapBeanManage(this);
		super.onCreate(savedInstanceState);
		Intent intent = this.getIntent();
		// Set only after super.onCreate returns, so anything super.onCreate needs takes the id
		// from the intent itself, as initTheBoxMap does.
		map_id = intent.getExtras().getInt("_id");
		is_uploaded = manage.getUploadedStatus(map_id);
		uploadMapBean = new UploadMap(this);
	}

	/**
	 * read map parameter 
	 * */
	private byte[] readFile(String mapFileName) throws IOException {
		// 读取相应的自制地图
		String filepath = Config.getSelfBasePath() + File.separator
				+ mapFileName + ".map";
		// For a map named "level1" this reads <self base path>/level1.map.
		return super.readFileByPath(filepath);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = super.onCreateOptionsMenu(menu);
		if (m_pushConfig.getFullScreenOn() == 0) {
			menu.add(0, FULL_UNFULL_SCREEN_ID, 0, R.string.full_screen)
					.setIcon(R.drawable.full_screen_on);
		} else {
			menu.add(0, FULL_UNFULL_SCREEN_ID, 0, R.string.un_full_screen)
					.setIcon(R.drawable.full_screen_off);
		}
		menu.add(0, RESTART_GAME, 1, R.string.restart_game).setIcon(
				R.drawable.reset);
		menu.add(0, PRE_STEP, 2, R.string.pre_step).setIcon(R.drawable.go_back);
		if (m_pushConfig.getShakeOn() == 0) {
			menu.add(0, SHOCK_UNSHOCK_ID, 3, R.string.shock_open).setIcon(
					R.drawable.shaken_on);
		} else {
			menu.add(0, SHOCK_UNSHOCK_ID, 3, R.string.shock_close).setIcon(
					R.drawable.shaken_off);
		}
		// Put in group 4 rather than 0, so it is separate from the play controls.
		menu.add(4, DEL_MAP, 4, R.string.del_map).setIcon(R.drawable.remove);

		return result;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case FULL_UNFULL_SCREEN_ID:
			fullScreen();
			break;
		case RESTART_GAME:
			restart();
			break;
		case PRE_STEP:
			revert();
			break;
		case SHOCK_UNSHOCK_ID:
			onShock();
			break;
		case DEL_MAP:
			delMap();
			break;
		case UPLOAD_MAP_ID:
			uploadMap(map_id);
			break;
		}
		// Runs after the local handling for every item, so the superclass still sees each
		// selection and its result is returned.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * upload the map
	 * */
	public void uploadMap(int id) {
		// The file is read fresh from disk at upload time, so the current saved map is what gets
		// sent.
		String filename = manage.getFileName(id);
		try {
			byte[] data = FileUtil
					.readFileByPath(Config.getSelfBasePath() + File.separator
							+ filename + ".map");
			UploadMap.UpdateUploadMap in = new UploadMap.UpdateUploadMap() {

				@Override
				public void update(int id) {
					// The id passed to update is stored with map_id, not compared to it;
					// is_uploaded is then re-read so the next onPrepareOptionsMenu call hides the
					// upload item.
					manage.updateUploadStateSuccess(map_id, id);
					is_uploaded = manage.getUploadedStatus(map_id);

				}
			};
			uploadMapBean.uploadMap(data, in);
		} catch (IOException e) {
		}
	}

	/**
	 * delet the custom map
	 * */
	public void delMap() {
		if (map_id != -1) {
			// The file name is looked up before the record is removed, then used to delete the
			// files that share it.
			String filename = manage.getFileName(map_id);
			manage.delPushBoxMapBean(map_id);
			this.deleteTheFile(filename);
			Toast.makeText(SelfPushBoxActivity.this,
					getString(R.string.del_map_success), Toast.LENGTH_LONG)
					.show();
			// Leaves the game screen once the map is gone, so the removed map can no longer be
			// played.
			super.onBackPressed();
		}
	}

	/**
	 * delete the map, thumb and draft files
	 * */
	private void deleteTheFile(String filename) {
		try {
			// The .map, .thumb and .draft files share one base name; each is deleted only if it
			// exists, and a missing one is skipped.
			File file = new File(Config.getSelfBasePath() + File.separator
					+ filename + ".map");
			if (file.exists()) {
				file.delete();
			}

			file = new File(Config.getSelfBasePath() + File.separator
					+ filename + ".thumb");
			if (file.exists()) {
				file.delete();
			}
			file = new File(Config.getSelfBasePath() + File.separator
					+ filename + ".draft");
			if (file.exists()) {
				file.delete();
			}
		} catch (Exception e) {
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Runs each time the menu is about to show, so these titles and icons follow the current
		// full-screen and shake settings after they change.
		MenuItem full = menu.findItem(FULL_UNFULL_SCREEN_ID);
		if (m_pushConfig.getFullScreenOn() == 0) {
			full.setIcon(R.drawable.full_screen_on);
			full.setTitle(R.string.full_screen);
		} else {
			full.setIcon(R.drawable.full_screen_off);
			full.setTitle(R.string.un_full_screen);
		}

		MenuItem shock = menu.findItem(SHOCK_UNSHOCK_ID);
		if (m_pushConfig.getShakeOn() == 0) {
			shock.setIcon(R.drawable.shaken_on);
			shock.setTitle(R.string.shock_open);
		} else {
			shock.setIcon(R.drawable.shaken_off);
			shock.setTitle(R.string.shock_close);
		}

		// The upload item is not created in onCreateOptionsMenu; it is added here only when the
		// map is not uploaded and removed once is_uploaded becomes UPLOADED.
		if (is_uploaded != UPLOADED) {
			MenuItem uploaded = menu.findItem(UPLOAD_MAP_ID);
			if (uploaded == null) {
				menu.add(0, UPLOAD_MAP_ID, 6, R.string.upload_map).setIcon(
						R.drawable.upload);
			}
		} else {
			MenuItem uploaded = menu.findItem(UPLOAD_MAP_ID);
			if (uploaded != null) {
				menu.removeItem(UPLOAD_MAP_ID);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected Boxmap initTheBoxMap() {

		Intent intent = this.getIntent();
		// Read here from the intent because onCreate assigns map_id only after super.onCreate
		// returns.
		map_id = intent.getExtras().getInt("_id");

		PushBoxDbHelper helper = new PushBoxDbHelper(this);
		SQLiteDatabase base = helper.getWritableDatabase();

		String[] NAME_QUERY = new String[] { "name" };

		Cursor c = base.query("push_box_table", NAME_QUERY,
				"_id=" + map_id, null, null, null, null);
		// If no row matches the id, m_map is returned with whatever value it already held.
		if (c.moveToFirst()) {
			int index = c.getColumnIndex("name");
			String name = c.getString(index);
			byte[] buf = null;
			try {
				buf = this.readFile(name);
			} catch (IOException e) {
			}
			m_map = BoxmapUtil.paraArrayToMap(buf);
		}
		c.close();
		base.close();
		return m_map;
	}

	@Override
	protected void successOperation() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		AlertDialog dialog = builder.create();
		dialog.setTitle(R.string.mod_private_map);
		dialog.setMessage(getText(R.string.push_map_success));
		// The only button is OK; the map is marked as passed first, then the screen is closed.
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
				getText(android.R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						updateState();
						onBackPressed();
					}
				});
		dialog.show();
	}

	/**
	 * mark the map as passed
	 * */
	private void updateState() {
		manage.updatePushBoxMapBeanSuccess(map_id);
	}

	@Override
	protected String getStepFileName() {

		// Same base name as the map, so "level1" gives <self base path>/level1.step.
		String filename = manage.getFileName(map_id);
		return Config.getSelfBasePath() + File.separator + filename
				+ ".step";
	}
}
