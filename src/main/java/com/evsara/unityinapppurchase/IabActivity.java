/*
 * Runs one buy or login request inside its own short-lived activity, so the billing library has an
 * activity to start its flows from and to receive their results. The plugin starts it with an
 * intent whose extras name the operation and, for a buy, the product, payload and consumable flag.
 * onCreate reads those extras and builds a helper for the plugin's store. Once the helper
 * connects, the stored operation is started. Its outcome, or a connection failure, goes to the
 * plugin's callbacks, and then the activity finishes.
 */
package com.evsara.unityinapppurchase;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import ir.tgbs.iranapps.billing.helper.interfaces.BuyProductListener;
import ir.tgbs.iranapps.billing.helper.interfaces.LoginListener;
import ir.tgbs.iranapps.billing.helper.model.AppStore;
import ir.tgbs.iranapps.billing.helper.model.PurchaseItem;
import ir.tgbs.iranapps.billing.helper.util.InAppError;
import ir.tgbs.iranapps.billing.helper.util.InAppHelper;

public class IabActivity extends Activity implements	InAppHelper.InAppHelperListener,
															BuyProductListener, LoginListener {
	// Constants

	public static final String BUNDLE_KEY_OPERATION = "IAB_OPERATION";
	public static final String OPERATION_BUY = "OPERATION_BUY";
	public static final String OPERATION_LOGIN = "OPERATION_LOGIN";

	public static final String BUNDLE_KEY_PRODUCT_ID = "PRODUCT_ID";
	public static final String BUNDLE_KEY_DEVELOPER_PAYLOAD = "DEVELOPER_PAYLOAD";
	public static final String BUNDLE_KEY_CONSUMABLE = "CONSUMABLE";

	// Members

	String operation;
	String productId;
	String developerPayload;
	boolean consumable;

	InAppHelper helper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The request fields must be read before the helper is built, because its connection
		// callback uses them to decide what to start. A missing consumable extra reads as false.
		operation = getIntent().getExtras().getString(BUNDLE_KEY_OPERATION);
		if (OPERATION_BUY.equals(operation)) {
			productId = getIntent().getExtras().getString(BUNDLE_KEY_PRODUCT_ID);
			developerPayload = getIntent().getExtras().getString(BUNDLE_KEY_DEVELOPER_PAYLOAD);
			consumable = getIntent().getExtras().getBoolean(BUNDLE_KEY_CONSUMABLE);
		}
		
		helper = new InAppHelper(this, IabPlugin.getInstance().getAppStore(), this);
	}

	@Override
	protected void onDestroy() {
		Log.i("SUPER_IAB_UNITY", "onDestroy");
		super.onDestroy();
		
		// Releases the helper's connection to the billing service once this activity goes away.
		helper.onActivityDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i("SUPER_IAB_UNITY", "onActivityResult");
		super.onActivityResult(requestCode, resultCode, data);
		
		// Results of screens started by the helper arrive at this activity, so they are passed on
		// to the helper.
		helper.onActivityResult(requestCode, resultCode, data);
	}


	// InAppHelper Listener

	@Override
	public void onConnectedToIABService() {
		Log.i("SUPER_IAB_UNITY", "onConnectedToIABService > operation = " + operation);
		
		if (OPERATION_BUY.equals(operation)) {
			Log.i("SUPER_IAB_UNITY", productId + " , " + developerPayload + " "+ consumable);
			helper.buyProduct(productId, developerPayload, consumable, this);
		} else {
			// Login is offered only for IRANAPPS; for any other store this throws instead of
			// reporting a failure.
			if (IabPlugin.getInstance().getAppStore() != AppStore.IRANAPPS)
				throw new RuntimeException("Operation not supported in app store " + IabPlugin.getInstance().getAppStore());
			
			helper.loginUser(this);
		}
	}

	@Override
	public void onCantConnectToIABService(InAppError inAppError) {
		Log.i("SUPER_IAB_UNITY", "onCantConnectToIABService > operation = " + operation + " > Error = " + inAppError);
		failedOperationOnServiceConnection(inAppError);
	}

	@Override
	public void onConnectionLost() {
		Log.i("SUPER_IAB_UNITY", "onConnectionLost > operation = " + operation);
		failedOperationOnServiceConnection(InAppError.LOCAL_CANT_CONNECT_TO_IAB_SERVICE);
	}
	
	/**
	 * Turns a connection problem into the failure callback of the pending operation, so the plugin
	 * hears about it on the same channel as any other buy or login failure.
	 */
	private void failedOperationOnServiceConnection(InAppError error) {
		Log.i("SUPER_IAB_UNITY", "failedOperationOnServiceConnection > operation = " + operation + " > Error = " + error);
		
		if (OPERATION_BUY.equals(operation)) {
			onBuyProductFailed(error);
		} else {
			if (IabPlugin.getInstance().getAppStore() != AppStore.IRANAPPS)
				throw new RuntimeException("Operation not supported in app store " + IabPlugin.getInstance().getAppStore());
			
			onLoginFailed(error);
		}
		
		finish();
	}

	
	// Login Listener

	@Override
	public void onLoginSucceed() {
		Log.i("SUPER_IAB_UNITY", "onLoginSucceed");
		IabPlugin.getInstance().onLoginSucceed();
		finish();
	}

	@Override
	public void onLoginFailed(InAppError inAppError) {
		Log.i("SUPER_IAB_UNITY", "onLoginFailed > Error = " + inAppError);
		IabPlugin.getInstance().onLoginFailed(inAppError);
		finish();
	}
	
	// BuyProduct Listener

	@Override
	public void onBuyProductSucceed(PurchaseItem purchaseItem) {
		Log.i("SUPER_IAB_UNITY", "onBuyProductSucceed > PurchaseItem = " + purchaseItem.toString());
		
		IabPlugin.getInstance().onBuyProductSucceed(purchaseItem);
		finish();
	}

	@Override
	public void onBuyProductFailed(InAppError inAppError) {
		Log.i("SUPER_IAB_UNITY", "onBuyProductFailed > Error = " + inAppError);
		
		IabPlugin.getInstance().onBuyProductFailed(inAppError);
		finish();
	}
}
