/*
 * Answers a request for owned purchases. Only the SUCCESS factory fills the list and the
 * continuation token; a FAILED result leaves both null and carries just the error.
 */
package com.evsara.unityinapppurchase.result;

import java.util.ArrayList;

import ir.tgbs.iranapps.billing.helper.model.PurchaseData;
import ir.tgbs.iranapps.billing.helper.util.InAppError;

public class IabGetPurchasesResult extends IabResult {
	public ArrayList<PurchaseData> purchases;
	/**
	 * Passed on as the helper gave it. When it is null it is left out, so the tests' empty answer
	 * reads {"purchases":[],"appStoreCode":0,"status":"SUCCESS"}.
	 */
	public String continuationToken;

	private IabGetPurchasesResult(int appStoreCode, Status status, InAppError error) {
		super(appStoreCode, status, error);
	}

	public static IabGetPurchasesResult createSuccess(int appStoreCode, ArrayList<PurchaseData> purchases, String continuationToken) {
		IabGetPurchasesResult result = new IabGetPurchasesResult(appStoreCode, Status.SUCCESS, null);
		result.purchases = purchases;
		result.continuationToken = continuationToken;
		return result;
	}

	public static IabGetPurchasesResult createFailed(int appStoreCode, InAppError error) {
		return new IabGetPurchasesResult(appStoreCode, Status.FAILED, error);
	}
}
