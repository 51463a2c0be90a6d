/*
 * Runnable that, on the UI thread, reports a downloaded image ad through the listener's
 * cylerenAdReceived.
 */
package mobi.cyleren.android.inappadengine;

final class ImageLoadedNotifier implements Runnable{
		private CylerenAd ad = null;
		ImageLoadedNotifier(CylerenAd a) {
			this.ad = a;
		}
		public final void run() {
			((CylerenAdListener)this.ad.listener).cylerenAdReceived(this.ad);
		}
	}
