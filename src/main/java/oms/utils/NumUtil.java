/*
 * Gives a byte's unsigned value: masking with 0xff turns -1 into 255.
 */
package oms.utils;

public class NumUtil {

	public static int getUnsignedValue(byte b) {
		return b & 0xff;
	}
}
