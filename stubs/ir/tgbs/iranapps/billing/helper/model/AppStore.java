// Stand-in for the store's billing helper: the stores it serves.
package ir.tgbs.iranapps.billing.helper.model;

public enum AppStore {
	IRANAPPS, GOOGLE_PLAY, CAFEBAZAAR, MYKET, PARSHUB, CANDO
}
