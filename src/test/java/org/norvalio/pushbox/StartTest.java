/*
 * Robolectric tests that start the app through AppDriver.launch and check four things. First
 * launch seeds the classic missions and lands on the main menu, and later launches forward
 * straight to that menu. Each cell of the menu grid opens its own screen or, for the last cell,
 * the help dialog. The ad banner's close image removes the banner. Each field of R names a
 * resource of the matching type.
 */
package org.norvalio.pushbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Field;

import net.youmi.android.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.norvalio.android.ads.YoumiManager;
import org.norvalio.pushbox.activity.ClassicMapActivity;
import org.norvalio.pushbox.activity.ContactUsActivity;
import org.norvalio.pushbox.activity.NetUserMapActivity;
import org.norvalio.pushbox.activity.OptionActivity;
import org.norvalio.pushbox.activity.PushBoxMainActivity;
import org.norvalio.pushbox.activity.QuesstionMapActivity;
import org.norvalio.pushbox.activity.SelfmakeMapActivity;
import org.norvalio.pushbox.activity2.SiteMessageBoxActivity;
import org.norvalio.pushbox.db.PushBoxDbHelper;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void firstLaunchSeedsTheMissionsAndOpensTheMenu() {
		Activity menu = AppDriver.launch();
		assertTrue(menu instanceof PushBoxMainActivity);
		SQLiteDatabase db = new PushBoxDbHelper(menu).getReadableDatabase();
		// Type 1 rows are the classic missions: 80 of them, where only missionid 1 starts with
		// issolved 2 and every other row with 0.
		Cursor c = db.rawQuery("select missionid, issolved from push_box_table where type = 1 order by missionid", null);
		assertEquals(80, c.getCount());
		while (c.moveToNext()) {
			assertEquals(c.getInt(0) == 1 ? 2 : 0, c.getInt(1));
		}
		c.close();

		// The database is already seeded at this point, so a fresh MainActivity finishes itself at
		// once and only forwards to the main menu.
		Activity second = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(second.isFinishing());
		assertEquals(PushBoxMainActivity.class.getName(),
				shadowOf(second).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void menuEntriesOpenTheirScreens() {
		Activity menu = AppDriver.launch();
		GridView grid = (GridView) menu.findViewById(R.id.main_menu_grid_view);
		int[] labels = { R.string.mod_classic_map, R.string.mod_private_map, R.string.mod_internet_map,
				R.string.mod_question_map, R.string.mod_message, R.string.mod_setting, R.string.mod_reply,
				R.string.mod_help };
		// There are seven screens for eight labels: the eighth cell, help, opens a dialog instead
		// of an activity, hence the i < 7 check below.
		Class<?>[] screens = { ClassicMapActivity.class, SelfmakeMapActivity.class, NetUserMapActivity.class,
				QuesstionMapActivity.class, SiteMessageBoxActivity.class, OptionActivity.class,
				ContactUsActivity.class };
		assertEquals(8, grid.getAdapter().getCount());
		for (int i = 0; i < 8; i++) {
			// A null convertView makes the adapter build a fresh cell; child 1 of that cell holds
			// the label text.
			LinearLayout cell = (LinearLayout) grid.getAdapter().getView(i, null, grid);
			assertEquals(menu.getString(labels[i]), ((TextView) cell.getChildAt(1)).getText().toString());
			grid.performItemClick(cell, i, grid.getAdapter().getItemId(i));
			if (i < 7) {
				// getNextStartedActivity takes the intent off the shadow's queue, so each pass
				// sees only the intent from its own click.
				assertEquals(screens[i].getName(),
						shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
			}
		}
		// The loop's last click was on the help cell (index 7), so the latest dialog is the help
		// dialog.
		AlertDialog help = (AlertDialog) ShadowDialog.getLatestDialog();
		assertNotNull(help);
		assertEquals(menu.getString(R.string.help_dialog_content),
				shadowOf(help).getMessage().toString());
	}

	@Test
	public void theAdBannerShowsAndItsCloseImageHidesIt() {
		Activity menu = AppDriver.launch();
		YoumiManager youmi = new YoumiManager(menu);
		youmi.showYoumi(YoumiManager.Position.top, Color.WHITE, Color.BLACK, 170);
		AdView banner = find(menu.getWindow().getDecorView(), AdView.class);
		assertNotNull(banner);
		// The first ImageView inside the banner is its close image; clicking it must detach the
		// banner, so a second search of the window finds none.
		find(banner, ImageView.class).performClick();
		assertEquals(null, find(menu.getWindow().getDecorView(), AdView.class));
	}

	/**
	 * Depth-first search in pre-order: it returns view itself if it has the type, else the first
	 * match among its descendants in child order, else null.
	 */
	private static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void everyFieldOfRNamesAResourceOfItsType() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		for (Class<?> type : R.class.getDeclaredClasses()) {
			for (Field field : type.getFields()) {
				// Each R field is static, so it is read with a null instance; its int is the
				// resource id that the two lookups below resolve back to a name and a type.
				int id = field.getInt(null);
				assertEquals(field.getName(), context.getResources().getResourceEntryName(id));
				// The type name must equal the nested class, e.g. a field of R.string must be of
				// resource type "string".
				assertEquals(type.getSimpleName(), context.getResources().getResourceTypeName(id));
			}
		}
	}
}
