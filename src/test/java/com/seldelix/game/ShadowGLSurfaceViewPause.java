package com.seldelix.game;

import android.opengl.GLSurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLSurfaceView;

/** Robolectric's GLSurfaceView pauses no GL thread; this one remembers whether the last call paused it. */
@Implements(GLSurfaceView.class)
public class ShadowGLSurfaceViewPause extends ShadowGLSurfaceView {
    static boolean paused;

    @Override
    @Implementation
    protected void onPause() {
        paused = true;
    }

    @Override
    @Implementation
    protected void onResume() {
        paused = false;
    }
}
