/*
 * Checked exception that carries only a message text, used for configuration errors.
 */
package ru.g4.config.ex;

/**
 * Ошибка конфигурации
 */
public class EConfigurationException extends Exception {

	private static final long serialVersionUID = -2409152742386155017L;

	public EConfigurationException(String message) {
		super(message);
	}
}
