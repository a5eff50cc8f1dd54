/**
 * Holds a reader name, a timeout, a card-wait result that defaults to false, and any exception.
 */
class WaitForCardReaderResult {
	String readerName;
	int ms;
	boolean res;
	Exception ex;
	final CardPolisApplet applet;
	WaitForCardReaderResult(CardPolisApplet applet){
		this.applet = applet;
		ms = 0;
		res = false;
		ex = null;
	}
}
