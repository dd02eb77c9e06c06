/*
 * Runs the native game on an OpenGL ES 2 surface. The constructor creates the IAP manager and the
 * Chartboost wrapper, gives both to native code through InitCall and installs the renderer. On the
 * renderer, onSurfaceCreated marks the surface as new. The following onSurfaceChanged then calls
 * native Init and sets loading to 0. From there onDrawFrame steps through a state machine that
 * decodes and binds five image sets before it runs Update and Render each frame. The view, the
 * renderer and the executor thread share static fields, so each new GameView replaces the previous
 * one's objects.
 */
package com.seldelix.game;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.MotionEvent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GameView extends GLSurfaceView {

	/**
	 * Static so that the nested static renderer and its runnables can reach them; each constructor
	 * call overwrites them.
	 */
	private static GameRenderer gameRenderer;
	private static AssetManager assetManager;
	private static ExecutorService executorService;
	
	private static GooglePlayIAP managerIAP;
	private static ChartboostSDK chartboostSDK;
	
	
	public static Context context_shared;
	public static boolean pauseActive = false;
	
	/**
	 * True means the IAP manager consumed the result.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return managerIAP.onActivityResult(requestCode, resultCode, data);
	}
	
	public GameView(Context context) {
		super(context);
		Log.e("GameView","GameView");
		context_shared = context;
		assetManager = context.getAssets();
		// A single thread decodes the image sets strictly one after another. The previous view's
		// thread ends once its queued work is done.
		if (executorService != null)
			executorService.shutdown();
		executorService = Executors.newSingleThreadExecutor();
		
		managerIAP = new GooglePlayIAP();
		
		chartboostSDK = new ChartboostSDK();
		
		// The context version must be set before setRenderer so that the GL thread creates an ES 2
		// context.
		setEGLContextClientVersion(2);
		gameRenderer = new GameRenderer();
		setRenderer(gameRenderer);
		
		// Runs after both objects exist, so native code receives the two objects just created.
		GameLib.InitCall(managerIAP, chartboostSDK);
	}
	
	public void Back() {
		GameLib.Back();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = true;
		if (event == null)
			Log.e("event 0", "!!!");
		int Action = event.getAction();
		double t = event.getEventTime();
		// For example, ACTION_DOWN at (10, 20) becomes Touch(1, 10, 20, t). Any other action
		// value, including multi-touch pointer actions, returns false and reaches no native code.
		switch(Action) {
		case MotionEvent.ACTION_DOWN:
			GameLib.Touch(1, event.getX(), event.getY(), t);
			break;
		case MotionEvent.ACTION_UP:
			GameLib.Touch(2, event.getX(), event.getY(), t);
			break;
		case MotionEvent.ACTION_CANCEL:
			GameLib.Touch(4, event.getX(), event.getY(), t);
			break;
		case MotionEvent.ACTION_MOVE:
			GameLib.Touch(3, event.getX(), event.getY(), t);
			break;
		default:
			result = false;
			break;
	    }
		return result;
    }
	public void onStop(){
		chartboostSDK.onStop();
	}
	static class GameRenderer implements GLSurfaceView.Renderer {
		
		/**
		 * Volatile because executor threads write it and the GL thread reads it. -1 means waiting
		 * for Init, 0 starts loading, and 20 means running.
		 */
		static volatile int loading = 0;
		/**
		 * Set only on surface creation, so a size-only change in onSurfaceChanged skips Init.
		 */
		static boolean recreating = false;

		public void onSurfaceCreated(GL10 unused, EGLConfig config) {
			Log.e("GameRenderer","onSurfaceCreated");
			// Blocks drawing until onSurfaceChanged has run Init and set loading to 0.
			loading = -1;
			recreating = true;
		}

		// Loading steps: image sets are decoded on the executor thread one at a time,
		// then bound as textures on the GL thread; a default frame is drawn until done.
		public void onDrawFrame(GL10 unused) {
			double t = System.currentTimeMillis() / 1000.0;
			// Trace: state 0 queues the decode of set 1 and moves to 1. No case matches 1, so
			// default frames are drawn until the runnable sets 2. Then 2 goes to 3 on one frame,
			// and 3 queues set 2, and so on up to 15. States 15 to 19 bind one set per frame, and
			// 20 runs the game.
			switch (loading) {
				case -1:
					// Returning here also skips RenderDefault, so nothing is drawn before Init.
					return;
				case 0:
					loading = 1;
					Log.i("loading = ","loading_Images_1");
					executorService.execute(new Runnable() {
							public void run() {
								GameLib.Textures(false, 1);
								// Set only after the decode returns, so the GL thread moves on
								// only once set 1 is ready.
								loading = 2;
							}
					});
					break;
				case 2:
					loading = 3;
					break;
				case 3:
					loading = 4;
					Log.i("loading = ","loading_Images_2");
					executorService.execute(new Runnable() {
						public void run() {
							GameLib.Textures(false, 2);
							loading = 5;
						}
					});
					break;
				case 5:
					loading = 6;
					break;
				case 6:
					loading = 7;
					Log.i("loading = ","loading_Images_3");
					executorService.execute(new Runnable() {
						public void run() {
							GameLib.Textures(false, 3);
							loading = 8;
						}
					});
					break;
				case 8:
					loading = 9;
					break;
				case 9:
					loading = 10;
					Log.i("loading = ","loading_Images_4");
					executorService.execute(new Runnable() {
						public void run() {
							GameLib.Textures(false, 4);
							loading = 11;
						}
					});
					break;
				case 11:
					loading = 12;
					break;
				case 12:
					loading = 13;
					Log.i("loading = ","loading_Images_5");
					executorService.execute(new Runnable() {
						public void run() {
							GameLib.Textures(false, 5);
							loading = 14;
						}
					});
					break;
				case 14:
					loading = 15;
					break;
				case 15:
					Log.i("loading = ","loading_Textures_1");
					// Binding happens on the GL thread, which owns the current GL context, one set
					// per frame.
					GameLib.Textures(true, 1);
					loading = 16;
					break;
				case 16:
					Log.i("loading = ","loading_Textures_2");
					GameLib.Textures(true, 2);
					loading = 17;
					break;
				case 17:
					Log.i("loading = ","loading_Textures_3");
					GameLib.Textures(true, 3);
					loading = 18;
					break;
				case 18:
					Log.i("loading = ","loading_Textures_4");
					GameLib.Textures(true, 4);
					loading = 19;
					break;
				case 19:
					Log.i("loading = ","loading_End");
					GameLib.Textures(true, 5);
					loading = 20;
					break;
				case 20:
					GameLib.Update(t);
					GameLib.Render(t);
					break;
			}
            // Every state before 20, including the waiting states 1, 4, 7, 10 and 13, draws the
            // default frame.
            if (loading != 20)
                GameLib.RenderDefault(t);
		}

		public void onSurfaceChanged(GL10 unused, int width, int height) {
			Log.e("GameRenderer","onSurfaceChanged");
			if (recreating) {
                String path_local = context_shared.getFilesDir().getAbsolutePath();
                // Init gets the surface size, the assets and the app's files directory. Setting
                // loading to 0 reloads all five sets after every new surface.
                GameLib.Init(width, height, assetManager, path_local);
                loading = 0;
			}
            recreating = false;
		}
	}
 
    public void Start(GameActivity gameActivity) {
    	
    	// IAP setup runs on every call. Chartboost's OnCreate must come before onStart, because
    	// onStart uses the instance that OnCreate makes.
    	managerIAP.setupIAPOnCreate(gameActivity);
        chartboostSDK.OnCreate(gameActivity);
    	chartboostSDK.onStart();
	}
    
	public void Resume() {
		
		// IAP resumes first. super.onResume then restarts the GL thread, and native code is told
		// last.
		managerIAP.onResume();
		super.onResume();

		GameLib.Resume();
	}

	public void Pause() {
		// Native code pauses before the GL thread stops.
		GameLib.Pause();
		super.onPause();
        pauseActive = true;
	}

	public void Destroy() {
		// Native code is torn down before the Chartboost SDK.
		GameLib.Destroy();
		chartboostSDK.onDestroy();
	}
}
