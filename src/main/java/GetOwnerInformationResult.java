/*
 * Holds the owner result or exception from a privileged call without a reader name.
 */
import oms.api.OwnerInformation;

class GetOwnerInformationResult {
	OwnerInformation res;
	Exception ex;
	final CardPolisApplet applet;
	GetOwnerInformationResult(CardPolisApplet applet){
		this.applet = applet;
		res = null;
		ex = null;
	}
}
