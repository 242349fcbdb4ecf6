// Stand-in for the store's billing helper: the answers to one kind of request.
package ir.tgbs.iranapps.billing.helper.interfaces;

import ir.tgbs.iranapps.billing.helper.util.InAppError;

public interface LoginListener {
	void onLoginSucceed();
	void onLoginFailed(InAppError inAppError);
}
