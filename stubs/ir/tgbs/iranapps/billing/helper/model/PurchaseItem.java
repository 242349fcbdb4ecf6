// Stand-in for the store's billing helper: a completed purchase.
package ir.tgbs.iranapps.billing.helper.model;

public class PurchaseItem {
	public String productId;
	public String purchaseToken;
	public String developerPayload;

	public PurchaseItem(String productId, String purchaseToken, String developerPayload) {
		this.productId = productId;
		this.purchaseToken = purchaseToken;
		this.developerPayload = developerPayload;
	}
}
