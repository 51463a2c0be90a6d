/*
 * Runnable that, on the UI thread, hands a received text ad to its listener's cylerenAdReceived.
 */
package mobi.cyleren.android.inappadengine;

final class AdReceivedNotifier implements Runnable{
		private CylerenAd ad = null;
		AdReceivedNotifier(CylerenAd a) {
			this.ad = a;
		}
		public final void run() {
			((CylerenAdListener)this.ad.listener).cylerenAdReceived(this.ad);
		}
	}
