// Part of the billing stand-in (see BillingHelper): one purchase.
package com.calvetec.chargingstatus.billing;

public class Purchase {
	private final String sku;

	Purchase(String sku) {
		this.sku = sku;
	}

	public String getSku() {
		return sku;
	}
}
