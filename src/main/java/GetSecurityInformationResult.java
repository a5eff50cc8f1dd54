/*
 * Holds a reader name plus the security result or exception from a privileged call.
 */
import oms.api.SecurityInformation;

class GetSecurityInformationResult {
	String readerName;
	SecurityInformation res;
	Exception ex;
	final CardPolisApplet applet;
	GetSecurityInformationResult(CardPolisApplet applet){
		this.applet = applet;
		readerName = null;
		res = null;
		ex = null;
	}
}
