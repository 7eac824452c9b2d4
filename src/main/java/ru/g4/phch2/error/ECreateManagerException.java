package ru.g4.phch2.error;

/**
 * Extends Throwable directly, so it is checked, and neither catch Exception nor catch Error will
 * catch it. The constructors only forward their arguments.
 */
public class ECreateManagerException extends Throwable {

	private static final long serialVersionUID = 4102268881240794883L;

	public ECreateManagerException() {
		super();
	}

	public ECreateManagerException(String message, Throwable cause) {
		super(message, cause);
	}

	public ECreateManagerException(String message) {
		super(message);
	}

	public ECreateManagerException(Throwable cause) {
		super(cause);
	}

}
