// Stand-in for the store's billing helper: the answers to one kind of request.
package ir.tgbs.iranapps.billing.helper.interfaces;

import java.util.ArrayList;

import ir.tgbs.iranapps.billing.helper.model.Product;
import ir.tgbs.iranapps.billing.helper.util.InAppError;

public interface SkuDetailListener {
	void onGotSkus(ArrayList<Product> skuList);
	void onFailedGettingSkus(InAppError inAppError);
}
