/*
 * Drives a dial-up modem on a serial port with AT commands through the RXTX library and exposes
 * the established call as a byte stream channel. After open, a background ConnectionThread opens
 * the port whenever serialPort is null, and connect configures it, registers this object as the
 * event listener, then sends the init string and dials. For each command the shared semaphore is
 * drained, the text is written, and the caller waits on it; serialEvent calls readData, which
 * stores the reply in answer and releases the semaphore if the state was EXECUTE_COMMAND. In
 * WAIT_DATA, incoming bytes go into memoryQueue for the read methods instead, and a bare "no
 * carrier" or "error" closes the port. Every available, flush, read, skip and write call first
 * goes through checkInitAndCall, so initialisation and dialling are retried lazily from the
 * caller's thread too.
 */
package ru.g4.phch2;

import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;
import gnu.io.UnsupportedCommOperationException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.TooManyListenersException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import ru.g4.phch2.error.EChannelDisconnectedException;
import ru.g4.phch2.error.EOpenFailedException;
import ru.g4.phch2.error.ETimeOutException;
import ru.g4.phch2.factory.ChannelParameters;
import ru.g4.phch2.parameters.DataBits;
import ru.g4.phch2.parameters.ParityCheck;
import ru.g4.phch2.parameters.StopBits;
import ru.g4.utils.log.LoggingUtils;

public class COMModemClientChannel extends AbstractChannel implements SerialPortEventListener {
	private enum PortState {
		EXECUTE_COMMAND, WAIT_DATA
	}

	/**
	 * Upper bound in milliseconds on waiting for a reply to one AT command in executeCommand;
	 * defaults to 5000 when the system property is absent.
	 */
	private long sendCommandTimeout = Long.parseLong(System.getProperty("ru.rtec.test.com.modem.send_command_timeout", "5000"));
	/**
	 * Upper bound in milliseconds on waiting for the reply to a dial command in call, default
	 * 45000.
	 */
	private long callTimeout = Long.parseLong(System.getProperty("ru.rtec.test.com.modem.call_timeout", "45000"));
	/**
	 * True until open and again after close; every stream operation throws while it is set,
	 * independent of the port's real state.
	 */
	private boolean stopped = true;
	/**
	 * Zero or negative means read blocks until at least one byte arrives; a positive value makes
	 * read poll and give up with ETimeOutException.
	 */
	private long readTimeout = -1;
	private boolean autoFlush = false;

	/**
	 * Filled by the serial event thread in readData while in WAIT_DATA and drained by the read
	 * methods, so it decouples the port's event delivery from caller reads.
	 */
	private volatile BlockingQueue<Byte> memoryQueue = new LinkedBlockingQueue<Byte>();
	private String portName;
	private int speed;
	private DataBits dataBits;
	private StopBits stopBits;
	private ParityCheck parityCheck;
	private volatile SerialPort serialPort;
	private volatile InputStream portInputStream;
	private volatile OutputStream portOutputStream;
	/**
	 * Starts with no permits; readData releases one after each chunk received in command mode, and
	 * every command drains it first so a stale permit cannot satisfy the next wait.
	 */
	private Semaphore semaphore = new Semaphore(0);
	private String phoneNumber;
	// Это - только для данной реализации
	private final String selfInitString = "q0e0m0v1";
	private String initString;
	private ModemParameters params;

	/**
	 * Last reply received in command mode; readData nulls it at the start of every chunk, and
	 * waiters read it only after the semaphore wait.
	 */
	private String answer = null;
	/**
	 * Chooses how readData treats incoming bytes: as a command reply or as call data.
	 */
	private PortState state = PortState.EXECUTE_COMMAND; // Режим работы

	/**
	 * Set once the init command returned OK; resetPort clears it so a reopened port is initialised
	 * again.
	 */
	private boolean initStringSended = false;
	/**
	 * True after a successful dial; checkInitAndCall dials again whenever it is false.
	 */
	private boolean dialUp = false;
	private ConnectionThread connectThread;

