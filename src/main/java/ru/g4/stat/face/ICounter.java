/*
 * Event counter that can be raised by one or by any delta.
 */
package ru.g4.stat.face;

/**
 * Счётчик событий
 */
public interface ICounter {

	void inc();

	void inc(long delta);

	long getValue();
}
