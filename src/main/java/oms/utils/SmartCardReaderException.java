/*
 * Checked exception for reader failures that also prints its message to standard output when it is
 * created.
 */
package oms.utils;

public class SmartCardReaderException extends Exception {

	private static final long serialVersionUID = 1L;

	public SmartCardReaderException(String description) {
		super(description);
		System.out.println(description);
	}

}
