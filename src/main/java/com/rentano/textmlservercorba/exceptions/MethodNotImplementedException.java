/*
 * Unchecked exception with empty and message constructors, so callers need not declare it.
 */
package com.rentano.textmlservercorba.exceptions;

public class MethodNotImplementedException extends RuntimeException {
	
	public MethodNotImplementedException() {
		super();
	}
	
	public MethodNotImplementedException(String msg) {
		super(msg);
	}

}
