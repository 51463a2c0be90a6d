/*
 * Shows a menu of three image buttons, and each one opens MainScreen with a "read" extra that
 * names the chosen mode. The Back and Home keys call finish, and finish sets a flag. Because of
 * that flag, the next onPause launches the ad manager activity with "showAt" set to end. If that
 * activity returns showAt start with viewMandatory "true", the menu also finishes.
 */
package com.ralvitix.dev.johnyguru;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;

import mobi.cyleren.android.appwrapper.CylerenAdManager;

public class MenuScreen extends Activity implements  View.OnClickListener{
	
	private ImageButton readtome = null;
	private ImageButton readtomyself = null;
	private ImageButton autoplay = null;
		
	/**
	 * Set only by finish and read in onPause, so the end ad is requested only when the menu is
	 * closing, not when MainScreen merely covers it.
	 */
	private boolean isActivityFinished=false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.menuscreen);
	
	
	this.readtome = findViewById(R.id.readtome);
    this.readtome.setOnClickListener(this);  
    
    this.readtomyself = findViewById(R.id.readtomyself);
    this.readtomyself.setOnClickListener(this);  
    
    this.autoplay = findViewById(R.id.autoplay);
    this.autoplay.setOnClickListener(this); 
    
    
	}

	public void onClick(View v) {
		// The intent is built before the switch, so a view id with no matching case still opens
		// MainScreen, just without a "read" extra.
		Intent intent = new Intent(MenuScreen.this,MainScreen.class);
		switch(v.getId()) {
		case R.id.readtomyself:
		  intent.putExtra("read", "listen");
		break;
		case R.id.readtome:
			intent.putExtra("read", "readtome");
		  break;
		case R.id.autoplay:
			intent.putExtra("read", "autoplay");
			break;
		 default:
		  break;
		}
		startActivity(intent);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// finish sets the flag before super.finish, so the onPause that follows closing sees it as
		// true.
		if(isActivityFinished) {
			Intent cylerenAdIntent= new Intent(getApplicationContext(), CylerenAdManager.class);
			Bundle cylerenConfigBundle = new Bundle();
	        cylerenConfigBundle.putString("showAt", "end");
	        cylerenConfigBundle.putString("zoneId", "2dfd34b9");
	        cylerenAdIntent.putExtras(cylerenConfigBundle);
	        // Request code 2; onActivityResult does not check request codes, so any ad result
	        // takes the same path.
	        this.startActivityForResult(cylerenAdIntent,2);
		}
	}
	@Override
	public void finish() {
		isActivityFinished=true;
		super.finish();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if(intent!=null)
		{
			// Only result code 100 with showAt start and viewMandatory "true" closes the menu; any
			// other result leaves it open.
			if(resultCode==100 && intent.getExtras().getString("showAt").equals("start")){
				if(intent.getExtras().getString("viewMandatory").equals("true"))
				{
					finish();
				}
			}
		}
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	
		// Both keys call finish, which also raises isActivityFinished, and the event is still
		// passed on to the default handler.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
		finish();
		}

		if (keyCode == KeyEvent.KEYCODE_HOME) {
		finish();
		}
		return super.onKeyDown(keyCode, event);
		}	
	
}
