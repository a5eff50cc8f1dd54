/*
 * Holds the IMO result or exception from a privileged call without a reader name.
 */
import oms.api.IMOInformation;

class GetIMOInformationResult {
	IMOInformation res;
	Exception ex;
	final CardPolisApplet applet;
	GetIMOInformationResult(CardPolisApplet applet){
		this.applet = applet;
		res = null;
		ex = null;
	}
}