	public COMModemClientChannel(ModemParameters params) {
		super(params);
		// Port name is built from the number, e.g. port 3 gives "COM3".
		this.portName = "COM" + params.getPortNumber();
		this.speed = params.getSpeed();
		this.dataBits = params.getDataBits();
		this.stopBits = params.getStopBits();
		this.parityCheck = params.getParityCheck();
		this.phoneNumber = params.getPhoneNumber();
		this.initString = params.getInitString();
		this.params = params;
	}

	public COMModemClientChannel(int portNumber, int speed, DataBits dataBits, StopBits stopBits, ParityCheck parityCheck, String phoneNumber,
			String initString) {
		// ModemParameters takes initString before phoneNumber, the reverse of this constructor's
		// order.
		this(new ModemParameters(portNumber, speed, dataBits, stopBits, parityCheck, initString, phoneNumber));
	}

	/*
	 * SerialPortEventListener realization area
	 */

	@Override
	public void serialEvent(SerialPortEvent event) {
		initLoggerParameters();
		int eventType = event.getEventType();
		// Only DATA_AVAILABLE does work; the other line events are only logged.
		switch (eventType) {
		case SerialPortEvent.DATA_AVAILABLE:
			readData();
			break;
		case SerialPortEvent.OUTPUT_BUFFER_EMPTY:
		case SerialPortEvent.BI:
		case SerialPortEvent.CD:
		case SerialPortEvent.CTS:
		case SerialPortEvent.DSR:
		case SerialPortEvent.FE:
		case SerialPortEvent.OE:
		case SerialPortEvent.PE:
		case SerialPortEvent.RI:
			log.debug("Событие: " + eventType);
			break;
		}
	}

