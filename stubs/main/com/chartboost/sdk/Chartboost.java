/*
 * Stand-in for the Chartboost SDK (ads): only the members ChartboostSDK calls, with no ad network.
 * An interstitial "shows" at once through the delegate; closeInterstitial() closes it as a user would.
 */
package com.chartboost.sdk;

import android.app.Activity;

import java.util.HashSet;
import java.util.Set;

public class Chartboost {
	private static final Chartboost shared = new Chartboost();

	private ChartboostDelegate delegate;
	private boolean session;
	private boolean started;
	private String shown;
	private final Set<String> cached = new HashSet<String>();

	public static Chartboost sharedChartboost() {
		return shared;
	}

	public void onCreate(Activity activity, String appId, String appSignature, ChartboostDelegate delegate) {
		this.delegate = delegate;
	}

	public void startSession() {
		session = true;
	}

	public void onStart(Activity activity) {
		started = true;
	}

	public void onStop(Activity activity) {
		started = false;
	}

	public void onDestroy(Activity activity) {
		session = false;
	}

	public void cacheInterstitial(String location) {
		cached.add(location);
		delegate.didCacheInterstitial(location);
	}

	public void showInterstitial() {
		String location = "Default";
		if (!session) {
			delegate.didFailToLoadInterstitial(location);
		} else if (delegate.shouldDisplayInterstitial(location)) {
			cached.remove(location);
			shown = location;
			delegate.didShowInterstitial(location);
		}
	}

	/** Stand-in only: the user closes the interstitial on screen. */
	public void closeInterstitial() {
		String location = shown;
		shown = null;
		delegate.didCloseInterstitial(location);
		delegate.didDismissInterstitial(location);
	}

	public boolean isStarted() {
		return started;
	}

	public boolean isCached(String location) {
		return cached.contains(location);
	}
}
