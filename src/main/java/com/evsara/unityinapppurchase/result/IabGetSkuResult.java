/*
 * Answers a product-details request. Success carries the helper's product list and no error;
 * failure carries only the error.
 */
package com.evsara.unityinapppurchase.result;

import java.util.ArrayList;

import ir.tgbs.iranapps.billing.helper.model.Product;
import ir.tgbs.iranapps.billing.helper.util.InAppError;

public class IabGetSkuResult extends IabResult {
	/**
	 * Null on failure. On success the tests expect one entry per requested id, e.g. "a,b," gives
	 * [{"productId":"a"},{"productId":"b"}].
	 */
	public ArrayList<Product> products;

	private IabGetSkuResult(int appStoreCode, Status status, InAppError error) {
		super(appStoreCode, status, error);
	}

	public static IabGetSkuResult createSuccess(int appStoreCode, ArrayList<Product> products) {
		IabGetSkuResult result = new IabGetSkuResult(appStoreCode, Status.SUCCESS, null);
		result.products = products;
		return result;
	}

	public static IabGetSkuResult createFailed(int appStoreCode, InAppError error) {
		return new IabGetSkuResult(appStoreCode, Status.FAILED, error);
	}
}
