package com.ibm.schryption;

/**
 * Signals that a byte lies outside 0..127, the values that a Schryption key
 * and a schrypted text may hold.
 */
public class MalformedByteException extends SchryptionException {

	/**
	 * Constructs a <code>MalformedByteException</code> with the specified detail message.
	 *
	 * @param s the detail message
	 */
	public MalformedByteException(String s) {
	    super(s);
	}

}
