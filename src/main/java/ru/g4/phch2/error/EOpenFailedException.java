/*
 * IOException subclass, so callers that handle IOException already handle it. Its four
 * constructors pass message and cause through unchanged.
 */
package ru.g4.phch2.error;

import java.io.IOException;

public class EOpenFailedException extends IOException {

	private static final long serialVersionUID = -5577643905515201072L;

	public EOpenFailedException() {
		super();
	}

	public EOpenFailedException(String message, Throwable cause) {
		super(message, cause);
	}

	public EOpenFailedException(Throwable e) {
		super(e);
	}

	public EOpenFailedException(String msg) {
		super(msg);
	}

}
