package ru.g4.utils.log;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Вспомогательные функции журналирования
 */
public class LoggingUtils {

	/**
	 * @return исключение со стеком вызовов в виде текста
	 */
	public static String dumpThrowable(Throwable e) {
		StringWriter writer = new StringWriter();
		e.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}
}
