/*
 * Callback pair through which the ad engine reports that an ad arrived or could not be had.
 */
package mobi.cyleren.android.inappadengine;

public interface CylerenAdListener {
	void cylerenAdReceived(CylerenAd ad);

	void cylerenAdFailed(CylerenAd ad);
}
