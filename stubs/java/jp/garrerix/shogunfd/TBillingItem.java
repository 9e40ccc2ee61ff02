package jp.garrerix.shogunfd;

/**
 * Stand-in for the billing catalogue. The real one is the store's billing service, which is not
 * part of this project; this one only follows the selected language.
 */
class TBillingItem {
	private Avg avg;
	int language;

	TBillingItem(Avg avg) {
		this.avg = avg;
		changeLanguage();
	}

	void changeLanguage() {
		language = avg.tLanguage.getSelectedLanguage();
	}
}
