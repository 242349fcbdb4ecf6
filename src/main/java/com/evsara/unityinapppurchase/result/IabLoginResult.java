/*
 * Answers a store sign-in, with no payload beyond the status. Success serializes as store code and
 * status only, and just createFailed adds the error.
 */
package com.evsara.unityinapppurchase.result;

import ir.tgbs.iranapps.billing.helper.util.InAppError;

public class IabLoginResult extends IabResult {
	private IabLoginResult(int appStoreCode, Status status, InAppError error) {
		super(appStoreCode, status, error);
	}

	public static IabLoginResult createSuccess(int appStoreCode) {
		return new IabLoginResult(appStoreCode, Status.SUCCESS, null);
	}

	public static IabLoginResult createFailed(int appStoreCode, InAppError error) {
		return new IabLoginResult(appStoreCode, Status.FAILED, error);
	}
}
