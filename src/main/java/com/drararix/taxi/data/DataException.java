package com.drararix.taxi.data;

/**
 * Thrown when the taxi central can't be reached or gives an answer that can't be read.
 */
public class DataException extends Exception {

	private static final long serialVersionUID = 1L;

	public DataException(String message) {
		super(message);
	}

	public DataException(String message, Throwable cause) {
		super(message, cause);
	}
}
