package ru.g4.phch2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import ru.g4.phch2.error.EChannelClosedException;
import ru.g4.phch2.factory.ChannelParameters;

/**
 * Аннотация коммуникационного канала. Служит для абстрагирования от конркетики
 * связи. Все ресурсы управлений (чтение и запись) осуществляется через классы
 * потоков InputStream, OutputStream 
 */
public interface IPhysicalChannel {
	
	/**
	 * Коммуникационный поток для чтения
	 * @return
	 */
	InputStream in();
	
	/**
	 * таймаут на чтение
	 * @param timeout - актуальное значение таймаута
	 */
	void setReadTimeout(long timeout) throws IOException;
	
	/**
	 * @return актуальное значение таймаута
	 */
	long getReadTimeout();
	
	/**
	 * Коммуникационный поток для записи
	 * @return
	 */
	OutputStream out();
	
	/**
	 * Функция регистрации автосброса буфера при записи.
	 * @param autoflush - true - значит автосброс, false - НЕ автосброс.
	 */
	void setWriteAutoflush(boolean autoflush) throws IOException;
	
	/**
	 * Информация о состоянии автосброса
	 * @return состояние автосброса. true - активен
	 */
	boolean isWriteAutoflush();
	
	/**
	 * Закрыть канал и освобоить все ресурсы (без возможности), по всем вопросам неработоспособности возвращать
	 * ошибки!!!
	 */
	void close() throws IOException;
	
	/**
	 * Канал открыт
	 * @return
	 */
	boolean isOpen();
	
	/**
	 * Канал связи между обоими сторонами установлен
	 * @return
	 */
	boolean isConnected();
	
	/**
	 * Функция открытие канала (канал НЕ в работоспособном состоянии невидим ни как)
	 */
	void open() throws IOException;

	/**
	 * Получение ссылки на параметры канала
	 * @return
	 */
	ChannelParameters getParameters();
	
	/**
	 * Переподключение (даже если функция не определена для ресура)
	 */
	void reset();
	
	/**
	 * Ждать (синхронный этап) резидентного соединения
	 * 
	 * @param timeout - таймаут на ожидание в милисекундах
	 */
	boolean waitConnection(long timeout) throws EChannelClosedException, InterruptedException;
	
	/**
	 * Ждать (синхронный этап) резидентного соединения
	 */
	void waitConnection() throws EChannelClosedException, InterruptedException;
		
}
