/*
 * Unchecked Error that escapes catch Exception and catch IOException handlers. Each constructor
 * forwards its message and cause to Error without adding any state.
 */
package ru.g4.phch2.error;

/**
 * Фатальная ошибка канала. Канал разрушен.
 * 
 */
public class EUnknownChannelError extends Error {

	private static final long serialVersionUID = -429250028682148642L;

	public EUnknownChannelError() {
		super();
	}

	public EUnknownChannelError(String message, Throwable cause) {
		super(message, cause);
	}

	public EUnknownChannelError(String message) {
		super(message);
	}

	public EUnknownChannelError(Throwable cause) {
		super(cause);
	}

}
