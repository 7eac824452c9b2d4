/*
 * InterruptedIOException subclass; it offers only no-argument and message constructors, with no
 * cause.
 */
package ru.g4.phch2.error;

import java.io.InterruptedIOException;

public class ETimeOutException extends InterruptedIOException {

	private static final long serialVersionUID = 11572768425462626L;

	public ETimeOutException() {
		super();
	}

	public ETimeOutException(String message) {
		super(message);
	}

}
