package unnamed;

/** A screen that allows the user to choose from available extra time payment options. */
public final class BuyExtraTimeOption extends SelectableForm {

	public BuyExtraTimeOption() { super(Resources.getLocalisedString("BUY_EXTRA_TIME"),1); }

	protected final void onItemChosen(int choiceId) {
		// Only choices 0 to 2 are valid; anything else is ignored before terms are shown.
		if(choiceId < 0 || choiceId > 2) return;
		pendingId = choiceId;
		showTerms();
	}

	public final void onShow() {
		// Adds an entry every time the screen is shown, so repeated showings add the same id
		// again.
		ids.addElement(new Integer(16091));
		showList();
	}
}
