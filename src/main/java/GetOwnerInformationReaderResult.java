/*
 * Holds a reader name plus the owner result or exception from a privileged call.
 */
import oms.api.OwnerInformation;

class GetOwnerInformationReaderResult {
	String readerName;
	OwnerInformation res;
	Exception ex;
	final CardPolisApplet applet;
	GetOwnerInformationReaderResult(CardPolisApplet applet){
		this.applet = applet;
		readerName = null;
		res = null;
		ex = null;
	}
}
