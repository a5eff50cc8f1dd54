/*
 * Holds a reader name plus the card-ID result or exception from a privileged call.
 */
import oms.api.CardIDInformation;

class GetCardIdInformationReaderResult {
	String readerName;
	CardIDInformation res;
	Exception ex;
	final CardPolisApplet applet;
	GetCardIdInformationReaderResult(CardPolisApplet applet){
		this.applet = applet;
		readerName = null;
		res = null;
		ex = null;
	}
}
