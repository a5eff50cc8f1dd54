/**
 * Holds a reader name and any exception from initialising that reader; there is no result value.
 */
class InitReaderResult {
	String readerName;
	Exception ex;
	final CardPolisApplet applet;
	InitReaderResult(CardPolisApplet applet){
		this.applet = applet;
		readerName = null;
		ex = null;
	}
}
