/*
 * Holds a reader name plus the IMO result or exception from a privileged call.
 */
import oms.api.IMOInformation;

class GetIMOInformationReaderResult {
	String readerName;
	IMOInformation res;
	Exception ex;
	final CardPolisApplet applet;
	GetIMOInformationReaderResult(CardPolisApplet applet){
		this.applet = applet;
		readerName = null;
		res = null;
		ex = null;
	}
}
