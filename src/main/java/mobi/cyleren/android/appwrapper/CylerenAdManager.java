/*
 * Hosts one ad on its own screen. It builds a one-entry config table with the appId taken from the
 * launching intent's zoneId extra, hands that table to the ad engine, and requests a single ad.
 * The engine reports back through the listener methods. Every way out goes through end with its
 * own result code: RESULT_CANCELED when the ad fails, RESULT_OK for close, and 100 for back. That
 * result also carries the launch extras back to the caller.
 */
package mobi.cyleren.android.appwrapper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Hashtable;

import com.ralvitix.dev.johnyguru.R;

import mobi.cyleren.android.inappadengine.CylerenAd;
import mobi.cyleren.android.inappadengine.CylerenAdListener;

public class CylerenAdManager extends Activity implements CylerenAdListener, View.OnClickListener {

	private CylerenAd cylerenAd = null;
	private ImageView adImage = null;
	private TextView adText = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.adscreen);
		this.adImage = findViewById(R.id.adimage);
		this.adImage.setOnClickListener(this);
		this.adText = findViewById(R.id.adtext);
		this.adText.setOnClickListener(this);
		findViewById(R.id.close).setOnClickListener(this);

		Hashtable configParams = new Hashtable();
		// The launching intent must carry extras; getExtras() is dereferenced directly.
		configParams.put("appId", getIntent().getExtras().getString("zoneId"));
		// The engine manager is built before the ad is created and requested. The instance itself
		// is not kept.
		new mobi.cyleren.android.inappadengine.CylerenAdManager(this, configParams);
		this.cylerenAd = new CylerenAd(this);
		this.cylerenAd.requestAd();
	}

	public void cylerenAdReceived(CylerenAd ad) {
		if (ad.getAdType().equals(CylerenAd.AD_TYPE_IMAGE)) {
			this.adImage.setImageBitmap((Bitmap) ad.getAd());
		} else {
			this.adText.setText((String) ad.getAd());
		}
	}

	public void cylerenAdFailed(CylerenAd ad) {
		end(RESULT_CANCELED);
	}

	public void onClick(View v) {
		if (v.getId() == R.id.close) {
			end(RESULT_OK);
		} else if (this.cylerenAd.hasAction) {
			this.cylerenAd.handleAdAction();
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			end(100);
			// Returning true keeps the default back handling from running after end has already
			// finished the screen.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void end(int resultCode) {
		// The caller gets every launch extra back, such as showAt and zoneId, so it can tell which
		// ad request ended.
		setResult(resultCode, new Intent().putExtras(getIntent()));
		finish();
	}
}
