/*
 * Shows a screen with one button and sends three kinds of ad request, all with the same zone id,
 * to the ad manager activity. onCreate asks for a start ad, each button tap asks for a mid ad, and
 * finish asks for an end ad. A result code 100 with showAt start ends the activity, which in turn
 * triggers the end-ad request.
 */
package mobi.cyleren.android.appwrapper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.ralvitix.dev.johnyguru.R;

public class BackScreenAdActivity extends Activity implements View.OnClickListener {
	
	private Button adButton;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.backscreen);
	 adButton = findViewById(com.google.android.gms.R.color.common_action_bar_splitter);
     adButton.setOnClickListener(this);  

	Intent cylerenAdIntent = new Intent(getApplication(), CylerenAdManager.class);
	Bundle cylerenConfigBundle = new Bundle();
	cylerenConfigBundle.putString("showAt", "start");
	cylerenConfigBundle.putString("zoneId", "399");
	cylerenAdIntent.putExtras(cylerenConfigBundle);
	// Request code 102 marks the start ad; onActivityResult does not check it.
	startActivityForResult(cylerenAdIntent, 102);
	}

	@Override
	public void finish() {
	Intent cylerenAdIntent = new Intent(getApplicationContext(),
	CylerenAdManager.class);
	Bundle cylerenConfigBundle = new Bundle();
	cylerenConfigBundle.putString("showAt", "end");
	cylerenConfigBundle.putString("zoneId", "399");
	cylerenAdIntent.putExtras(cylerenConfigBundle);
	// The end ad is launched before super.finish, so every path that closes this activity requests
	// it, including the finish called from onActivityResult.
	startActivityForResult(cylerenAdIntent, 990);
	super.finish();
	}
	
	@Override
	  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
	    super.onActivityResult(requestCode, resultCode, intent);
	    // Logs every returned result code under the "BackScreen" tag.
	    Log.d("BackScreen","OnActivity Result in main class resultCode="+resultCode);
	    if(intent!=null)
	    {
	     // There is no viewMandatory check here: any result 100 with showAt start closes this
	     // activity.
	     if(resultCode==100 && intent.getExtras().getString("showAt").equals("start")){
	    	 finish();
	    	    }
	     }
	     }

	public void onClick(View v) {
		Intent cylerenAdIntent = new Intent(getApplication(), CylerenAdManager.class);
		Bundle cylerenConfigBundle = new Bundle();
		cylerenConfigBundle.putString("showAt", "mid");
		cylerenConfigBundle.putString("zoneId", "399");
		cylerenAdIntent.putExtras(cylerenConfigBundle);
		// Request code 103; every tap sends another mid-ad request.
		startActivityForResult(cylerenAdIntent, 103);
	}
	
}
