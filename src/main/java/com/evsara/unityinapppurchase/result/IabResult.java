package com.evsara.unityinapppurchase.result;

import ir.tgbs.iranapps.billing.helper.util.InAppError;

/**
 * The fields every result sends to Unity as JSON: the store code, which factory made it and, on
 * failure, the helper's error.
 */
public class IabResult {
	public enum Status { SUCCESS, FAILED, CONNECTION_LOST, NOT_OWNED }

	public final int appStoreCode;
	public final Status status;
	public final InAppError error;

	protected IabResult(int appStoreCode, Status status, InAppError error) {
		this.appStoreCode = appStoreCode;
		this.status = status;
		this.error = error;
	}
}
