/*
 * A running control sum, fed one byte at a time or from array ranges.
 */
package ru.g4.phch2.crc;

public interface IControlSumCalculator {

	public void addByte(int b);

	public void addBytes(byte[] bytes);

	public void addBytes(final byte[] bytes, final int off, final int len);

	public byte[] getControlSum();

}
