/**
 * Holds the reader list or the exception caught while fetching it.
 */
class GetReadersListResult {
	String[] res;
	Exception ex;
	final CardPolisApplet applet;
	GetReadersListResult(CardPolisApplet applet){
		this.applet = applet;
		res = null;
		ex = null;
	}
}
