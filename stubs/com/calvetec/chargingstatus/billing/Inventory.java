// Part of the billing stand-in (see BillingHelper): the user's purchases, which are none.
package com.calvetec.chargingstatus.billing;

public class Inventory {
	public boolean hasPurchase(String sku) {
		return false;
	}
}
