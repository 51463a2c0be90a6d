/*
 * Shows a splash layout and asks the ad manager activity for a start ad marked as mandatory to
 * view. After a four-second timer it moves on to MenuScreen. A launch counter in private shared
 * preferences is read in onCreate and increased in onDestroy. The timer is created in onResume and
 * cancelled in onPause, so it fires only while the splash is in the foreground.
 */
package com.ralvitix.dev.johnyguru;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowManager;

import java.util.Timer;
import java.util.TimerTask;

import mobi.cyleren.android.appwrapper.CylerenAdManager;

public class SplashScreen extends Activity {
	/**
	 * Multiplied by 4000 in onResume, so a value of 1 gives a 4000 ms delay.
	 */
	private int secondsDelayed = 1;
	private Timer objTimer = null;
	/**
	 * Static and shared between onCreate, which loads it, and onDestroy, which increases and saves
	 * it.
	 */
	static int counter;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// When the task is only being brought back to the front, the splash closes instead of
		// showing itself again.
		if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
			finish();
		}
		
		else {
		setContentView(R.layout.splashscreen);

		
		SharedPreferences sharedPref = getSharedPreferences("mypref",MODE_PRIVATE);
		counter = sharedPref.getInt("counter",0);
		// Example: a stored 4 becomes 5 in onDestroy. The next launch reads 5, resets it to 0 and
		// opens MenuScreen at once, and that launch's onDestroy then stores 1.
		if(counter==5){
			counter=0;
			startActivity(new Intent(this, MenuScreen.class));
		}
		
		Intent cylerenAdIntent= new Intent(getApplication(), CylerenAdManager.class);
		Bundle cylerenConfigBundle = new Bundle();
		cylerenConfigBundle.putString("showAt", "start");
		cylerenConfigBundle.putString("zoneId", "2dfd34b9");
		cylerenConfigBundle.putString("viewMandatory", "true");
		cylerenAdIntent.putExtras(cylerenConfigBundle);
		// Request code 1; onActivityResult below finishes the splash when a mandatory start ad
		// reports back.
		startActivityForResult(cylerenAdIntent,1);
	}
	}

	@Override
	protected void onPause() {
		// Cancelling drops the pending jump, so MenuScreen cannot start while the splash is in the
		// background; onResume schedules a fresh timer.
		this.objTimer.cancel();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		this.objTimer = new Timer();
		// The task runs on the Timer's own thread and calls startActivity and finish from there.
		this.objTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				Intent intent = new Intent();
				intent.setClass(SplashScreen.this, MenuScreen.class);
				startActivity(intent);
				finish();
			}
		}, secondsDelayed * 4000);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		SharedPreferences sharedPref = getSharedPreferences("mypref",MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		// commit writes synchronously, so the next onCreate reads the updated count.
		counter++;
		editor.putInt("counter", counter );
		editor.commit();
		
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		if (keyCode == KeyEvent.KEYCODE_BACK) {
		finish();
		}

		if (keyCode == KeyEvent.KEYCODE_HOME) {
		finish();
		}
		return super.onKeyDown(keyCode, event);
		}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if(intent!=null)
		{
			// Same rule as the menu: result code 100, showAt start and viewMandatory "true" close
			// the splash.
			if(resultCode==100 && intent.getExtras().getString("showAt").equals("start")){
				if(intent.getExtras().getString("viewMandatory").equals("true"))
				{
					finish();
				}
			}
		}
	}
}
