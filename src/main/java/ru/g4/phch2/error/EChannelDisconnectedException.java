/*
 * Extends IOException, so it travels through I/O signatures and IOException handlers. Each
 * constructor forwards its message and cause to the superclass unchanged.
 */
package ru.g4.phch2.error;

import java.io.IOException;

public class EChannelDisconnectedException extends IOException {

	private static final long serialVersionUID = -5841173169547732645L;

	public EChannelDisconnectedException() {
		super();
	}

	public EChannelDisconnectedException(String message, Throwable cause) {
		super(message, cause);
	}

	public EChannelDisconnectedException(String message) {
		super(message);
	}

	public EChannelDisconnectedException(Throwable cause) {
		super(cause);
	}

}
