// Stand-in for the app store's billing service. It answers unpaid: setup succeeds, the inventory
// holds no purchase, and a purchase flow ends with a failure and no purchase. Only a test's own
// call to recordPurchase makes the next purchase flow succeed. The key is left alone.
package com.calvetec.chargingstatus.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class BillingHelper {
	public interface SetupListener {
		void onIabSetupFinished(BillingResult result);
	}

	public interface PurchaseListener {
		void onQueryInventoryFinished(BillingResult result, Inventory inventory);
	}

	public interface InventoryListener {
		void onIabPurchaseFinished(BillingResult result, Purchase purchase);
	}

	private static String recordedSku;

	public BillingHelper(Context context, String publicKey) {
	}

	/** For tests only: the next purchase flow for this sku succeeds. */
	public static void recordPurchase(String sku) {
		recordedSku = sku;
	}

	public void startSetup(SetupListener listener) {
		listener.onIabSetupFinished(new BillingResult(true));
	}

	public void queryInventoryAsync(PurchaseListener listener) {
		listener.onQueryInventoryFinished(new BillingResult(true), new Inventory());
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, InventoryListener listener) {
		boolean bought = sku.equals(recordedSku);
		recordedSku = null;
		listener.onIabPurchaseFinished(new BillingResult(bought), bought ? new Purchase(sku) : null);
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void dispose() {
	}
}
