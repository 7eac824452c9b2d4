package ru.g4.utils;

/**
 * Представление байтов в шестнадцатеричном виде
 */
public class HEXUtils {

	public static String toString(byte[] data) {
		return toString(data, 0, data.length);
	}

	/**
	 * @return байты через пробел, например "0A FF 10"
	 */
	public static String toString(byte[] data, int off, int len) {
		StringBuilder result = new StringBuilder(len * 3);
		for (int i = off; i < off + len; i++) {
			if (i > off) {
				result.append(' ');
			}
			result.append(String.format("%02X", data[i] & 0xff));
		}
		return result.toString();
	}
}
