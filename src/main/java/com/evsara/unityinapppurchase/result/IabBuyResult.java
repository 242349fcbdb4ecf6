/*
 * Holds one purchase answer for Unity. The constructor is private, so the factories pair SUCCESS
 * with a purchase item and FAILED with an error, and the tests' JSON leaves out whichever field is
 * null.
 */
package com.evsara.unityinapppurchase.result;

import ir.tgbs.iranapps.billing.helper.model.PurchaseItem;
import ir.tgbs.iranapps.billing.helper.util.InAppError;

public class IabBuyResult extends IabResult {
	public PurchaseItem purchaseItem;

	private IabBuyResult(int appStoreCode, Status status, InAppError error) {
		super(appStoreCode, status, error);
	}

	public static IabBuyResult createSuccess(int appStoreCode, PurchaseItem purchaseItem) {
		IabBuyResult result = new IabBuyResult(appStoreCode, Status.SUCCESS, null);
		result.purchaseItem = purchaseItem;
		return result;
	}

	public static IabBuyResult createFailed(int appStoreCode, InAppError error) {
		return new IabBuyResult(appStoreCode, Status.FAILED, error);
	}
}
