/*
 * Shows a string array of pages one at a time, and the previous and next buttons turn them. Unless
 * the launch intent's read extra is "listen", a TextToSpeech engine reads each page aloud. Every
 * page change goes through showPage, which stays within the array and then calls speak. In
 * "autoplay" mode, the engine's completion callback turns to the next page, so reading continues
 * until the last page.
 */
package com.ralvitix.dev.johnyguru;

import android.app.Activity;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

public class MainScreen extends Activity implements View.OnClickListener, TextToSpeech.OnInitListener {

	private TextView page = null;
	private String[] pages = null;
	private int current = 0;
	private String read = null;
	private TextToSpeech textToSpeech = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.mainscreen);

	this.pages = getResources().getStringArray(R.array.pages);
	this.page = findViewById(R.id.page);
	findViewById(R.id.previous).setOnClickListener(this);
	findViewById(R.id.next).setOnClickListener(this);

	this.read = getIntent().getStringExtra("read");
	// A missing read extra is not "listen", so the screen still speaks, but it does not autoplay.
	if (!"listen".equals(this.read)) {
		this.textToSpeech = new TextToSpeech(this, this);
		this.textToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
			public void onStart(String utteranceId) {
			}

			public void onDone(String utteranceId) {
				if ("autoplay".equals(read)) {
					// showPage sets the TextView, and utterance callbacks can arrive off the UI
					// thread, so the page turn is posted to the UI thread. On the last page,
					// showPage(current + 1) returns early and nothing more is spoken, which ends
					// the chain.
					runOnUiThread(new Runnable() {
						public void run() {
							showPage(current + 1);
						}
					});
				}
			}

			public void onError(String utteranceId) {
			}
		});
	}
	showPage(0);
	}

	public void onInit(int status) {
		if (status == TextToSpeech.SUCCESS) {
			// The engine is only ready now, after showPage(0) in onCreate, so the current page is
			// spoken again here.
			speak();
		}
	}

	public void onClick(View v) {
		if (v.getId() == R.id.next) {
			showPage(current + 1);
		} else {
			showPage(current - 1);
		}
	}

	private void showPage(int index) {
		if (index < 0 || index >= pages.length) {
			return;
		}
		current = index;
		page.setText(pages[current]);
		speak();
	}

	private void speak() {
		if (textToSpeech != null) {
			// QUEUE_FLUSH drops any page still being read. The utterance id, for example "page2",
			// is not checked in onDone.
			textToSpeech.speak(pages[current], TextToSpeech.QUEUE_FLUSH, null, "page" + current);
		}
	}

	@Override
	protected void onDestroy() {
		if (textToSpeech != null) {
			textToSpeech.shutdown();
		}
		super.onDestroy();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
}
