/*
 * Holds a reader name plus the polis result or exception from getPolisInformation.
 */
import oms.api.PolisInformation;

class GetPolisInformationResult {
	String readerName;
	PolisInformation res;
	Exception ex;
	final CardPolisApplet applet;
	GetPolisInformationResult(CardPolisApplet applet){
		this.applet = applet;
		readerName = null;
		res = null;
		ex = null;
	}
}