	public void hangUp() {
		initLoggerParameters();
		boolean executeCommand = true;
		// State must switch to command mode before "+++" so readData treats the modem's reply as
		// an answer and releases the semaphore.
		if (PortState.WAIT_DATA.equals(state)) {
			// Скорее всего звонок у нас сейчас
			state = PortState.EXECUTE_COMMAND; // Нужно перейти в исполнение команд
			executeCommand = executeCommand("+++");
			if (!executeCommand) {
				// Не сразу удалось - ждём ответ ещё до 5 секунд
				try {
					semaphore.tryAcquire(5, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				log.debug("answer = " + answer);
				// A reply that arrived after executeCommand's own wait expired still lands in
				// answer, so a late "OK" counts as a successful escape. If the escape never
				// succeeds, "ath" is not sent and dialUp is left as it was.
				if (answer != null && answer.toLowerCase().contains("ok")) {
					executeCommand = true;
				}
			}
		}
		if (executeCommand) {
			executeCommand("ath\r\n");
			dialUp = false;
		}
	}

	/**
	 * Forces the next checkInitAndCall to dial again and makes readData treat incoming bytes as
	 * command replies.
	 */
	private void resetDialUp() {
		dialUp = false;
		state = PortState.EXECUTE_COMMAND; // Нужно перейти в исполнение команд
	}

	/**
	 * Nulling serialPort is what makes ConnectionThread reopen the port on its next pass; errors
	 * from close are only logged.
	 */
	private synchronized void resetPort() {
		initLoggerParameters();
		resetDialUp();
		initStringSended = false;
		portInputStream = null;
		portOutputStream = null;
		memoryQueue.clear();
		if (serialPort != null) {
			try {
				serialPort.close();
			} catch (Throwable ex) {
				log.info("Ошибка закрытия порта\n" + ex);
			}
		}
		serialPort = null;
	}

	/**
	 * Dials phoneNumber while the state is still EXECUTE_COMMAND, so the CONNECT reply is captured
	 * in answer. A timeout is only logged and the answer is still checked, which fails when
	 * nothing arrived.
	 */
	private boolean call() {
		initLoggerParameters();
		log.debug("call " + phoneNumber);
		// Команда - позвонить
		try {
			semaphore.drainPermits();
			sendToPort(("atd" + phoneNumber + "\r\n").getBytes());
		} catch (IOException ex) {
			log.info("Ошибка отправки команды на звонок " + ex.toString());
			return false;
		}
		// Нужно ждать соединения.
		try {
			boolean tryAcquire = semaphore.tryAcquire(callTimeout, TimeUnit.MILLISECONDS); // ожидание события о соединении в
																							// течении callTimeout
			if (tryAcquire == false) {
				// Не удалось дождаться
				log.info("Вышел таймаут выполнения звонка.");
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return false;
		}

		log.debug("answer = " + answer);
		if (answer != null && answer.toLowerCase().contains("connect")) {
			// Звонок прошёл, подождём сигнал DCD в 1
			try {
				// Polls carrier detect up to ten times 100 ms apart, about one second, and
				// switches to data mode even if the signal never rises.
				for (int i = 0; i < 10; i++) {
					if (!serialPort.isCD()) {
						Thread.sleep(100);
					} else {
						break; // OK !
					}
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			state = PortState.WAIT_DATA;
			dialUp = true;
			return true;
		} else {
			// Звонок не прошёл
			// Report error to log
			log.info("Не удалось позвонить - " + answer);
			return false;
		}

	}

	/**
	 * Owner name is the class name and open waits at most 2000 ms for the port. Streams are
	 * fetched before the listener is registered so readData finds portInputStream set. On
	 * PortInUseException only serialPort is cleared; the later failures close the port through
	 * resetPort. Every failure is rethrown to ConnectionThread.
	 */
	private synchronized void connect() throws NoSuchPortException, PortInUseException, UnsupportedCommOperationException, IOException,
			TooManyListenersException {
		initLoggerParameters();
		log.info("connect");
		try {
			CommPortIdentifier portIdentifier = CommPortIdentifier.getPortIdentifier(portName);
			serialPort = (SerialPort) portIdentifier.open(this.getClass().getName(), 2000); // 2 sec timeout
			int rxtxDataBits = getDataBits(dataBits);
			int rxtxStopBits = getStopBits(stopBits);
			int rxtxParityCheck = getParityCheck(parityCheck);
			serialPort.setSerialPortParams(speed, rxtxDataBits, rxtxStopBits, rxtxParityCheck);
			serialPort.enableReceiveTimeout(100); // иначе read в readData блокируется и не возвращает 0
			portOutputStream = serialPort.getOutputStream();
			portInputStream = serialPort.getInputStream();
			serialPort.setDTR(true);
			serialPort.setRTS(true);
			serialPort.notifyOnDataAvailable(true);
			serialPort.addEventListener(this);

			log.debug("success open port");
		} catch (NoSuchPortException e) {
			log.info("Ошибка открытия порта " + portName + " - нет такого порта");
			e.printStackTrace();
			throw e;
		} catch (PortInUseException e) {
			log.info("Ошибка открытия порта " + portName + " - порт уже используется");
			e.printStackTrace();
			serialPort = null;
			throw e;
		} catch (UnsupportedCommOperationException e) {
			log.info("Ошибка открытия порта " + portName + " - неподдерживаемая операция во время установки параметров порта.");
			e.printStackTrace();
			resetPort();
			throw e;
		} catch (IOException e) {
			log.info("Ошибка открытия порта " + portName + " - не удалось получить потоки. " + e.getMessage());
			e.printStackTrace();
			resetPort();
			throw e;
		} catch (TooManyListenersException e) {
			log.info("Ошибка открытия порта " + portName + " - слишком много слушателей. " + e.getMessage());
			e.printStackTrace();
			resetPort();
			throw e;
		}

		checkInitAndCall();
	}

	/**
	 * Returns true only when the init string was accepted and a call is up. E.g. after a fresh
	 * connect, init OK, then a successful dial, gives true; a failed init gives false, and the
	 * stream operations then throw "device unavailable". Being synchronized, it keeps
	 * ConnectionThread and caller threads from dialling at the same time.
	 */
	private synchronized boolean checkInitAndCall() {
		initLoggerParameters();
		boolean executeCommand = true;
		if (initStringSended == false) {
			state = PortState.EXECUTE_COMMAND;
			executeCommand = executeCommand("at" + selfInitString + initString + "\r\n");
			log.debug("result initString = " + executeCommand);
			if (executeCommand) {
				initStringSended = true;
			}
		}
		if (initStringSended && (dialUp == false)) {
			call();
		}
		return (initStringSended && dialUp);
	}

	/**
	 * Success means a reply arrived within sendCommandTimeout and contains "ok" in any case. A
	 * send failure closes the port; a timeout drops the call state so the next checkInitAndCall
	 * dials again.
	 */
	private boolean executeCommand(String command) {
		initLoggerParameters();
		log.debug("executeCommand " + command);
		try {
			semaphore.drainPermits();
			sendToPort(command.getBytes()); // Отправка в COM порт команды
		} catch (IOException e) {
			log.info("Ошибка отправки команды модему " + e.toString());
			resetPort(); // Пересоздаём подключение
			return false; // выход
		}
		try {
			boolean tryAquire = semaphore.tryAcquire(sendCommandTimeout, TimeUnit.MILLISECONDS);
			log.debug("tryAquire = " + tryAquire);
			if (tryAquire == false) {
				// таймаут вышел, считаем что не сработало
				dialUp = false; // Что-то на модеме шалит - его нужно сбросить.
				state = PortState.EXECUTE_COMMAND;
				log.info("Вышел таймаут выполнения команды");
				return false;
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return false;
		}
		// Проверяем ответ на наличие OK
		log.debug("answer = " + answer);
		if (answer != null && answer.toLowerCase().contains("ok")) {
			return true;
		} else {
			return false;
		}
	}

	private void sendToPort(byte[] data) throws IOException {
		// The stream is null before connect finishes or after resetPort.
		if (portOutputStream != null) {
			portOutputStream.write(data);
		} else {
			throw new IOException("Устройство недоступно");
		}
	}

	private void readData() {
		initLoggerParameters();
		// Mode at entry decides the semaphore release in finally, so a waiter in command mode is
		// always woken, even when reading fails.
		PortState currentState = state;
		answer = null;
		try {
			byte[] readBuffer = new byte[256];
			int numBytes;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			InputStream in = portInputStream;
			if (in == null) {
				throw new EChannelDisconnectedException("Канал не подключен.");
			}
			// The 100 ms receive timeout set in connect makes read return 0 once the line is idle,
			// which ends this loop and gathers the whole burst into out.
			while ((numBytes = in.read(readBuffer)) > 0) {
				byte[] data = new byte[numBytes];
				System.arraycopy(readBuffer, 0, data, 0, numBytes);
				log.debug("Получены данные " + Arrays.toString(data));
				log.debug("\t" + new String(data));
				out.write(readBuffer, 0, numBytes);
			}
			if (numBytes < 0) {
				throw new IOException("Поток закончился");
			}
			byte[] data = out.toByteArray();

			if (PortState.EXECUTE_COMMAND.equals(state)) {
				// Если ожидаем ответа на команду - то запишем это всё во флаг
				answer = new String(data);
			} else {
				// По идее это уже данные
				log.debug("DCD = " + serialPort.isCD());
				String stringAnswer = new String(data).toLowerCase();
				stringAnswer = stringAnswer.replace("\n", "");
				stringAnswer = stringAnswer.replace("\r", "");

				// Matches only when the entire chunk is that text after lowercasing and removing
				// CR/LF, e.g. "\r\nNO CARRIER\r\n" becomes "no carrier"; the same text mixed with
				// data is queued as data.
				if ("no carrier".equals(stringAnswer) || "error".equals(stringAnswer)) {
					// Сброс звонка!
					log.info("Зафиксирован разрыв связи  " + stringAnswer);
					resetPort(); // Обрыв связи!
				} else {

					for (int i = 0; i < data.length; i++) {
						try {
							memoryQueue.put(data[i]);
						} catch (InterruptedException e) {
							Thread.currentThread().interrupt();
						}
					}
				}
			}
		} catch (IOException e) {
			log.warn("Ошибка при чтении из порта: " + e.toString());
			// Возможно, проблемы? Сбросим флаг и начнём всё заново.
			resetDialUp();
		} finally {
			// In data mode no permit is released, because no command is waiting.
			if (PortState.EXECUTE_COMMAND.equals(currentState)) {
				semaphore.release();
			}

		}
	}

	/**
	 * Maps the channel enum to RXTX constants, falling back to 8 data bits.
	 */
	private int getDataBits(DataBits dataBits) {
		int rxtxDataBits = 0x0;
		switch (dataBits) {
		case DATA_BITS_7:
			rxtxDataBits = SerialPort.DATABITS_7;
			break;
		case DATA_BITS_8:
			rxtxDataBits = SerialPort.DATABITS_8;
			break;
		default:
			rxtxDataBits = SerialPort.DATABITS_8;
			break;
		}
		return rxtxDataBits;
	}

	/**
	 * Maps the stop bit setting, falling back to one stop bit.
	 */
	private int getStopBits(StopBits stopBits) {
		int rxtxStopBits = 0x0;
		switch (stopBits) {
		case STOP_BITS_1:
			rxtxStopBits = SerialPort.STOPBITS_1;
			break;
		case STOP_BITS_2:
			rxtxStopBits = SerialPort.STOPBITS_2;
			break;
		default:
			rxtxStopBits = SerialPort.STOPBITS_1;
			break;
		}
		return rxtxStopBits;
	}

	/**
	 * Maps the parity setting, falling back to no parity.
	 */
	private int getParityCheck(ParityCheck parityCheck) {
		int rxtxParityCheck = 0x0;
		switch (parityCheck) {
		case PARITY_CHECK_EVEN:
			rxtxParityCheck = SerialPort.PARITY_EVEN;
			break;
		case PARITY_CHECK_MARK:
			rxtxParityCheck = SerialPort.PARITY_MARK;
			break;
		case PARITY_CHECK_NONE:
			rxtxParityCheck = SerialPort.PARITY_NONE;
			break;
		case PARITY_CHECK_ODD:
			rxtxParityCheck = SerialPort.PARITY_ODD;
			break;
		case PARITY_CHECK_SPACE:
			rxtxParityCheck = SerialPort.PARITY_SPACE;
			break;
		default:
			rxtxParityCheck = SerialPort.PARITY_NONE;
			break;
		}
		return rxtxParityCheck;
	}

	/*
	 * ModemChannel realization area
	 */

	@Override
	public ChannelParameters getParameters() {
		return params;
	}

	@Override
	public boolean isOpen() {
		// Reflects only open and close calls, not whether the port or a call is up; isConnected
		// reports the port streams instead.
		return !stopped;
	}

	@Override
	protected int available() throws IOException {
		// Reports only bytes already moved into memoryQueue, after making sure the modem is
		// initialised and dialled.
		if (stopped) {
			throw new IOException("Канал закрыт");
		}
		if (checkInitAndCall()) {
			return memoryQueue.size();
		} else {
			throw new IOException("Устройство недоступно");
		}
    }

    @Override
	protected void flush() throws IOException {
    	if (stopped) {
    		throw new IOException("Канал закрыт");
    	}
		// When init or dialling fails, this returns without flushing, whereas read and write
		// throw.
		if (checkInitAndCall()) {
			OutputStream out = portOutputStream;
			if (out == null) {
				throw new EChannelDisconnectedException("Канал не подключен.");
			}
			out.flush();
		}
    }

    @Override
	protected int read(byte[] b, int off, int len) throws IOException {
    	if (stopped) {
    		throw new IOException("Канал закрыт");
    	}
		// Data is served only from memoryQueue and only in WAIT_DATA; in command mode the bytes
		// are replies, not data.
		if (checkInitAndCall()) {
			if (PortState.WAIT_DATA.equals(state)) {
				try {
					// waiting counts nominal 30 ms sleeps, not real time. With readTimeout 100 the
					// loop sleeps at 0, 30, 60 and 90 and throws once waiting reaches 120. When
					// bytes are present it returns at most len, fewer if fewer are queued.
					if (readTimeout > 0) {
						int waiting = 0;
						while (waiting < readTimeout) {
							int availableByteCount = memoryQueue.size();
							if (availableByteCount > 0) {
								if (availableByteCount >= len) {
									for (int i = 0; i < len; i++) {
										try {
											b[off + i] = memoryQueue.take();
										} catch (InterruptedException e) {
											Thread.currentThread().interrupt();
											throw new ETimeOutException("Нить чтения была прервана");
										}
									}
									return len;
								} else {
									for (int i = 0; i < availableByteCount; i++) {
										try {
											b[off + i] = memoryQueue.take();
										} catch (InterruptedException e) {
											Thread.currentThread().interrupt();
											throw new ETimeOutException("Нить чтения была прервана");
										}
									}
									return availableByteCount;
								}
							} else {
								waiting += 30;
								try {
									Thread.sleep(30);
								} catch (InterruptedException e) {
									Thread.currentThread().interrupt();
									throw new ETimeOutException("Нить чтения была прервана при попытке выждать timeout");
								}
							}
						}
						throw new ETimeOutException("Закончился timeout на чтение");
					} else {
						// Without a timeout, up to len queued bytes are returned at once, e.g. len
						// 10 with 4 queued returns 4.
						int availableByteCount = memoryQueue.size();
						if (availableByteCount >= len) {
							for (int i = 0; i < len; i++) {
								try {
									b[off + i] = memoryQueue.take();
								} catch (InterruptedException e) {
									Thread.currentThread().interrupt();
									throw new ETimeOutException("Нить чтения была прервана");
								}
							}
							return len;
						} else {
							if (availableByteCount > 0) {
								for (int i = 0; i < availableByteCount; i++) {
									try {
										b[off + i] = memoryQueue.take();
									} catch (InterruptedException e) {
										Thread.currentThread().interrupt();
										throw new ETimeOutException("Нить чтения была прервана");
									}
								}
								return availableByteCount;
							} else {
								try {
									// Queue is empty, so this blocks until the event thread queues
									// a byte and returns just that one, even if len is larger.
									b[off] = memoryQueue.take();
								} catch (InterruptedException e) {
									Thread.currentThread().interrupt();
									throw new ETimeOutException("Нить чтения была прервана");
								}
								return 1;
							}

						}
					}
				} catch (ETimeOutException e) {
					throw e;
				}
			} else {
				throw new IOException("Устройство находится в состоянии выполнения команды. Чтение данных невозможно!");
			}
		} else {
			throw new IOException("Устройство недоступно");
		}
    }

    @Override
	protected int read(byte[] b) throws IOException {
		return read(b, 0, b.length);
    }

    @Override
	protected int read() throws IOException {
		byte[] b = new byte[1];
		int result = read(b);
		if (result > 0) {
			// Masking returns 0 to 255, so a received 0xFF byte is not confused with -1.
			return b[0] & 0xff;
		} else {
			return result;
		}
    }

    @Override
	protected long skip(long n) throws IOException {
    	if (stopped) {
    		throw new IOException("Канал закрыт");
    	}
		if (checkInitAndCall()) {
			InputStream in = portInputStream;
			if (in == null) {
				throw new EChannelDisconnectedException("Канал не подключен");
			}
			if (PortState.WAIT_DATA.equals(state)) {
				// Skips bytes still in the port's input stream; bytes already moved into
				// memoryQueue are not affected.
				return in.skip(n);
			} else {
				throw new IOException("Устройство находится в состоянии выполнения команды. Выполнить операцию невозможно!");
			}
		} else {
			throw new IOException("Устройство недоступно");
		}
    }

    @Override
	protected void write(byte[] b, int off, int len) throws IOException {
    	if (stopped) {
    		throw new IOException("Канал закрыт");
    	}
		if (checkInitAndCall()) {
			OutputStream out = portOutputStream;
			if (out == null) {
				throw new EChannelDisconnectedException("Канал не подключен.");
			}
			try {
				out.write(b, off, len);
				if (autoFlush) {
					out.flush();
				}
			} catch (IOException e) {
				// Пришла IOException - проблемы с портом. Нужно пересоздать
				this.resetPort();
				throw e;
			}
		} else {
			throw new IOException("Устройство недоступно");
		}
    }

    @Override
	protected void write(int b) throws IOException {
		// Only the low 8 bits of b are written.
		write(new byte[] { (byte) b });
	}

    @Override
	protected void write(byte[] b) throws IOException {
		write(b, 0, b.length);
	}

    @Override
	public synchronized void close() throws IOException {
    	// Stopping the connection thread first keeps it from reopening the port after resetPort
    	// below.
    	if (connectThread != null) {
    		connectThread.interrupt();
    		connectThread = null;
    	}
    	readTimeout = -1;
    	autoFlush = false;
    	stopped = true;
    	// Hang-up needs the port streams, so it must run before resetPort nulls them.
    	hangUp();
		resetPort();
    }

    @Override
	public long getReadTimeout() {
    	return readTimeout;
    }

    @Override
	public boolean isConnected() {
		return portInputStream != null && portOutputStream != null;
    }

    @Override
	public boolean isWriteAutoflush() {
		return autoFlush;
    }

    @Override
	public synchronized void open() throws EOpenFailedException, IOException {
    	// Starts the connection thread only once; the port is opened asynchronously, so this
    	// returns before the modem is ready.
    	if (connectThread == null) {
        	connectThread = new ConnectionThread();
        	connectThread.start();
    	}
        stopped = false;
    }

    @Override
	public void reset() {
        // ConnectionThread sees serialPort null afterwards and reconnects, re-sending the init
        // string and dialling again.
        resetPort();
    }

    @Override
	public void setReadTimeout(long readTimeout) {
    	this.readTimeout = readTimeout;
    }

    @Override
	public void setWriteAutoflush(boolean autoFlush) {
    	this.autoFlush = autoFlush;
    }

    /**
     * Retries connect every 300 ms while serialPort is null; each failure closes the port, is
     * logged and retried on the next pass. An interrupt during the sleep re-sets the interrupt
     * flag, which ends the loop.
     */
    private class ConnectionThread extends Thread {
    	@Override
		public void run() {
    		initLoggerParameters();
    		while(!Thread.currentThread().isInterrupted()) {
    	        if (serialPort == null) {
    	            try {
    	                connect();
    	            } catch (NoSuchPortException e) {
    	                resetPort();
						log.warn("Ошибка при подключении ", LoggingUtils.dumpThrowable(e));
					} catch (PortInUseException e) {
    	                resetPort();
						log.warn("Ошибка при подключении ", LoggingUtils.dumpThrowable(e));
					} catch (UnsupportedCommOperationException e) {
    	                resetPort();
						log.warn("Ошибка при подключении ", LoggingUtils.dumpThrowable(e));
					} catch (IOException e) {
    	                resetPort();
						log.warn("Ошибка при подключении ", LoggingUtils.dumpThrowable(e));
					} catch (TooManyListenersException e) {
    	                resetPort();
						log.warn("Ошибка при подключении ", LoggingUtils.dumpThrowable(e));
					}
    	        }
    	        // простоим 300 мс
    	        try {
    				sleep(300);
    			} catch (InterruptedException e1) {
    				Thread.currentThread().interrupt();
    			}
    		}
    	}
    }
}
