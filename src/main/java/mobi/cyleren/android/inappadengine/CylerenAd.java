/*
 * Fetches and drives one ad on a background thread that the constructor starts. requestAd only
 * raises a flag, and the loop in run checks it every 50 ms. It then posts the query of
 * CylerenAdManager.adRequestUrl and splits the reply into newline-separated fields for processAd
 * to classify. Text ads are reported at once, while image ads raise a second flag so the loop
 * downloads the bitmap first. Callbacks go through runOnUiThread on CylerenAdManager.activity, so
 * a manager must be constructed before any ad is requested.
 */
package mobi.cyleren.android.inappadengine;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Vector;

public class CylerenAd implements Runnable {

	public static final String AD_TYPE_TEXT = "text";
	public static final String AD_TYPE_IMAGE = "image";
	/**
	 * Set when field 2 holds a non-blank action target; cleared by requestAd.
	 */
	public boolean hasAction = false;

	private Thread thread = null;
	/**
	 * These flags are volatile because requestAd writes them on the caller's thread while the
	 * polling thread reads them.
	 */
	private volatile boolean running = false;
	private volatile boolean requestPending = false;
	private volatile boolean imagePending = false;
	private String[] adFields = null;
	private String actionType = null;
	private String adType = null;
	private Bitmap adBitmap = null;
	/**
	 * Static, so every ad shares one context value. It is taken from the X-CYLEREN-CONTEXT header
	 * of a successful ad reply, sent back on later ad requests, and cleared by the
	 * CylerenAdManager constructor.
	 */
	static String contextHeader = null;
	/**
	 * The notifiers cast this to CylerenAdListener, so it must implement that interface.
	 */
	Object listener = null;

	public CylerenAd(Object listener) {
		this.listener = listener;
		this.running = true;
		this.thread = new Thread(this);
		this.thread.start();
	}

	// type 0: ad request (POST), 1: image download, 2: tracker ping whose response is discarded
	private InputStream fetchStream(String url, int type) {
		InputStream is = null;
		URLConnection conn = null;
		HttpURLConnection httpConn = null;
		String params = "";
		String baseUrl = "";

		try {
			if (type == 0) {
				// For ad requests the URL is split at the first '?'. The base plus "?" plus appId
				// becomes the URL, and the rest becomes the form body. Example: "base?ua=x&sw=480"
				// with appId "7" gives URL "base?7" and body "ua=x&sw=480". A URL without '?'
				// makes substring throw, and the catch reports failure.
				int point = url.indexOf("?");
				baseUrl = url.substring(0, point);
				baseUrl += "?" + CylerenAdManager.appId;
				params = url.substring(point + 1);
				url = baseUrl.trim();
			}

			conn = (new URL(url)).openConnection();

	        // The context header is sent only on ad requests, and only when it is non-blank.
	        if (type == 0 && contextHeader!=null && contextHeader.trim().length()!=0) {
	         conn.setRequestProperty("X-CYLEREN-CONTEXT", contextHeader);
	         }
	         
			if ( conn instanceof HttpURLConnection ) {				
				httpConn = (HttpURLConnection) conn;
			}
			else {
				throw new IOException( "Not an HTTP connection" );
			}

			if (type == 0) {
				httpConn.setRequestMethod("POST");
				httpConn.setDoOutput(true);
				httpConn.setDoInput(true);
				httpConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				httpConn.setRequestProperty("Content-length", ""+ params.getBytes().length);
				OutputStream os = httpConn.getOutputStream();
				os.write(params.getBytes());
				os.flush();
				os.close();
			} else {
				httpConn.setAllowUserInteraction(false);
				httpConn.setInstanceFollowRedirects(true);
				httpConn.setRequestMethod("GET");
			}

			httpConn.connect();
			int code = httpConn.getResponseCode();
			// Tracker pings are disconnected without reading the reply and never report failure.
			// For ad and image requests, a non-200 status reports failure and returns null.
			if (type == 2 || code != HttpURLConnection.HTTP_OK) {
				is = null;
				httpConn.disconnect();
				if (type != 2) {
					reportError();
				}
			} else {
				is = httpConn.getInputStream();
				if (type == 0) {
					if (conn.getHeaderField("X-CYLEREN-CONTEXT") != null) {
						contextHeader = conn.getHeaderField("X-CYLEREN-CONTEXT");
					}
				}
			}
		} catch (Exception ex) {
			reportError();
		}
		// A null return tells the caller to skip processing; failure has already been reported for
		// every type except tracker pings.
		return is;
	}

