/*
 * IOException subclass, so it passes through I/O method signatures and IOException handlers. The
 * constructors forward their message and cause unchanged.
 */
package ru.g4.phch2.error;

import java.io.IOException;

public class EReadPacketException extends IOException {

	private static final long serialVersionUID = 408835556670072670L;

	public EReadPacketException() {
		super();
	}

	public EReadPacketException(String message, Throwable cause) {
		super(message, cause);
	}

	public EReadPacketException(String message) {
		super(message);
	}

	public EReadPacketException(Throwable cause) {
		super(cause);
	}

}
