/*
 * Runs the ad screen against a local HTTP ad server started fresh for each test. The server is
 * registered through the adapi.url property. The tests check that text and image ads are shown and
 * that their view and tracker URLs are pinged once. They check that taps turn ad actions into
 * dial, view or SMS intents, and that failed or unreachable requests end the screen cancelled.
 * They also check that back and close return 100 and RESULT_OK with the launch extras, and that
 * BackScreenAdActivity asks for start, mid and end ads.
 */
package mobi.cyleren.android.appwrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvitix.dev.johnyguru.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.util.Hashtable;
import java.util.function.BooleanSupplier;

import adserver.AdServer;

@RunWith(RobolectricTestRunner.class)
public class AdScreenTest {
	private AdServer server;

	@Before
	public void startServer() throws Exception {
		server = new AdServer();
		System.setProperty("adapi.url", server.url("/adapi"));
	}

	@After
	public void stopServer() {
		server.stop();
	}

	private static CylerenAdManager open(String zone) {
		// The same extras as the splash's start ad request; viewMandatory only has to come back in
		// the result.
		Intent intent = new Intent().putExtra("showAt", "start").putExtra("zoneId", zone).putExtra("viewMandatory", "true");
		return Robolectric.buildActivity(CylerenAdManager.class, intent).setup().get();
	}

	/**
	 * Ads arrive from background work posted to the main looper. This waits up to 500 rounds of
	 * idle plus 20 ms, then fails if the condition still does not hold.
	 */
	private static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(done.getAsBoolean());
	}

	private static TextView adText(Activity screen) {
		return screen.findViewById(R.id.adtext);
	}

	private static CylerenAdManager textAd(AdServer server, String zone, String action) throws Exception {
		// Ad lines in the server's order: type, an unused image field, the action, the text "Read
		// more stories", the /seen view ping, and /t1 and /t2 as comma-separated trackers.
		server.ad(zone, "text", "-", action, "", "Read more stories", "", "", server.url("/seen"), server.url("/t1") + "," + server.url("/t2"));
		CylerenAdManager screen = open(zone);
		await(() -> adText(screen).getText().length() > 0);
		return screen;
	}

	private static void assertEnded(Activity screen, int resultCode) {
		assertTrue(screen.isFinishing());
		assertEquals(resultCode, shadowOf(screen).getResultCode());
		Intent result = shadowOf(screen).getResultIntent();
		assertEquals("start", result.getStringExtra("showAt"));
		assertEquals("true", result.getStringExtra("viewMandatory"));
	}

	@Test
	public void textAdForTheZoneIsShownAndTracked() throws Exception {
		CylerenAdManager screen = textAd(server, "zone7", "");
		assertEquals("Read more stories", adText(screen).getText().toString());
		// The request form must name the zone and mn=Storytime.
		assertTrue(server.lastForm.contains("zoneid=zone7"));
		assertTrue(server.lastForm.contains("mn=Storytime"));
		assertEquals(1, server.hits("/seen"));
		assertEquals(1, server.hits("/t1"));
		assertEquals(1, server.hits("/t2"));

		Hashtable params = new Hashtable();
		// cylerenJarParam is appended to the request URL behind an '&': "a=1&b=2" makes the URL
		// end in "&a=1&b=2".
		params.put("cylerenJarParam", "a=1&b=2");
		new mobi.cyleren.android.inappadengine.CylerenAdManager(screen, params);
		assertTrue(mobi.cyleren.android.inappadengine.CylerenAdManager.adRequestUrl.endsWith("&a=1&b=2"));
	}

	@Test
	public void imageAdIsDownloadedShownAndTracked() throws Exception {
		server.ad("zone8", "image", server.url("/ad.png"), "", "", "", "", "", server.url("/seen"), "");
		ImageView image = open("zone8").findViewById(R.id.adimage);
		await(() -> image.getDrawable() != null);
		assertEquals(32, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
		assertEquals(1, server.hits("/seen"));
	}

	@Test
	public void tappingAnAdStartsItsAction() throws Exception {
		// Columns are the ad action, the expected intent action, its data and its sms_body. For
		// example, "sms:5550102?body=STORY" becomes SENDTO "smsto:5550102" with body "STORY".
		String[][] cases = {
				{ "http://example.org/book", Intent.ACTION_VIEW, "http://example.org/book", null },
				{ "tel:5550100", Intent.ACTION_DIAL, "tel:5550100", null },
				{ "wtai://wp/mc;5550101", Intent.ACTION_DIAL, "tel:5550101", null },
				{ "sms:5550102?body=STORY", Intent.ACTION_SENDTO, "smsto:5550102", "STORY" } };
		for (String[] c : cases) {
			// The action string also serves as the zone, so each case has its own ad.
			CylerenAdManager screen = textAd(server, c[0], c[0]);
			adText(screen).performClick();
			Intent started = shadowOf(screen).getNextStartedActivity();
			assertEquals(c[1], started.getAction());
			assertEquals(c[2], started.getDataString());
			assertEquals(c[3], started.getStringExtra("sms_body"));
		}
	}

	@Test
	public void failedAdEndsTheScreenCancelled() throws Exception {
		// No ad is registered for this zone, so the server answers with an empty body and the
		// request fails.
		CylerenAdManager empty = open("nothing-here");
		await(empty::isFinishing);
		assertEnded(empty, Activity.RESULT_CANCELED);

		// Binding port 0 picks a free port. Closing the socket leaves nothing listening there, so
		// the request cannot connect.
		ServerSocket socket = new ServerSocket(0);
		System.setProperty("adapi.url", "http://127.0.0.1:" + socket.getLocalPort() + "/adapi");
		socket.close();
		CylerenAdManager unreachable = open("zone9");
		await(unreachable::isFinishing);
		assertEnded(unreachable, Activity.RESULT_CANCELED);
	}

	@Test
	public void backDeclinesTheAdAndCloseAcceptsIt() throws Exception {
		CylerenAdManager back = textAd(server, "zone10", "");
		// Back returns 100 and close returns RESULT_OK; both keep the launch extras.
		back.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEnded(back, 100);

		CylerenAdManager close = textAd(server, "zone10", "");
		close.findViewById(R.id.close).performClick();
		assertEnded(close, Activity.RESULT_OK);
	}

	private static void assertAdAsked(Activity activity, String showAt) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(CylerenAdManager.class.getName(), intent.getComponent().getClassName());
		assertEquals(showAt, intent.getStringExtra("showAt"));
		assertEquals("399", intent.getStringExtra("zoneId"));
	}

	@Test
	public void backScreenAsksForStartMidAndEndAds() {
		// The ad request is sent on creation, the clicked view asks for the mid ad, and a 100
		// result from the start ad finishes the activity and asks for the end ad.
		BackScreenAdActivity activity = Robolectric.buildActivity(BackScreenAdActivity.class).setup().get();
		assertAdAsked(activity, "start");
		activity.findViewById(com.google.android.gms.R.color.common_action_bar_splitter).performClick();
		assertAdAsked(activity, "mid");
		Intent start = new Intent().putExtra("showAt", "start").putExtra("zoneId", "399");
		shadowOf(activity).receiveResult(new Intent(activity, CylerenAdManager.class), 100, start);
		assertTrue(activity.isFinishing());
		assertAdAsked(activity, "end");
	}
}
