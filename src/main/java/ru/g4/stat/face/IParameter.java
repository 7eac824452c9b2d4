/*
 * Holds a single long value that each set call overwrites.
 */
package ru.g4.stat.face;

/**
 * Значение параметра
 */
public interface IParameter {

	void setValue(long value);

	long getValue();
}
