// Stand-in for the store's billing helper: an owned purchase. Nothing is owned here.
package ir.tgbs.iranapps.billing.helper.model;

public class PurchaseData {
}
