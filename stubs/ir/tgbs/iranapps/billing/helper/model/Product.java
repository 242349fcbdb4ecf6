// Stand-in for the store's billing helper: a product as the store describes it.
package ir.tgbs.iranapps.billing.helper.model;

public class Product {
	public String productId;

	public Product(String productId) {
		this.productId = productId;
	}
}
