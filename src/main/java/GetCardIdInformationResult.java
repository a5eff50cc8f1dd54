/*
 * Holds the card-ID result or exception from a privileged call without a reader name.
 */
import oms.api.CardIDInformation;

class GetCardIdInformationResult {
	CardIDInformation res;
	Exception ex;
	final CardPolisApplet applet;
	GetCardIdInformationResult(CardPolisApplet applet){
		this.applet = applet;
		res = null;
		ex = null;
	}
}
