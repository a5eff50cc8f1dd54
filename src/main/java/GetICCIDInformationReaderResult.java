/*
 * Holds a reader name plus the ICCID result or exception from a privileged call.
 */
import oms.api.ICCIDInformation;

class GetICCIDInformationReaderResult {
	String readerName;
	ICCIDInformation res;
	Exception ex;
	final CardPolisApplet applet;
	GetICCIDInformationReaderResult(CardPolisApplet applet){
		this.applet = applet;
		readerName = null;
		res = null;
		ex = null;
	}
}
