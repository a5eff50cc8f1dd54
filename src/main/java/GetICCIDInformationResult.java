/*
 * Holds the ICCID result or exception from a privileged call without a reader name.
 */
import oms.api.ICCIDInformation;

class GetICCIDInformationResult {
	ICCIDInformation res;
	Exception ex;
	final CardPolisApplet applet;
	GetICCIDInformationResult(CardPolisApplet applet){
		this.applet = applet;
		res = null;
		ex = null;
	}
}
