package org.norvalio.pushbox;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.GridView;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.norvalio.pushbox.net.NetTools;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import server.GameServer;

/** Drives the app as its host does: start MainActivity, then follow the intents it fires. */
public final class AppDriver {

	private AppDriver() {
	}

	/**
	 * Starts the game server stand-in on a free port and points the JVM's proxy settings at it, so
	 * that every request of the app reaches it.
	 */
	public static GameServer startServer() throws java.io.IOException {
		GameServer gameServer = GameServer.start(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(gameServer.getPort()));
		return gameServer;
	}

	/** Starts the game server stand-in before each test and stops it after. */
	public static final class Server extends ExternalResource {
		GameServer gameServer;

		@Override
		protected void before() throws java.io.IOException {
			gameServer = startServer();
		}

		@Override
		protected void after() {
			gameServer.stop();
		}
	}

	/** Runs the launcher through the splash (or straight through) and opens the screen it starts. */
	public static Activity launch() {
		Activity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(splash::isFinishing);
		return follow(splash);
	}

	/** Taps the main menu's grid entry at {@code index} (0 classic ... 7 help). */
	public static void tapMenu(Activity menu, int index) {
		GridView grid = (GridView) menu.findViewById(R.id.main_menu_grid_view);
		grid.performItemClick(grid.getAdapter().getView(index, null, grid), index, grid.getAdapter().getItemId(index));
	}

	/** Posts a form (name, value, name, value ...) with the app's NetTools and returns the reply. */
	public static String post(String url, String... fields) {
		Map<String, String> form = new HashMap<String, String>();
		for (int i = 0; i < fields.length; i += 2) {
			form.put(fields[i], fields[i + 1]);
		}
		return new NetTools().postData(url, form);
	}

	/** Builds and shows the activity that {@code from} started last. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T follow(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no activity was started", intent);
		try {
			Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(type, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Lets the main looper and the app's worker threads run until the condition holds. */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for a shown alert dialog with this message and returns it. */
	public static AlertDialog dialogSaying(int message) {
		String text = RuntimeEnvironment.getApplication().getString(message);
		waitFor(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			return d instanceof AlertDialog && d.isShowing()
					&& text.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()));
		});
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** The back key going down and up on a dialog. */
	public static void pressBack(Dialog dialog) {
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
