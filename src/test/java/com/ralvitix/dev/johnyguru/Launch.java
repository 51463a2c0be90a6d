/*
 * Starts the app from its launcher intent against a local ad server and follows the screens as
 * they open. Each round idles the main looper and prints the top screen's class and texts when
 * they change. It then moves to any newly started activity. The loop ends once the menu shows or
 * after 1000 rounds. The test asserts nothing; it passes unless an exception is thrown.
 */
package com.ralvitix.dev.johnyguru;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import adserver.AdServer;

/** The start: Robolectric hosts the app as Android would, with the ad server stand-in on this machine. */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void start() throws Exception {
		AdServer server = new AdServer();
		// Registers a text ad for the zone that the splash asks for, with /visit as its action and
		// /seen as its view ping.
		server.ad("2dfd34b9", "text", "-", server.url("/visit"), "", "A new story every week!", "", "", server.url("/seen"), "");
		// Points the ad engine's API requests at the local server; AdScreenTest's unreachable-port
		// case relies on the same property.
		System.setProperty("adapi.url", server.url("/adapi"));
		Application app = RuntimeEnvironment.getApplication();
		Activity top = show(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		String printed = "";
		for (int i = 0; i < 1000 && !printed.startsWith("MenuScreen"); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			// now reads like "MenuScreen: [Read to me] [Autoplay] ", which is the class name
			// followed by every text on the screen.
			String now = top.getClass().getSimpleName() + ": " + text(top.getWindow().getDecorView());
			if (!now.equals(printed)) {
				System.out.println(printed = now);
			}
			// The application-wide queue holds starts made by any screen, so an ad screen started
			// by the splash is seen too.
			Intent next = shadowOf(app).getNextStartedActivity();
			if (next != null) {
				top = show(next);
			}
			// The short sleep lets the ad engine's network work progress between idles.
			Thread.sleep(20);
		}
		server.stop();
	}

	private static Activity show(Intent intent) throws Exception {
		// The intent must name an explicit component, and that component must be an Activity
		// subclass.
		Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/**
	 * Walks the view tree depth first, collecting each TextView's text in brackets. Buttons are
	 * TextViews, so their labels are included too.
	 */
	private static String text(View view) {
		String text = view instanceof TextView ? "[" + ((TextView) view).getText() + "] " : "";
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			text += text(((ViewGroup) view).getChildAt(i));
		}
		return text;
	}
}
