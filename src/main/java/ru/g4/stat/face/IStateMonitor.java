package ru.g4.stat.face;

/**
 * Монитор состояния объекта
 */
public interface IStateMonitor {

	void setState(String state);

	String getState();
}
