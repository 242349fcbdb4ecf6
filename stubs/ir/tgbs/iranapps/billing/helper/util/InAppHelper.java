// Stand-in for the store's billing helper, a billing service that can't be had here. It reaches no
// store: it connects, answers every purchase as unpaid and owns nothing. Answers come later on the
// main looper, as a service's would.
package ir.tgbs.iranapps.billing.helper.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

import ir.tgbs.iranapps.billing.helper.interfaces.BuyProductListener;
import ir.tgbs.iranapps.billing.helper.interfaces.ConsumeListener;
import ir.tgbs.iranapps.billing.helper.interfaces.LoginListener;
import ir.tgbs.iranapps.billing.helper.interfaces.PurchasesListener;
import ir.tgbs.iranapps.billing.helper.interfaces.SkuDetailListener;
import ir.tgbs.iranapps.billing.helper.model.AppStore;
import ir.tgbs.iranapps.billing.helper.model.Product;
import ir.tgbs.iranapps.billing.helper.model.PurchaseData;

public class InAppHelper {
	public interface InAppHelperListener {
		void onConnectedToIABService();
		void onCantConnectToIABService(InAppError inAppError);
		void onConnectionLost();
	}

	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean connected;

	public InAppHelper(Activity activity, AppStore appStore, final InAppHelperListener listener) {
		// Never from inside the constructor: callers keep the helper only once it returns.
		handler.post(() -> {
			connected = true;
			listener.onConnectedToIABService();
		});
	}

	public void buyProduct(String productId, String developerPayload, boolean consumable, BuyProductListener listener) {
		handler.post(() -> listener.onBuyProductFailed(InAppError.PURCHASE_NOT_PAID));
	}

	public void loginUser(LoginListener listener) {
		// The store-account sign-in, which gates nothing.
		handler.post(listener::onLoginSucceed);
	}

	public void consumeProduct(String purchaseToken, ConsumeListener listener) {
		handler.post(listener::onItemNotOwned);
	}

	public void getPurchases(PurchasesListener listener) {
		handler.post(() -> listener.onGotPurchases(new ArrayList<PurchaseData>(), null));
	}

	public void getSkuDetails(ArrayList<String> productIds, SkuDetailListener listener) {
		ArrayList<Product> products = new ArrayList<Product>();
		for (String productId : productIds) {
			products.add(new Product(productId));
		}
		handler.post(() -> listener.onGotSkus(products));
	}

	public boolean isBillingSupported() {
		return connected;
	}

	public boolean isConnectedToService() {
		return connected;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// No store screen is opened, so no result comes back.
	}

	public void onActivityDestroy() {
		// Released like an unbound service: nothing more is answered.
		connected = false;
		handler.removeCallbacksAndMessages(null);
	}
}
