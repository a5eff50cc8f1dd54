/*
 * Stand-in for the web page that hosts CardPolisApplet: does what the page's script does. It creates
 * the applet, lists the readers, reads the policy from the reader named by the first argument (else
 * the first reader) and prints every public field of what comes back.
 */
import java.lang.reflect.Field;

import oms.utils.HexString;

public class HostPage {

	public static void main(String[] args) throws Exception {
		CardPolisApplet applet = new CardPolisApplet();
		applet.init();
		String[] readers = applet.getReadersList();
		for (String reader : readers)
			System.out.println("reader: " + reader);
		print("polis", applet.getPolisInformation(args.length > 0 ? args[0] : readers[0]));
		applet.destroy();
	}

	// Objects of the API print field by field; anything else, byte arrays in hex, as it is.
	static void print(String name, Object o) throws IllegalAccessException {
		if (o != null && o.getClass().getPackageName().equals("oms.api")) {
			for (Field f : o.getClass().getFields())
				print(name + "." + f.getName(), f.get(o));
		} else
			System.out.println(name + " = " + (o instanceof byte[] ? HexString.hexify((byte[]) o) : o));
	}
}
