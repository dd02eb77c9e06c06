/*
 * Declares the entry points of the ndk_game native library, which loads when the class is first
 * used. Java code calls Init, Touch, Update, Render, Textures and the lifecycle methods. InitCall
 * hands the billing and ads objects to native code, and the chartboost methods report ad events to
 * it.
 */
package com.seldelix.game;

import android.content.res.AssetManager;

public class GameLib {
    public static final String tag = "ndk_game";
    static {
        System.loadLibrary(tag);
    }
	public static native void Init(int w, int h, AssetManager asset, String path_local);
	/**
	 * GameView passes action 1 for down, 2 for up, 3 for move and 4 for cancel; t is the event
	 * time in milliseconds.
	 */
	public static native int Touch(int Action, float x, float y, double t);
	/**
	 * Takes seconds here, not milliseconds: GameRenderer passes currentTimeMillis divided by 1000.
	 */
	public static native int Update(double t);
	public static native void Render(double t);
	public static native void RenderDefault(double t);
	/**
	 * GameRenderer calls this with bind false on the executor thread to decode set i, then with
	 * bind true on the GL thread; i runs from 1 to 5.
	 */
	public static native void Textures(boolean bind, int i);
    public static native boolean Pause();
    public static native boolean Resume();
    public static native boolean Destroy();
	public static native void Back();
	public static native void Buy(int t);
	public static native void InitCall(NativeCalls bill,NativeCalls ads);
	public static native void chartboostError();
	public static native void chartboostClose();
	public static native void chartboostBegin();
}
