/*
 * Stand-in for the native game library ndk_game: a Robolectric shadow of GameLib (listed in
 * robolectric.properties) that skips loading the library, records every call the shell makes, in
 * order with its arguments, keeps the two NativeCalls objects that InitCall hands it, and answers
 * plainly. It draws and plays nothing.
 */
package com.seldelix.game;

import android.content.res.AssetManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Implements(GameLib.class)
public class ShadowGameLib {
    /** Each call as its name and arguments, space separated, e.g. "Touch 1 10.0 20.0 5.0". */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    public static NativeCalls bill, ads;

    private static void record(String name, Object... args) {
        StringBuilder call = new StringBuilder(name);
        for (Object arg : args)
            call.append(' ').append(arg);
        calls.add(call.toString());
    }

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static void Init(int w, int h, AssetManager asset, String path_local) {
        record("Init", w, h, path_local);
    }

    @Implementation
    protected static int Touch(int action, float x, float y, double t) {
        record("Touch", action, x, y, t);
        return 0;
    }

    @Implementation
    protected static int Update(double t) {
        record("Update", t);
        return 0;
    }

    @Implementation
    protected static void Render(double t) {
        record("Render", t);
    }

    @Implementation
    protected static void RenderDefault(double t) {
        record("RenderDefault", t);
    }

    @Implementation
    protected static void Textures(boolean bind, int i) {
        record("Textures", bind, i);
    }

    @Implementation
    protected static boolean Pause() {
        record("Pause");
        return true;
    }

    @Implementation
    protected static boolean Resume() {
        record("Resume");
        return true;
    }

    @Implementation
    protected static boolean Destroy() {
        record("Destroy");
        return true;
    }

    @Implementation
    protected static void Back() {
        record("Back");
    }

    @Implementation
    protected static void Buy(int t) {
        record("Buy", t);
    }

    @Implementation
    protected static void InitCall(NativeCalls bill, NativeCalls ads) {
        ShadowGameLib.bill = bill;
        ShadowGameLib.ads = ads;
        record("InitCall", bill.getClass().getSimpleName(), ads.getClass().getSimpleName());
    }

    @Implementation
    protected static void chartboostError() {
        record("chartboostError");
    }

    @Implementation
    protected static void chartboostClose() {
        record("chartboostClose");
    }

    @Implementation
    protected static void chartboostBegin() {
        record("chartboostBegin");
    }
}
