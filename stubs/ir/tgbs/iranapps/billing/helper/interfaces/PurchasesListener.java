// Stand-in for the store's billing helper: the answers to one kind of request.
package ir.tgbs.iranapps.billing.helper.interfaces;

import java.util.ArrayList;

import ir.tgbs.iranapps.billing.helper.model.PurchaseData;
import ir.tgbs.iranapps.billing.helper.util.InAppError;

public interface PurchasesListener {
	void onGotPurchases(ArrayList<PurchaseData> purchaseDataList, String continuationToken);
	void onFailedGettingPurchases(InAppError inAppError);
}