	private void processAd() {
		try {
			
			if (this.adFields[2] != null && this.adFields[2].trim().length() != 0) {
				this.hasAction = true;
				if (this.adFields[2].startsWith("http://")) {
					this.actionType = "wap";
				} else {
					if(this.adFields[2].startsWith("tel:") || this.adFields[2].startsWith("wtai://wp/mc;")) {
						this.actionType = "voice call";
					} else {
						if (this.adFields[2].startsWith("sms:")|| this.adFields[2].startsWith("smsto:")) {
							this.actionType = "sms";
					}
				}
			}
			}
			// "image" with a non-blank field 1 defers to the download step in run. "text" with a
			// non-blank field 1 pings trackers and notifies at once. Any other type produces no
			// callback.
			if (this.adFields[0] != null && this.adFields[0].trim().length() != 0) {
				if (this.adFields[0].equals(CylerenAd.AD_TYPE_IMAGE)) {
					if (this.adFields[1] != null && this.adFields[1].trim().length() != 0) {
						adType = CylerenAd.AD_TYPE_IMAGE;
						imagePending = true;						
					}
				}
				else {
					if (adFields[0].equals(CylerenAd.AD_TYPE_TEXT)) {
						if (this.adFields[1] != null && this.adFields[1].trim().length() != 0) {
							adType = CylerenAd.AD_TYPE_TEXT;
							sendTrackers();
							CylerenAdManager.activity.runOnUiThread(new AdReceivedNotifier(this));
						
						}
					}					
				}
			}
		}
		catch(Exception exp) {
			reportError();
		}
	}

	/**
	 * Opens the dialler with the number filled in rather than placing the call, using request code
	 * 1 on the manager's activity.
	 */
	private static void dialNumber(String inputNumber) {
		Intent intent = new Intent(Intent.ACTION_DIAL,Uri.parse("tel:"+ inputNumber));
		CylerenAdManager.activity.startActivityForResult(intent, 1);
	}	
	
	/**
	 * Cuts at every occurrence of the delimiter and trims each piece, always adding the tail after
	 * the last delimiter, so the result is never empty. Example: "a, b,,c" split on "," gives "a",
	 * "b", "", "c".
	 */
	private static String[] splitString(String source, String delimiter) {
		Vector vResult = new Vector();
		int idx = source.indexOf(delimiter);
		while (idx >= 0) {
			vResult.addElement(source.substring(0, idx));
			source = source.substring(idx + delimiter.length());
			idx = source.indexOf(delimiter);
		}
		vResult.addElement(source);

		String[] strArray = new String[vResult.size()];
		if (vResult.size() > 0) {
			for (int i = 0; i < vResult.size(); i++) {
				strArray[i] = ((String) vResult.elementAt(i)).trim();
			}
		}
		return strArray;
	}	

