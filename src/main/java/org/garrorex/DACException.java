package org.garrorex;

/**
 * DACException is a general exception class which may be thrown by any
 * component in the system. 
 */
public class DACException extends Exception {
	/**
	 * JMS failures in the broker are wrapped in this type, so callers catch one checked exception.
	 */
	private static final long serialVersionUID = 1L;

	public DACException() {
		super();
	}
	
	public DACException(final String message, final Throwable cause) {
		super(message, cause);
	}

	public DACException(final String message) {
		super(message);
	}

	public DACException(final Throwable cause) {
		super(cause);
	}
}
