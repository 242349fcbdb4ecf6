/*
 * Reports the billing connection to Unity in one of three states. Only the FAILED factory carries
 * an error, so SUCCESS serializes as store code and status alone, e.g.
 * {"appStoreCode":3,"status":"SUCCESS"} in the tests.
 */
package com.evsara.unityinapppurchase.result;

import ir.tgbs.iranapps.billing.helper.util.InAppError;

public class IabConnectionResult extends IabResult {
	private IabConnectionResult(int appStoreCode, Status status, InAppError error) {
		super(appStoreCode, status, error);
	}

	public static IabConnectionResult createSuccess(int appStoreCode) {
		return new IabConnectionResult(appStoreCode, Status.SUCCESS, null);
	}

	public static IabConnectionResult createConnectionLost(int appStoreCode) {
		return new IabConnectionResult(appStoreCode, Status.CONNECTION_LOST, null);
	}

	public static IabConnectionResult createFailed(int appStoreCode, InAppError error) {
		return new IabConnectionResult(appStoreCode, Status.FAILED, error);
	}
}
