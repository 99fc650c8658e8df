/*
 * Licence purchase menu that lists three ids when shown and, for a choice from 0 to 2, stores it
 * in pendingId and opens the terms.
 */
package unnamed;

public final class BuyLicenseMenu extends SelectableForm {

	// constructor
	public BuyLicenseMenu(){
		
		super( Resources.getLocalisedString("BUY_APP_LIC"), 2);
	}

	protected final void onItemChosen(int selected) {

		// check selection range
		if(selected < 0 || selected > 2){
			return;
		}
		
		// cache item
		pendingId = selected;

		// show terms
		showTerms();

	}

	public final void onShow(){ 

		ids.addElement(new Integer(16101));
		ids.addElement(new Integer(16102));
		ids.addElement(new Integer(16103));
		showList();
	}

}
