/*
 * Builds the static ad request URL and app id that CylerenAd reads, and stores the activity that
 * ads use for callbacks and intents. The query carries the WebView user agent, the screen size in
 * pixels, fixed flags and a version string. It also carries the zone from the "appId" parameter,
 * the default locale language, the app label, an optional category and a raw extra parameter. Any
 * exception leaves the URL empty.
 */
package mobi.cyleren.android.inappadengine;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.DisplayMetrics;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Locale;

public class CylerenAdManager {
	/**
	 * Static and shared by all ads; each constructor call replaces it, so the last manager built
	 * wins.
	 */
	public static Activity activity = null;
	public static String adRequestUrl = "";
	private Hashtable params = new Hashtable();
	/**
	 * fetchStream places this right after '?' in ad request URLs; it stays empty unless the config
	 * holds "appId".
	 */
	public static String appId = "";


	public CylerenAdManager(Activity a, Hashtable configParams) {
		CylerenAdManager.activity = a;
		this.params = configParams;
		
		try {
            // Clears the shared context header, so a new manager does not send a previous
            // manager's context.
            CylerenAd.contextHeader = null;
            // A temporary WebView is created only to read the default user agent and is destroyed
            // right after.
            WebView webview = new WebView(CylerenAdManager.activity.getApplicationContext());
            WebSettings webSettings = webview.getSettings();
            String userAgent = webSettings.getUserAgentString();      
            webview.destroy();
            DisplayMetrics metrics = new DisplayMetrics();
    		CylerenAdManager.activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
    		int screenWidth = metrics.widthPixels;
    		int screenHeight = metrics.heightPixels;
    		// The "adapi.url" system property, when set, replaces the default endpoint.
    		adRequestUrl = System.getProperty("adapi.url", "http://a.cyleren.mobi/delivery/adapi.php")+ 
    	  			     "?ua="+ urlEncode(userAgent)+
    					 "&sw="+ screenWidth + 
    					 "&sh=" + screenHeight+ 
    					 "&a=1"+
    					 "&app=1" +
    					 "&vr="+ urlEncode("0.1.3");
    		adRequestUrl+="&vs3=1";
    		adRequestUrl+="&vsm=1";
  	
    		if (this.params.containsKey("appId")) {
    			appId=this.params.get("appId").toString().trim();
    			adRequestUrl += "&zoneid="+ urlEncode(this.params.get("appId").toString().trim());
    		} 
    		
    	    String lc = Locale.getDefault().getLanguage();
    	    if (lc != null) {
    	    	adRequestUrl += "&lc="+ urlEncode(lc);
    	    }
    		
            final PackageManager pm = activity.getPackageManager();
            ApplicationInfo ai= pm.getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            String mn = ai.loadLabel(pm).toString();
    		if (mn != null) {
    			adRequestUrl += "&mn="+ urlEncode(mn);
    		}
    		
    		if (this.params.containsKey("categoryId")) {
    			adRequestUrl += "&zc="+ urlEncode(this.params.get("categoryId").toString().trim());
    		}
    		
    		// Appended without encoding, so the value must already be in key=value form.
    		if (this.params.containsKey("cylerenJarParam")) {
    			adRequestUrl += "&"+this.params.get("cylerenJarParam").toString().trim();
    		}  		

		} catch (Exception ex) {
			// With an empty URL, fetchStream finds no '?' and substring throws, so every ad
			// request reports failure.
			adRequestUrl = "";
		}
	}

	/**
	 * Uses UTF-8 form encoding, so a space becomes '+'. If encoding throws, including on a null
	 * input, it returns null, and string concatenation then adds the text "null" to the URL.
	 */
	private static String urlEncode(String s) {
		String out = null;
		try {
			out = URLEncoder.encode(s, "UTF-8");
		} catch (Exception ex) {
		}
		return out;
	}
}
