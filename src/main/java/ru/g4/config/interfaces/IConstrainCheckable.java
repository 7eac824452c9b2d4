package ru.g4.config.interfaces;

/**
 * Объект, умеющий проверить целостность своих настроек
 */
public interface IConstrainCheckable {

	/**
	 * Проверка целостности настроек. Валит исключение если что-то не так.
	 */
	void checkConstrains() throws Throwable;
}