	/**
	 * Pings field 7, then each comma-separated URL in field 8, on the polling thread and ignores
	 * the replies. A reply with too few fields throws, and the exception is swallowed silently.
	 */
	private void sendTrackers() {
		try {
			if (this.adFields[7] != null && this.adFields[7].trim().length() != 0) {
				fetchStream(this.adFields[7].trim(), 2);
			}
	
			if (this.adFields[8] != null && this.adFields[8].trim().length() != 0) {
				String[] trackers = splitString(this.adFields[8].trim(), ",");
				if (trackers != null) {
					for (int i = 0; i < trackers.length; i++) {
						fetchStream(trackers[i].trim(), 2);
					}
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Safe to call from any thread, because the failure callback is always posted to the UI
	 * thread.
	 */
	private void reportError() {
		CylerenAdManager.activity.runOnUiThread(new AdFailedNotifier(this));
	}

	/**
	 * Returns the decoded Bitmap for image ads, otherwise trimmed field 4. adType is only set by
	 * processAd, so callers should wait for a received callback.
	 */
	public Object getAd() {
		if (getAdType().equals(CylerenAd.AD_TYPE_IMAGE)) {
			return this.adBitmap;
		} else {
			return this.adFields[4].trim();
		}
	}

	public String getAdType() {
		return adType;
	}

	/**
	 * For a voice call, the number after the last ':' of "tel:12345" gives "12345", or the text
	 * after the last ';' for a wtai target. For sms, "sms:555?body=Hi" gives number "555" and body
	 * "Hi", and a target without '?' throws into reportError. For wap, the browser opens field 2.
	 */
	public void handleAdAction() {
		try {
			if (actionType.equals("voice call")) {
				if (this.adFields[2] != null && this.adFields[2].trim().length() != 0) {
					if ( this.adFields[2].startsWith("tel:") ) {
						dialNumber(this.adFields[2].substring(this.adFields[2].lastIndexOf(':') + 1));
					}
					else if ( this.adFields[2].startsWith("wtai://wp/mc;") ) {
						dialNumber(this.adFields[2].substring(this.adFields[2].lastIndexOf(';') + 1));
					}
				}
			} else {
				if (actionType.equals("sms")) {
					if (this.adFields[2] != null && this.adFields[2].trim().length() != 0) {
						String body = this.adFields[2].substring(this.adFields[2].lastIndexOf('=') + 1);
						String num = this.adFields[2].substring(this.adFields[2].lastIndexOf(':') + 1, this.adFields[2].lastIndexOf('?'));
						Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", num, null));
						smsIntent.putExtra("sms_body", body);
						CylerenAdManager.activity.startActivity(smsIntent);
					}
				} else {
					if (actionType.equals("wap")) {
						if (this.adFields[2] != null && this.adFields[2].trim().length() != 0) {   
							Uri uriUrl = Uri.parse(this.adFields[2].trim());
							Intent launchBrowser = new Intent(Intent.ACTION_VIEW,uriUrl);
							CylerenAdManager.activity.startActivity(launchBrowser);
						}
					}
				}
			}
		}
		catch (Exception e) {
			reportError();
		}
	}

	/**
	 * Clearing imagePending discards any image download still waiting; the loop picks up the new
	 * request within about 50 ms.
	 */
	public void requestAd() {
		this.imagePending = false;
		this.hasAction = false;
		this.requestPending = true;
	}

	/**
	 * Any exception that escapes, such as a failed read, reports failure and ends the loop, so
	 * this ad object stops serving requests.
	 */
	public void run() {
		try {
			InputStream dis = null;
			while (running) {
				if (requestPending) {					
					dis = fetchStream(CylerenAdManager.adRequestUrl, 0);
					if (dis != null) {
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						byte[] b = new byte[1024];
						int n;
						while ((n = dis.read(b)) != -1) {
							out.write(b, 0, n);
						}
						dis.close();
						String response = out.toString();
						if (response.trim().length() == 0) {
							reportError();
						} 
						else {
							adFields = splitString(response, "\n");
							processAd();
						}
					}
					// Cleared even when the fetch failed, so a failed request is not retried until
					// requestAd is called again.
					requestPending = false;
				}
	
				if (imagePending) {
					dis = fetchStream(this.adFields[1].trim(), 1);
					if (dis != null) {
						adBitmap = BitmapFactory.decodeStream(dis);
						dis.close();
						sendTrackers();
						CylerenAdManager.activity.runOnUiThread(new ImageLoadedNotifier(this));
					}
					imagePending = false;
				}
				// Polling interval between checks of the two flags.
				Thread.sleep(50);
			}
		}
		catch (Exception ex) {
			reportError();
		}
	}
}
