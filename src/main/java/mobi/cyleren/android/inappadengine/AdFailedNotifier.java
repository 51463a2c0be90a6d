/*
 * Runnable that, on the UI thread, reports a failed ad through its listener's cylerenAdFailed.
 */
package mobi.cyleren.android.inappadengine;

final class AdFailedNotifier implements Runnable{
		private CylerenAd ad = null;
		AdFailedNotifier(CylerenAd a) {
			this.ad = a;
		}
		public final void run() {
			((CylerenAdListener)this.ad.listener).cylerenAdFailed(this.ad);
		}
	}
