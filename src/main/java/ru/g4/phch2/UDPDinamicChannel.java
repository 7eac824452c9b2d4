package ru.g4.phch2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

import ru.g4.phch2.error.EChannelClosedException;
import ru.g4.phch2.error.EChannelDisconnectedException;
import ru.g4.phch2.error.EOpenFailedException;
import ru.g4.phch2.error.ETimeOutException;
import ru.g4.phch2.factory.ChannelParameters;

/**
 * Физическое соединение с сокетом UDP без установки связи - соединение считается открытым при открытии сокета. Особенность работы
 * - адрес и порт удалённой стороны здесь определяются по первому полученному пакету <br>
 * <br>
 * Настраивается через system-properties: "ru.g4.phch2.UDPChannel.write_buffer_size" - размер буфера для выдачи (нулевая/отриц. длина недопустима)
 * "ru.g4.phch2.UDPChannel.receive_buffer_size" - размер буфера для приёма пакета "ru.g4.phch2.UDPChannel.socket_broadcast" - установка
 * broadcast-флага для сокета
 * "ru.g4.phch2.UDPChannel.socket_reuse" - установка флага REUSE_ADDRESS для сокета
 * 
 */
public class UDPDinamicChannel extends AbstractChannel {

	/**
	 * Длина буфера записи сокета. При заполнении буфера данные отправляются; если выставлен автофлаш, данные отправляются при каждой записи.
	 */
	protected static final int WRITE_BUFFER_SIZE = Integer.parseInt(System.getProperty("ru.g4.phch2.UDPChannel.write_buffer_size", "1024"));

	/**
	 * Длина буфера приёма одного пакета сокетом.
	 */
	protected static final int RECEIVE_BUFFER_SIZE = Integer.parseInt(System.getProperty("ru.g4.phch2.UDPChannel.receive_buffer_size", "4096"));

	/**
	 * Устанавливать ли broadcast-флаг сокета.
	 */
	protected boolean socketBroadcast = Boolean.parseBoolean(System.getProperty("ru.g4.phch2.UDPChannel.socket_broadcast", "true"));

	/**
	 * Устанавливать ли флаг реюза сокета.
	 */
	protected boolean socketReuse = Boolean.parseBoolean(System.getProperty("ru.g4.phch2.UDPChannel.socket_reuse", "false"));

	/**
	 * Локальный порт. Здесь имеется ввиду не порт удалённого компьютера, а порт, работая на котором наш UDP-сокет общается со сторонним
	 * UDP-сокетом.
	 */
	protected int localServerPort;

	/**
	 * Удалённый адрес строкой.
	 */
	protected String remoteServerAddrStr;

	/**
	 * Удалённый хост - запоминается из первого пришедшего пакета.
	 */
	protected InetAddress remoteServerAddr = null;

	/**
	 * Удалённый порт - запоминается из первого пришедшего пакета.
	 */
	protected int remoteServerPort = -1;

	/**
	 * Локальный сокет для коммуникации по UDP.
	 */
	protected volatile DatagramSocket localServerSocket;

	private BaseUDPParameters params;

	/**
	 * Буфер вх. данных соединения (для промежуточного хранения данных от сокета для методов read()).
	 */
	protected ByteArrayInputStream readBuffer = new ByteArrayInputStream(new byte[0]);

	protected Object readMutex = new Object();

	/**
	 * Буфер исх. данных (для промежуточного хранения данных для сокета для метода write()).
	 */
	protected ByteArrayOutputStream writeBuffer = new ByteArrayOutputStream(WRITE_BUFFER_SIZE);

	protected Object writeMutex = new Object();

	private boolean autoflush = false;

	private long timeout = 0;

	/**
	 * The remote side is not taken from the parameters but learned from the first datagram
	 * received.
	 */
	protected UDPDinamicChannel(BaseUDPParameters params) {
		super(params);
		this.params = params;
		localServerPort = params.getLocalServerPort();
	}

	@Override
	protected int available() throws IOException {
		synchronized (readMutex) {
			return readBuffer.available();
		}
	}

