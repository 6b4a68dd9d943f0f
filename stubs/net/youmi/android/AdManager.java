/*
 * Stand-in for the Youmi ad SDK's AdManager (the real SDK is an outside ad service that is not
 * used here). There is no ad account to set up, so init does nothing.
 */
package net.youmi.android;

public class AdManager {

	public static void init(String appId, String appSecret, int refreshSeconds, boolean testMode) {
	}
}
