/*
 * Connects the Chartboost ad SDK to the native game. OnCreate builds the shared Chartboost
 * instance with a delegate and starts a session, and the lifecycle methods pass the activity on to
 * it. showAD displays an interstitial, and GameView hands this object to native code as the ads
 * NativeCalls. The delegate agrees to every request and every display. It reports interstitial
 * shown, closed, dismissed and failed-to-load events back to native code through GameLib. OnCreate
 * must run before onStart, onStop, onDestroy or showAD, because those call through cb with no null
 * check.
 */
package com.seldelix.game;

import android.util.Log;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;

public class ChartboostSDK implements NativeCalls {
	private static final String TAG = "Chartboost";

	/**
	 * Static handle that OnCreate sets to the instance whose SDK setup ran.
	 */
	public static ChartboostSDK chartboostSDK;

	GameActivity gameActivity;
	
	/**
	 * Null until OnCreate runs, and also the flag OnCreate checks so that setup happens only once.
	 */
	private Chartboost cb;
	
	/**
	 * Every should* callback returns true, so the SDK may request and show interstitials and
	 * more-apps at any time, even in the first session; only interstitial outcomes reach native
	 * code.
	 */
	private ChartboostDelegate chartBoostDelegate = new ChartboostDelegate()
	{
		@Override
		public boolean shouldDisplayInterstitial(String location)
		{
			Log.i(TAG, "SHOULD DISPLAY INTERSTITIAL '" + location + "'?");
			return true;
		}
		
		@Override
		public boolean shouldRequestInterstitial(String location)
		{
			Log.i(TAG, "SHOULD REQUEST INSTERSTITIAL '" + location + "'?");
			return true;
		}
		
		@Override
		public void didCacheInterstitial(String location)
		{
			Log.i(TAG, "INTERSTITIAL '" + location + "' CACHED");
		}
		
		@Override
		public void didFailToLoadInterstitial(String location)
		{
			Log.i(TAG, "INTERSTITIAL '" + location + "' REQUEST FAILED");
			// A failed load sends the same chartboostClose signal as a closed ad, so native code
			// gets an end event even when nothing was shown.
			GameLib.chartboostClose();
		}
		
		@Override
		public void didDismissInterstitial(String location)
		{
			// Requests the next interstitial for the same location right after dismissal, so one
			// is cached for the next showAD.
			cb.cacheInterstitial(location);
			Log.i(TAG, "INTERSTITIAL '" + location + "' DISMISSED");
			GameLib.chartboostClose();
		}
		
		@Override
		public void didCloseInterstitial(String location)
		{
			GameLib.chartboostClose();
			Log.i(TAG, "INSTERSTITIAL '" + location + "' CLOSED");
		}
		
		@Override
		public void didClickInterstitial(String location)
		{
			Log.i(TAG, "DID CLICK INTERSTITIAL '" + location + "'");
		}
		
		@Override
		public void didShowInterstitial(String location)
		{
			// chartboostBegin marks an ad as on screen; chartboostClose from close, dismiss or
			// load failure marks the end.
			GameLib.chartboostBegin();
			Log.i(TAG, "INTERSTITIAL '" + location + "' SHOWN");
		}
		
		@Override
		public void didFailToLoadUrl(String URL)
		{
			Log.i(TAG, "URL '" + URL + "' REQUEST FAILED");
		}
		
		@Override
		public boolean shouldDisplayLoadingViewForMoreApps()
		{
			return true;
		}
		
		@Override
		public boolean shouldRequestMoreApps()
		{
			return true;
		}
		
		@Override
		public boolean shouldDisplayMoreApps()
		{
			Log.i(TAG, "SHOULD DISPLAY MORE APPS?");
			return true;
		}
		
		@Override
		public void didFailToLoadMoreApps()
		{
			Log.i(TAG, "MORE APPS REQUEST FAILED");
		}
		
		@Override
		public void didCacheMoreApps()
		{
			Log.i(TAG, "MORE APPS CACHED");
		}
		
		@Override
		public void didDismissMoreApps()
		{
			Log.i(TAG, "MORE APPS DISMISSED");
		}
		
		@Override
		public void didCloseMoreApps()
		{
			Log.i(TAG, "MORE APPS CLOSED");
		}
		
		@Override
		public void didClickMoreApps()
		{
			Log.i(TAG, "MORE APPS CLICKED");
		}
		
		@Override
		public void didShowMoreApps()
		{
			Log.i(TAG, "MORE APPS SHOWED");
		}

		@Override
		public boolean shouldRequestInterstitialsInFirstSession() {
			return true;
		}
	};

	public void OnCreate(GameActivity ga)
	{
		// GameView.Start runs on every activity start, but the SDK is created once per activity.
		if (cb != null)
			return;
		gameActivity = ga;
		
        chartboostSDK = this;
        cb = Chartboost.sharedChartboost();
        String appId = "YOUR_CHARTBOOST_APP_ID";
        String appSignature = "YOUR_CHARTBOOST_APP_SIGNATURE";
		// Registers the delegate, so the callbacks above fire for this activity.
		cb.onCreate(gameActivity, appId, appSignature, chartBoostDelegate);
		cb.startSession();
	}
	
	public void onStart()
	{
		cb.onStart(gameActivity);
	}
	
	public void onStop()
	{
		cb.onStop(gameActivity);
	}

	public void onDestroy()
	{
		cb.onDestroy(gameActivity);
	}

	@Override
	public void showAD(int mode) {
		
		Log.e(TAG,"show AD");
		cb.showInterstitial();
	}

	@Override
	public void restorePurchase(int mode) {
		
	}

	@Override
	public void sendBuy(int productType) {
		
	}
}
