// Stand-in for the store's billing helper: the errors the plug-in and this stand-in use.
package ir.tgbs.iranapps.billing.helper.util;

public enum InAppError {
	LOCAL_CANT_CONNECT_TO_IAB_SERVICE,
	PURCHASE_NOT_PAID
}
