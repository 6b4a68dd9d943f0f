/*
 * Lets the user draw a push-box map and save it either as a draft or as a finished map. Five tool
 * buttons set the drawing mode on MakeMapView, and the options menu finishes, saves a draft, zooms
 * or deletes the draft. At start, an "_id" intent extra loads an existing map through its
 * map_filename row in push_box_table; with no extras, a size dialog creates a blank Boxmap. Saving
 * serializes the map, names it by the MD5 of its bytes, stores the bean through the manager,
 * writes "<name>.map" and removes the old file set when the name changes. selfmap_id is the shared
 * state: -1 until a save or load gives a row id, and it decides whether later saves reuse that row
 * and whether delete appears.
 */
package org.norvalio.pushbox.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.norvalio.pushbox.R;
import org.norvalio.pushbox.config.Config;
import org.norvalio.pushbox.db.PushBoxDbHelper;
import org.norvalio.pushbox.db.PushBoxMapBeanManage;
import org.norvalio.pushbox.map.Boxmap;
import org.norvalio.pushbox.map.BoxmapUtil;
import org.norvalio.pushbox.model.PushBoxMapBean;
import org.norvalio.pushbox.util.Md5Util;
import org.norvalio.pushbox.view.MakeMapView;
import org.norvalio.pushbox.view.PushBoxButton;

public class MakeMapActivity extends Activity {
	/**
	 * Set from the "_id" extra in initTheMap and replaced by the id returned on every saveMap, so
	 * each later save and deleteDraft address the same row.
	 */
	private int selfmap_id = -1;// -1表示新建地图，非-1表示继续
	// button状态相关的定义
	private final int BOX_PRESSED = 0;
	/**
	 * These codes belong to this activity and only drive which button looks pressed; MakeMapView
	 * gets its own constants through setStatus, and button_status -1 means no button is
	 * highlighted.
	 */
	private final int WALL_PRESSED = 1;
	private final int DEST_PRESSED = 2;
	private final int CANCEL_PRESSED = 3;
	private final int PERSON_PRESSED = 4;
	// button状态相关的定义结束
	private int button_status = -1;

	/**
	 * Defaults are prefilled into the size dialog and are overwritten only when the user accepts a
	 * size of at least 5 by 5.
	 */
	private int width = 10;
	private int height = 10;

	/**
	 * Created on the UI thread, so Runnables posted from the finishMap worker thread and from
	 * dialog callbacks run there.
	 */
	private Handler mHandler = new Handler();
	private MakeMapView makeMapView = null;

	// 对menu进行初始化
	private final int FINISH_MAP = Menu.FIRST;
	private final int SAVE_DRAFT = Menu.FIRST + 1;
	private final int ZOOM_IN = Menu.FIRST + 2;
	private final int ZOOM_OUT = Menu.FIRST + 3;
	/**
	 * DEL_DRAFT is not added in onCreateOptionsMenu; onPrepareOptionsMenu adds or removes it
	 * depending on selfmap_id.
	 */
	private final int DEL_DRAFT = Menu.FIRST + 4;
	// 对menu进行初始化结束

	PushBoxMapBeanManage manage = null;

	/**
	 * Clears all five buttons, presses only the one that matches button_status and invalidates all
	 * five so they redraw, so at most one button ever shows as pressed.
	 */
	private void resetButtonStatus() {
		m_boxbutton.setPressed(false);
		m_wallbutton.setPressed(false);
		m_destbutton.setPressed(false);
		m_cancelbutton.setPressed(false);
		m_personbutton.setPressed(false);
		switch (button_status) {
		case BOX_PRESSED:
			m_boxbutton.setPressed(true);
			break;
		case WALL_PRESSED:
			m_wallbutton.setPressed(true);
			break;
		case DEST_PRESSED:
			m_destbutton.setPressed(true);
			break;
		case CANCEL_PRESSED:
			m_cancelbutton.setPressed(true);
			break;
		case PERSON_PRESSED:
			m_personbutton.setPressed(true);
			break;
		default:
			break;
		}
		m_boxbutton.invalidate();
		m_wallbutton.invalidate();
		m_destbutton.invalidate();
		m_cancelbutton.invalidate();
		m_personbutton.invalidate();
	}