	@Override
	protected synchronized void flush() throws IOException {
		if (!isOpen()) {
			throw new EChannelClosedException();
		}
		// No datagram has arrived yet, so there is no destination to send to.
		if (!isConnected()) {
			throw new EChannelDisconnectedException();
		}
		byte[] data;
		synchronized (writeMutex) {
			data = this.writeBuffer.toByteArray();
			this.writeBuffer.reset();
		}
		// Reading the fields once builds the packet from one snapshot even if reset() clears them
		// concurrently.
		InetAddress remoteAddr = this.remoteServerAddr;
		int remotePort = this.remoteServerPort;
		DatagramPacket pack = new DatagramPacket(data, data.length, remoteAddr, remotePort);
		localServerSocket.send(pack);
	}

	@Override
	protected int read(byte[] b, int off, int len) throws IOException {
		synchronized (readMutex) {
			if (readBuffer.available() < 1) {
				readNextPacket();
			}
			return readBuffer.read(b, off, Math.min(len, readBuffer.available()));
		}
	}

	@Override
	protected int read(byte[] b) throws IOException {
		return read(b, 0, b.length);
	}

	@Override
	protected int read() throws IOException {
		byte[] data = new byte[1];
		return (read(data, 0, data.length) > 0) ? (0xFF & data[0]) : -1;
	}

	@Override
	protected long skip(long n) throws IOException {
		synchronized (readMutex) {
			return readBuffer.skip(n);
		}
	}

	@Override
	protected synchronized void write(byte[] b, int off, int len) throws IOException {
		if (!isOpen()) {
			throw new EChannelClosedException();
		}

		synchronized (writeBuffer) {
			writeBuffer.write(b, off, len);
			if ((writeBuffer.size() >= WRITE_BUFFER_SIZE) || isWriteAutoflush()) {
				flush();
			}
		}

	}

	@Override
	protected void write(int b) throws IOException {
		byte[] data = new byte[] { (byte) b };
		write(data, 0, data.length);
	}

	@Override
	protected void write(byte[] b) throws IOException {
		write(b, 0, b.length);
	}

	@Override
	public synchronized void close() throws IOException {
		this.initLoggerParameters();
		if (this.localServerSocket != null) {
			localServerSocket.close();
			localServerSocket = null;
			// Forgets the peer so that after a new open() it is learned again from the first
			// datagram.
			this.remoteServerPort = -1;
			this.remoteServerAddr = null;
			this.remoteServerAddrStr = null;
			log.info("Закрыли UDP-сокет на " + localServerPort);
		}
		// Wakes waitConnection() callers so they see the closed channel and throw
		// EChannelClosedException.
		this.notify0();
	}

	@Override
	public synchronized void open() throws EOpenFailedException, IOException {
		this.initLoggerParameters();

		if ((WRITE_BUFFER_SIZE <= 0) || (RECEIVE_BUFFER_SIZE <= 0)) {
			throw new EOpenFailedException("В системных свойствах заданы неверные настройки размеров буфферов чтения/записи. "
					+ "WRITE_BUFFER_SIZE и RECEIVE_BUFFER_SIZE должны быть больше 0!");
		}
		log.info("Открываем сокет...");
		// Unlike UDPClientChannel there is no port pool or fallback, so a busy port makes open()
		// fail.
		this.localServerSocket = new DatagramSocket(localServerPort);
		long readTimeout = this.getReadTimeout();
		this.localServerSocket.setSoTimeout((readTimeout > 0) ? (int) readTimeout : 0);
		this.localServerSocket.setBroadcast(socketBroadcast);
		this.localServerSocket.setReuseAddress(socketReuse);
		reset();
		log.info("... открыли UDP-сокет на " + localServerPort);
	}

	@Override
	public void reset() {
		// Clearing the peer means the next sender becomes the new remote side.
		this.remoteServerAddr = null;
		this.remoteServerPort = -1;
		synchronized (readMutex) {
			this.readBuffer = new ByteArrayInputStream(new byte[0]);
		}
		synchronized (writeBuffer) {
			this.writeBuffer.reset();
		}
		// Every reset(), including the one from open(), starts a thread that reads until the first
		// datagram fixes the peer. That datagram's payload stays in readBuffer for read().
		ReadFirstPacketThread readThread = new ReadFirstPacketThread();
		readThread.start();
		super.reset();
	}

