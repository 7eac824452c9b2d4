/*
 * Subclass of IOException, so any handler that catches IOException also catches it. Each
 * constructor just passes its message and cause to IOException.
 */
package ru.g4.phch2.error;

import java.io.IOException;

public class EChannelClosedException extends IOException {

	private static final long serialVersionUID = -8148247713196667775L;

	public EChannelClosedException() {
		super();
	}

	public EChannelClosedException(String message, Throwable cause) {
		super(message, cause);
	}

	public EChannelClosedException(String message) {
		super(message);
	}

	public EChannelClosedException(Throwable cause) {
		super(cause);
	}

}