	/**
	 * Acts only on ACTION_DOWN, so the tool switches as soon as the finger lands. Returning true
	 * for every event consumes the whole gesture on these buttons.
	 */
	private class ButtonOnTouchListener implements View.OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				if (v == m_boxbutton) {
					button_status = BOX_PRESSED;
					makeMapView.setStatus(MakeMapView.BOX_PRESSED);
					resetButtonStatus();
				} else if (v == m_wallbutton) {
					makeMapView.setStatus(MakeMapView.WALL_PRESSED);
					button_status = WALL_PRESSED;
					resetButtonStatus();
				} else if (v == m_destbutton) {
					makeMapView.setStatus(MakeMapView.DEST_PRESSED);
					button_status = DEST_PRESSED;
					resetButtonStatus();
				} else if (v == m_cancelbutton) {
					makeMapView.setStatus(MakeMapView.CANCEL_PRESSED);
					button_status = CANCEL_PRESSED;
					resetButtonStatus();
				} else if (v == m_personbutton) {
					makeMapView.setStatus(MakeMapView.PERSON_PRESSED);
					button_status = PERSON_PRESSED;
					resetButtonStatus();
				}
			}
			return true;
		}

	}

	private PushBoxButton m_boxbutton, m_wallbutton, m_destbutton,
			m_cancelbutton, m_personbutton;

	private LinearLayout m_drawmap_layout;
	
	private ProgressDialog dialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.make_map_activity);

		makeMapView = (MakeMapView) findViewById(R.id.boxview);
		makeMapView.setLongClickable(true);
		makeMapView.setFocusable(true);

		m_boxbutton = (PushBoxButton) findViewById(R.id.box_id);
		m_boxbutton.setOnTouchListener(new ButtonOnTouchListener());
		m_wallbutton = (PushBoxButton) findViewById(R.id.wall_id);
		m_wallbutton.setOnTouchListener(new ButtonOnTouchListener());
		m_destbutton = (PushBoxButton) findViewById(R.id.dest_id);
		m_destbutton.setOnTouchListener(new ButtonOnTouchListener());
		m_cancelbutton = (PushBoxButton) findViewById(R.id.cancel_id);
		m_cancelbutton.setOnTouchListener(new ButtonOnTouchListener());
		m_personbutton = (PushBoxButton) findViewById(R.id.person_id);
		m_personbutton.setOnTouchListener(new ButtonOnTouchListener());

		m_drawmap_layout = (LinearLayout) findViewById(R.id.draw_map_layout);

		// initTheMap returns null when the intent has no extras or no row matches the id; the
		// dialog then offers 10 x 10 as the starting size.
		Boxmap map = initTheMap();
		if (map != null) {
			makeMapView.setMap(map);
			generateImage();
		} else {
			alertDialog(getText(R.string.make_map_dialog_title),
					(width) + "", (height) + "");
		}

		manage = new PushBoxMapBeanManage(this);
		// Wall drawing is the initial tool, and it is mirrored in button_status so the wall button
		// starts pressed.
		makeMapView.setStatus(MakeMapView.WALL_PRESSED);

		button_status = WALL_PRESSED;
		resetButtonStatus();
	}

	private Boxmap initTheMap() {
		Intent intent = getIntent();
		Bundle childbundle = intent.getExtras();
		Boxmap map = null;
		if (childbundle == null) {
			map = null;
		} else {
			// selfmap_id is set from the extra even when the query finds no row.
			selfmap_id = childbundle.getInt("_id");
			PushBoxDbHelper helper = new PushBoxDbHelper(this);
			SQLiteDatabase base = helper.getWritableDatabase();
			Cursor c = base.query("push_box_table",
					new String[] { "map_filename" },
					"_id=" + selfmap_id, null, null, null, null);
			if (c.moveToFirst()) {
				String name;
				int index = c.getColumnIndex("map_filename");
				name = c.getString(index);

				// 此处读取地图数据
				byte[] buf = null;
				try {
					// A missing file (readFileByPath returns null) and an IOException both leave
					// buf null before it goes to paraArrayToMap.
					buf = readFile(name);
				} catch (IOException e) {
					// 读取失败时按无数据处理
				}
				map = BoxmapUtil.paraArrayToMap(buf);

			}
			c.close();
			base.close();
		}
		return map;
	}

	private byte[] readFile(String mapFileName) throws IOException {

		// For example, name "abc" resolves to <self base path>/abc.map.
		String filepath = Config.getSelfBasePath() + File.separator
				+ mapFileName + ".map";
		return readFileByPath(filepath);
	}

	/**
	 * Returns null when the file does not exist. Otherwise it copies the file one byte at a time
	 * into memory, and the finally block closes the stream even if a read throws.
	 */
	private byte[] readFileByPath(String filename) throws IOException {
		File file = new File(filename);
		if (!file.exists()) {
			return null;
		}
		InputStream in = new FileInputStream(file);
		ByteArrayOutputStream byteout = new ByteArrayOutputStream();
		int value = 0;
		try {
			while ((value = in.read()) != -1) {
				byteout.write(value);
			}
		} finally {
			in.close();
		}
		return byteout.toByteArray();
	}

	private void generateImage() {
		makeMapView.generateBitmap();
	}

	private int readScreenHeight() {
		WindowManager manage = this.getWindowManager();
		Display display = manage.getDefaultDisplay();
		return display.getHeight();
	}

	/**
	 * Builds the size dialog prefilled with the given texts. On OK, an empty field or a value
	 * below 5 reopens the dialog with the reset title and the entered text, so "3" and "8" come
	 * back unchanged. Valid input such as "12" and "7" replaces width and height with a new 12 x 7
	 * Boxmap.
	 */
	private void alertDialog(CharSequence title, CharSequence width,
			CharSequence height) {
		LayoutInflater lif = getLayoutInflater();
		final ViewGroup view = (ViewGroup) lif.inflate(
				R.layout.make_map_dialog, null, false);
		EditText widthEdit = (EditText) view.findViewById(R.id.width);
		EditText heightEdit = (EditText) view.findViewById(R.id.height);
		widthEdit.getEditableText().clear();
		widthEdit.getEditableText().append(width);
		heightEdit.getEditableText().clear();
		heightEdit.getEditableText().append(height);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final AlertDialog dialog = builder.create();
		// Consuming the back key means the dialog can only be closed with OK, so the view never
		// stays without a map; other keys return false and are handled normally.
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					return true;
				} else {
					return false;
				}
			}

		});
		dialog.setView(view);
		dialog.setTitle(title);
		dialog.setButton(DialogInterface.BUTTON_POSITIVE,
				getText(android.R.string.ok), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						EditText widthEdit = (EditText) view
								.findViewById(R.id.width);
						EditText heightEdit = (EditText) view
								.findViewById(R.id.height);
						final Editable widthText = widthEdit.getEditableText();
						final Editable heightText = heightEdit.getEditableText();
						if (widthText.toString().equals("")
								|| heightText.toString().equals("")) {
							// The new dialog is posted rather than shown directly, so it opens
							// after this click callback has returned.
							mHandler.post(new Runnable() {

								public void run() {
									alertDialog(
											getText(R.string.make_map_dialog_reset_message),
											widthText.toString(), heightText.toString());
								}
							});
						} else if (Integer.parseInt(widthText.toString()) < 5
								|| Integer.parseInt(heightText.toString()) < 5) {// 此时显示错误
							mHandler.post(new Runnable() {

								public void run() {
									alertDialog(
											getText(R.string.make_map_dialog_reset_message),
											widthText.toString(), heightText.toString());
								}
							});
						} else {
							// Accepted sizes become the activity's width and height, and
							// generateImage redraws the view's bitmap for the blank map.
							MakeMapActivity.this.width = Integer.parseInt(widthText.toString());
							MakeMapActivity.this.height = Integer.parseInt(heightText.toString());
							final Boxmap map = new Boxmap(MakeMapActivity.this.width,
									MakeMapActivity.this.height);
							makeMapView.setMap(map);
							generateImage();
						}
					}

				});
		dialog.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = super.onCreateOptionsMenu(menu);
		// The order values 0 to 3 fix the menu order; DEL_DRAFT uses 4 so it always comes last.
		menu.add(Menu.NONE, FINISH_MAP, 0, R.string.finish_map).setIcon(
				R.drawable.save);
		menu.add(Menu.NONE, SAVE_DRAFT, 1, R.string.save_draft).setIcon(
				R.drawable.draft);
		menu.add(Menu.NONE, ZOOM_IN, 2, R.string.zoom_in).setIcon(
				R.drawable.zoom_in);
		menu.add(Menu.NONE, ZOOM_OUT, 3, R.string.zoom_out).setIcon(
				R.drawable.zoom_out);

		return result;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// This runs before each menu display, so delete appears as soon as a save gives the map an
		// id; the findItem check stops it being added twice.
		if (selfmap_id == -1) {
			menu.removeItem(DEL_DRAFT);
		} else {
			MenuItem item = menu.findItem(DEL_DRAFT);
			if (item == null) {
				menu.add(Menu.NONE, DEL_DRAFT, 4, R.string.del_draft).setIcon(
						R.drawable.remove);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case FINISH_MAP:
			finishMap();
			break;
		case SAVE_DRAFT:
			savedraft();
			break;
		case ZOOM_IN:
			zoomin();
			break;
		case ZOOM_OUT:
			zoomout();
			break;
		case DEL_DRAFT:
			deleteDraft();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	private void zoomin() {
		makeMapView.zoomIn();
	}

	/**
	 * The file name is read before the row is deleted, because the lookup goes through that row.
	 * super.onBackPressed then leaves without this class's unsaved-changes prompt.
	 */
	private void deleteDraft() {
		if (selfmap_id != -1) {
			String filename = this.manage.getFileName(selfmap_id);
			manage.delPushBoxMapBean(selfmap_id);
			deleteTheFile(filename);
			Toast.makeText(this, R.string.del_draft_success,
					Toast.LENGTH_LONG).show();
			super.onBackPressed();
		}
	}

	private void zoomout() {
		makeMapView.zoomOut();
	}

	/**
	 * The map is checked on a worker thread while the progress dialog shows. The result dialog is
	 * posted to the UI thread, and its OK button finishes the activity only when the map was
	 * saved.
	 */
	private void finishMap() {
		dialog = new ProgressDialog(this);
		dialog.setTitle(R.string.check_map);
		dialog.setMessage(getText(R.string.checking));

		Thread thread = new Thread() {
			// Written by the worker thread and read later in the OK callback, which only closes
			// the screen after a successful save.
			private boolean saved = false;

			public void run() {
				int retVal = makeMapView.checkMapIsValid();

				// 0表示地图校验通过
				if (retVal == Boxmap.MapCheckErrorCode.SUCCESS) {
					Boxmap map = makeMapView.getMap();
					// The optimized map is put back into the view before saving, so the saved
					// bytes match what the view holds; isdraft 0 marks it finished.
					map = Boxmap.optimization(map);
					makeMapView.setMap(map);
					MakeMapActivity.this.saveMap(makeMapView.getMap(), 0);
					saved = true;
				}
				dialog.dismiss();

				// Built for both success and failure codes, so the same dialog reports either
				// result.
				final String msg = Boxmap
						.changeErrorCodeToStr(retVal);

				mHandler.post(new Runnable() {
					public void run() {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								MakeMapActivity.this);
						AlertDialog alert = builder.create();
						alert.setTitle(R.string.check_map);

						alert.setButton(DialogInterface.BUTTON_POSITIVE,
								getText(android.R.string.ok),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										if (saved) {
											mHandler.post(new Runnable() {
												public void run() {
													MakeMapActivity.this
															.finish();
												}
											});
										}
									}
								});
						alert.setMessage(msg);
						alert.show();
					}
				});
			}
		};
		thread.start();
		dialog.show();
	}

	/**
	 * 将地图保存到PushBoxMap表里，同时将内容通过io存放到map文件夹。<br />
	 * 
	 * @param map
	 * @param isdraft
	 *            1表示这是一份草稿，0表示这不是一份草稿
	 */
	private void saveMap(Boxmap map, int isdraft) {
		// The MD5 of the serialized bytes is both the bean name and the file name, so unchanged
		// content keeps its name and any edit produces a new one.
		byte[] array = BoxmapUtil.paraMapToArray(map, true);
		PushBoxMapBean bean = new PushBoxMapBean();
		String name = Md5Util.toMd5(array);
		bean.setType(2);
		bean.setName(name);
		bean.setIsdraft(isdraft);
		bean.setId(selfmap_id);
		bean.setMapFileName(name);
		// 取得之前已经存在的文件名
		String filename = this.manage.getFileName(selfmap_id);
		selfmap_id = manage.insertOrUpdateBoxMapBean(bean);
		try {
			this.writeFile(array, name);
			// 如果发现新加入的文件名和原来取得的名字不一样，则删除掉原有的文件
			if (!name.equals(filename)) {
				deleteTheFile(filename);
			}
		} catch (Exception e) {
			// Any failure to write or delete is rethrown unchecked after the database call has
			// already run.
			throw new RuntimeException(e.fillInStackTrace());
		}
	}

	/**
	 * Removes "<name>.map", "<name>.thumb" and "<name>.draft" from the self base path, each only
	 * if it exists, and ignores any exception.
	 */
	private void deleteTheFile(String filename) {
		try {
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

	/**
	 * Replaces any existing "<name>.map" with the serialized bytes.
	 */
	private void writeFile(byte[] buf, String name) throws IOException {
		File file = new File(Config.getSelfBasePath() + File.separator + name
				+ ".map");
		FileOutputStream os = new FileOutputStream(file);
		os.write(buf);
		os.close();
	}

	/**
	 * Clearing the modified flag after saving means a later Back press no longer asks to save.
	 */
	private void savedraft() {
		saveMap(makeMapView.getMap(), 1);
		Toast.makeText(this, R.string.save_draft_success,
				Toast.LENGTH_LONG).show();
		makeMapView.setHasModed(false);
	}

	/**
	 * Uses the default back behaviour directly, so the Cancel button can leave without
	 * onBackPressed prompting again.
	 */
	private void back() {
		super.onBackPressed();
	}

	@Override
	public void onBackPressed() {

		// With unsaved edits, OK saves a draft but keeps the screen open, while Cancel leaves
		// without saving.
		if (makeMapView.isHasModed()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					MakeMapActivity.this);
			AlertDialog alert = builder.create();
			alert.setTitle(R.string.save_draft);

			alert.setMessage(getText(R.string.is_save_draft));
			alert.setButton(DialogInterface.BUTTON_POSITIVE,
					getText(android.R.string.ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							savedraft();
						}
					});
			alert.setButton(DialogInterface.BUTTON_NEGATIVE,
					getText(android.R.string.cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							back();
						}
					});
			alert.show();
		} else {
			super.onBackPressed();
		}
	}

}
