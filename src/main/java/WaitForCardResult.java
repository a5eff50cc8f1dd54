/**
 * Holds a timeout, a card-wait result that defaults to false, and any exception.
 */
class WaitForCardResult {
	int ms;
	boolean res;
	Exception ex;
	final CardPolisApplet applet;
	WaitForCardResult(CardPolisApplet applet){
		this.applet = applet;
		ms = 0;
		res = false;
		ex = null;
	}
}
