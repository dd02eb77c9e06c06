/*
 * Runs the game in one activity whose whole content is a GameView. Each lifecycle callback, each
 * activity result and the back key are passed to that view, which forwards them to native code,
 * IAP and Chartboost. The view is created in onCreate, and every later callback uses it.
 */
package com.seldelix.game;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

public class GameActivity extends Activity {

    /**
     * Static, so it holds the view of the most recently created activity; a new onCreate replaces
     * it.
     */
    static GameView gameView = null;
    static boolean ready = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	Log.e("GameActivity","onCreate");
        super.onCreate(savedInstanceState);
        
        gameView = new GameView(getApplication());
        setContentView(gameView);
    }
    
 
    @Override
    protected void onStart() {
    	Log.e("GameActivity","onStart");
		// This runs on every onStart, so the IAP setup repeats after each stop and restart.
		// Chartboost is created once and only started again.
		gameView.Start(this);
		super.onStart();
	}
	
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results that the IAP manager reports as handled stop here; all others go to the default
		// handling.
		if (!gameView.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

    @Override
    protected void onStop() {
		Log.e("GameActivity","onStop");
    	gameView.onStop();
    	super.onStop();
	}
    
    @Override
    protected void onPause() {
    	Log.e("GameActivity","onPause");
    	gameView.Pause();
    	super.onPause();
    }
    @Override
    protected void onResume() {
    	Log.e("GameActivity","onResume");
    	gameView.Resume();
    	super.onResume();
    }
    @Override
    protected void onDestroy() {
    	Log.e("GameActivity","onDestroy");
    	gameView.Destroy();
    	super.onDestroy();
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Back is consumed and passed to native code, so the system's default back action does not
    	// run and native code decides what happens.
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    		gameView.Back();
    		return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
