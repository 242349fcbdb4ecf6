/*
 * Answers a consume request. NOT_OWNED is kept apart from FAILED, so an unowned token reaches
 * Unity with no error, as {"appStoreCode":0,"status":"NOT_OWNED"} in the tests, and only
 * createFailed sets one.
 */
package com.evsara.unityinapppurchase.result;

import ir.tgbs.iranapps.billing.helper.util.InAppError;

public class IabConsumeResult extends IabResult {
	private IabConsumeResult(int appStoreCode, Status status, InAppError error) {
		super(appStoreCode, status, error);
	}

	public static IabConsumeResult createSuccess(int appStoreCode) {
		return new IabConsumeResult(appStoreCode, Status.SUCCESS, null);
	}

	public static IabConsumeResult createNotOwned(int appStoreCode) {
		return new IabConsumeResult(appStoreCode, Status.NOT_OWNED, null);
	}

	public static IabConsumeResult createFailed(int appStoreCode, InAppError error) {
		return new IabConsumeResult(appStoreCode, Status.FAILED, error);
	}
}
