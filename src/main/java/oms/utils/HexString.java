package oms.utils;

import java.util.HexFormat;

public class HexString {

	// Upper-case hex digits, one pair per byte, separated by single spaces: "5F 26".
	public static String hexify(byte[] data) {
		if (data == null)
			return "null";
		return HexFormat.ofDelimiter(" ").withUpperCase().formatHex(data);
	}

	// White space anywhere is skipped, so joined hexify results parse as one array.
	public static byte[] parseHexString(String hexString) {
		return HexFormat.of().parseHex(hexString.replaceAll("\\s", ""));
	}
}
