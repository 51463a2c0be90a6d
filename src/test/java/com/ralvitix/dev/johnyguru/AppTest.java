/*
 * Robolectric tests of the app's flow. The splash asks for a start ad and later opens the menu,
 * counting launches in shared preferences. The ad screen's result decides whether the splash
 * stays. The menu buttons open the reading screen in their modes, and back on the menu asks for an
 * end ad. The reading screen speaks, stays silent or autoplays according to its mode.
 */
package com.ralvitix.dev.johnyguru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Arrays;

import mobi.cyleren.android.appwrapper.CylerenAdManager;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

	/**
	 * The preferences file whose "counter" entry the splash updates on each launch.
	 */
	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("mypref", Context.MODE_PRIVATE);
	}

	/**
	 * extras are key and value pairs: ("read", "listen") checks that getStringExtra("read") equals
	 * "listen". The intent must name an explicit component.
	 */
	private static void assertStarted(Intent intent, Class<?> screen, String... extras) {
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		for (int i = 0; i < extras.length; i += 2) {
			assertEquals(extras[i + 1], intent.getStringExtra(extras[i]));
		}
	}

	@Test
	public void launchAsksForStartAdOpensMenuAfterDelayAndCounts() throws Exception {
		ActivityController<SplashScreen> splash = Robolectric.buildActivity(SplashScreen.class).setup();
		assertStarted(shadowOf(splash.get()).getNextStartedActivity(), CylerenAdManager.class,
				"showAt", "start", "zoneId", "2dfd34b9", "viewMandatory", "true");
		// Right after setup only the ad request has been started; the menu comes only after the
		// splash's delay. The 4500 ms sleep lets that delay pass.
		assertNull(shadowOf(splash.get()).getNextStartedActivity());
		Thread.sleep(4500);
		assertStarted(shadowOf(splash.get()).getNextStartedActivity(), MenuScreen.class);
		assertTrue(splash.get().isFinishing());
		splash.pause().stop().destroy();
		assertEquals(1, prefs().getInt("counter", 0));
	}

	@Test
	public void fifthLaunchOpensMenuAtOnceAndResets() {
		// With the counter already at 5, the menu follows the ad request with no wait, and the
		// counter goes back to 1.
		prefs().edit().putInt("counter", 5).commit();
		ActivityController<SplashScreen> splash = Robolectric.buildActivity(SplashScreen.class).setup();
		assertStarted(shadowOf(splash.get()).getNextStartedActivity(), CylerenAdManager.class);
		assertStarted(shadowOf(splash.get()).getNextStartedActivity(), MenuScreen.class);
		splash.pause().stop().destroy();
		assertEquals(1, prefs().getInt("counter", 0));
	}

	@Test
	public void declinedMandatoryStartAdFinishesSplash() {
		ActivityController<SplashScreen> splash = Robolectric.buildActivity(SplashScreen.class).setup();
		Intent ad = shadowOf(splash.get()).getNextStartedActivityForResult().intent;
		// The result intent repeats the ad request's extras, as the ad screen's end method does.
		// RESULT_OK (close) keeps the splash, while 100 (back on the ad screen) finishes it.
		shadowOf(splash.get()).receiveResult(ad, Activity.RESULT_OK, new Intent().putExtras(ad));
		assertFalse(splash.get().isFinishing());
		shadowOf(splash.get()).receiveResult(ad, 100, new Intent().putExtras(ad));
		assertTrue(splash.get().isFinishing());
		splash.pause();
	}

	@Test
	public void menuButtonsOpenReadingScreenInTheirMode() {
		MenuScreen menu = Robolectric.buildActivity(MenuScreen.class).setup().get();
		// buttons and modes pair by index: readtomyself opens the reading screen in "listen" mode.
		int[] buttons = { R.id.readtome, R.id.readtomyself, R.id.autoplay };
		String[] modes = { "readtome", "listen", "autoplay" };
		for (int i = 0; i < buttons.length; i++) {
			menu.findViewById(buttons[i]).performClick();
			assertStarted(shadowOf(menu).getNextStartedActivity(), MainScreen.class, "read", modes[i]);
		}
	}

	@Test
	public void backOnMenuFinishesItAndAsksForEndAd() {
		ActivityController<MenuScreen> menu = Robolectric.buildActivity(MenuScreen.class).setup();
		menu.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(menu.get().isFinishing());
		// The end ad request is only checked after pause, once finishing has run its course.
		menu.pause();
		assertStarted(shadowOf(menu.get()).getNextStartedActivityForResult().intent, CylerenAdManager.class,
				"showAt", "end", "zoneId", "2dfd34b9");
	}

	/**
	 * Builds MainScreen through the full lifecycle with the given read extra.
	 */
	private static MainScreen reading(String mode) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainScreen.class).putExtra("read", mode);
		return Robolectric.buildActivity(MainScreen.class, intent).setup().get();
	}

	private static String[] pages() {
		return RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.pages);
	}

	private static String shown(MainScreen screen) {
		return ((TextView) screen.findViewById(R.id.page)).getText().toString();
	}

	/**
	 * The most recently created TextToSpeech in the test process, or null when none was created.
	 */
	private static ShadowTextToSpeech speech() {
		return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
	}

	@Test
	public void readToMeSpeaksEachPageShown() {
		MainScreen screen = reading("readtome");
		assertEquals(pages()[0], speech().getLastSpokenText());
		screen.findViewById(R.id.next).performClick();
		assertEquals(pages()[1], shown(screen));
		assertEquals(Arrays.asList(pages()[0], pages()[1]), speech().getSpokenTextList());
	}

	@Test
	public void readToMyselfTurnsPagesSilentlyAndStopsAtBothEnds() {
		MainScreen screen = reading("listen");
		// previous on page 0 is ignored. Then pages().length clicks on next go one past the last
		// page, so the last page must still be shown.
		screen.findViewById(R.id.previous).performClick();
		assertEquals(pages()[0], shown(screen));
		for (int i = 0; i < pages().length; i++) {
			screen.findViewById(R.id.next).performClick();
		}
		assertEquals(pages()[pages().length - 1], shown(screen));
		// No engine was ever created in "listen" mode.
		assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance());
	}

	@Test
	public void autoplayReadsAndTurnsEveryPageUntilTheLast() {
		MainScreen screen = reading("autoplay");
		// Idling runs every page turn that onDone posts, until the last page, so every page is
		// spoken once and in order.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(pages()[pages().length - 1], shown(screen));
		assertEquals(Arrays.asList(pages()), speech().getSpokenTextList());
	}
}
