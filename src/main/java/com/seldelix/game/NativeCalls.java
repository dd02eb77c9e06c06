package com.seldelix.game;

/**
 * Calls from native code to the Java side: GooglePlayIAP serves billing, ChartboostSDK serves ads.
 */
public interface NativeCalls {
	void sendBuy(int productType);
	void showAD(int mode);
	void restorePurchase(int mode);
}