	/**
	 * Устанавливает таймаут для метода чтения. Поток будет подвисать в операции чтения до момента чтения или до кончины отпущенного времени
	 * (читать в данном промежутке нечего),
	 * после этого вылетает ETimeOutException.
	 * 
	 * @param timeout mSec таймаут. 0 - бесконечное ожидание. Отрицательные числа аналогичны нулю.
	 */
	@Override
	public void setReadTimeout(long timeout) throws IOException {
		this.timeout = (timeout >= 0) ? timeout : 0;
		final DatagramSocket socket = this.localServerSocket;
		if (socket != null) {
			socket.setSoTimeout((int) this.timeout);
		}
	}

	@Override
	public void setWriteAutoflush(boolean autoflush) {
		this.autoflush = autoflush;
	}

	@Override
	public ChannelParameters getParameters() {
		return this.params;
	}

	/**
	 * Возвращает таймаут для метода чтения.
	 * 
	 * @return mSec таймаут. 0 - бесконечное ожидание.
	 */
	@Override
	public long getReadTimeout() {
		return timeout;
	}

	@Override
	public boolean isOpen() {
		return this.localServerSocket != null;
	}

	@Override
	public boolean isConnected() {
		return ((this.remoteServerAddr != null) && (this.remoteServerPort > 0));
	}

	@Override
	public boolean isWriteAutoflush() {
		return this.autoflush;
	}

	/**
	 * Формирует буфер входящих данных из пакета (блокирует, пока не придёт пакет).
	 * Если удалённая сторона ещё не известна, запоминает отправителя пакета.
	 */
	protected void readNextPacket() throws IOException {
		while (true) {
			final DatagramSocket socket = this.localServerSocket;
			if (socket == null) {
				throw new EChannelDisconnectedException();
			}
			DatagramPacket pack = new DatagramPacket(new byte[RECEIVE_BUFFER_SIZE], RECEIVE_BUFFER_SIZE);
			try {
				socket.receive(pack);
				log.debug("Пришёл пакет запоминаем адресс " + pack.getPort() + " " + pack.getAddress());
				// The first datagram received while the peer is unknown sets the peer. Later
				// datagrams from other senders fail the check below and are dropped.
				if (remoteServerPort == -1 || remoteServerAddr == null) {
					remoteServerPort = pack.getPort();
					remoteServerAddr = pack.getAddress();
				}
			} catch (SocketTimeoutException e) {
				throw new ETimeOutException();
			}
			synchronized (readMutex) {
				if (pack.getPort() == remoteServerPort && pack.getAddress().equals(remoteServerAddr)) {

					readBuffer = new ByteArrayInputStream(pack.getData(), 0, pack.getLength());
					return;
				}
			}
		}
	}

	private class ReadFirstPacketThread extends Thread {
		@Override
		public void run() {
			// Exits once the peer is known or the socket is closed. Timeouts and other
			// IOExceptions are ignored and reading is retried, and waiters are then woken.
			while (!isConnected() && isOpen()) {
				try {
					readNextPacket();
				} catch (IOException e) {
					// подавляем
				}
			}
			notify0();
		}
	}

	private Object block = new Object();

	@Override
	public boolean waitConnection(long timeout) throws EChannelClosedException, InterruptedException {
		// A zero or negative timeout waits with no limit.
		if (timeout <= 0) {
			waitConnection();
			return true;
		}
		long start = System.currentTimeMillis();
		synchronized (block) {
			while (!(isConnected() && isOpen()) && ((System.currentTimeMillis() - start) < timeout)) {
				// Waits in slices of timeout/8+1 ms so the condition is rechecked even without a
				// notify. A 1000 ms timeout gives 126 ms slices.
				block.wait((timeout / 8) + 1);
			}
			if (!isOpen()) {
				throw new EChannelClosedException();
			}
			// Returns false when the time runs out with the channel still open but no peer known.
			return isConnected();
		}
	}

	@Override
	public void waitConnection() throws EChannelClosedException, InterruptedException {
		synchronized (block) {
			// Relies on notify0() from the first-packet thread or from close() to wake up.
			while (!isConnected() && isOpen()) {
				block.wait();
			}
			if (!isOpen()) {
				throw new EChannelClosedException();
			}
		}
	}

	private void notify0() {
		synchronized (block) {
			block.notifyAll();
		}
	}
}
