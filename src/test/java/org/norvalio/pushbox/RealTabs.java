package org.norvalio.pushbox;

import android.app.TabActivity;
import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own TabActivity shadow hands out a detached TabHost, and its TabHost shadow only
 * records tabs, so the tab screens' lists would never reach the window. These empty shadows take
 * their place and let the framework's own TabActivity and TabHost run, as on a device. Use them
 * with {@code @Config(shadows = { RealTabs.Activity.class, RealTabs.Host.class, RealTabs.Spec.class })}.
 */
public final class RealTabs {

	private RealTabs() {
	}

	@Implements(TabActivity.class)
	public static class Activity extends ShadowActivityGroup {
	}

	@Implements(TabHost.class)
	public static class Host extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class Spec {
	}
}
