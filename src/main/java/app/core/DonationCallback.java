/*
 * Callback that receives product IDs from donation purchases, consumptions and restores.
 */
package app.core;

public interface DonationCallback {
	void onDonationResult(String sku, boolean doConsume);
}
