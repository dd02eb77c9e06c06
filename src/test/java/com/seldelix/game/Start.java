package com.seldelix.game;

import android.opengl.GLSurfaceView;

import com.android.vending.billing.PlayBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: runs the real GameActivity under Robolectric with the stand-ins in stubs/, plays the
 * GL thread's part and prints what the native game library was told. Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws InterruptedException {
        ShadowLog.stream = System.out;
        PlayBillingService.register(RuntimeEnvironment.getApplication());
        Robolectric.buildActivity(GameActivity.class).setup();
        GLSurfaceView.Renderer renderer = ReflectionHelpers.getStaticField(GameView.class, "gameRenderer");
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 1280, 720);
        while (GameView.GameRenderer.loading != 20) {
            renderer.onDrawFrame(null);
            Thread.sleep(16);
        }
        renderer.onDrawFrame(null);
        for (String call : ShadowGameLib.calls)
            System.out.println("ndk_game <- " + call);
    }
}
