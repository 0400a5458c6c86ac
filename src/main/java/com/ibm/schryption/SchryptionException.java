package com.ibm.schryption;

/** 
 * Signals that an unexpected exception has occurred in Schryption Services.
 *
 * It may be initialized with a detailed message. 
 */
public class SchryptionException extends Exception {

	/**
	 * Constructs an <code>SchryptionException</code> with <code>null</code>
	 * as its error detail message.
	 */
	public SchryptionException() {
	    super();
	}

	/**
	 * Constructs an <code>SchryptionException</code> with the specified detail message.
	 *
	 * @param s the detail message
	 */
	public SchryptionException(String s) {
	    super(s);
	}

}
