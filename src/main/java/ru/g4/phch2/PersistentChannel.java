/*
 * Keeps a channel connected in the background. open() marks it open and calls reset(), which
 * starts a ResetThread. That thread keeps calling the subclass's cleanConnection() and
 * tryConnect(), sleeping after each failure, until a connect succeeds or the channel closes. The
 * thread signals success by interrupting itself, so isConnected() reads the connection state from
 * that thread. Callers of waitConnection() wait on a shared lock object that the thread and
 * close() notify, and each state change is reported to a state monitor.
 */
package ru.g4.phch2;

import java.io.IOException;

import org.slf4j.MDC;

import ru.g4.phch2.error.EChannelClosedException;
import ru.g4.phch2.factory.ChannelParameters;
import ru.g4.stat.face.IStateMonitor;
import ru.g4.stat.face.StatisticFactory;
import ru.g4.utils.log.LoggingUtils;

public abstract class PersistentChannel extends AbstractChannel {

	protected IStateMonitor	stateMonitor;

	/**
	 * Fallback reconnect pause in milliseconds, read from a system property once when the class
	 * loads.
	 */
	private static final String			COMMON_RESET_SLEEP_PERIOD	= System.getProperty(
																			"ru.g4.phch2.reset_thread.sleep",
																			"3000");

	/**
	 * Pause for this subclass, looked up under a property name that contains the runtime class's
	 * simple name, falling back to the common value; a non-numeric value makes Long.parseLong
	 * throw during construction.
	 */
	private final long					RESET_SLEEP_PERIOD			= Long.parseLong(System.getProperty(
																			"ru.g4.phch2."
																					+ getClass().getSimpleName()
																					+ ".reset_thread.sleep",
																			COMMON_RESET_SLEEP_PERIOD));

	private long			readTimeout	= -1;
	private boolean			autoflush	= false;
	/**
	 * Monitor on which waitConnection() waits and which notify0() uses to wake all waiters.
	 */
	private Object			block		= new Object();
	/**
	 * Created unstarted, so until open() runs it is not alive and isConnected() reports true.
	 */
	private Thread			resetThread	= new ResetThread();	//Поток восстановления

	/**
	 * Starts true; volatile so the reset thread and waiting callers see close() at once.
	 */
	protected volatile boolean	closed	= true;

	protected PersistentChannel(
			ChannelParameters params)
	{
		super(params);
		// The monitor name joins the canonical class name and the channel ID.
		this.stateMonitor = StatisticFactory.getStateMonitor(this.getClass().getCanonicalName() + "." + getParameters().getChannelID());
	}

	@Override
	public long getReadTimeout() {
		return readTimeout;
	}

	@Override
	public boolean isWriteAutoflush() {
		return autoflush;
	}

	@Override
	public void setReadTimeout(long timeout) throws IOException {
		this.readTimeout = timeout;
	}

	@Override
	public void setWriteAutoflush(boolean autoflush) throws IOException {
		this.autoflush = autoflush;
	}

	@Override
	public boolean waitConnection(long timeout) throws EChannelClosedException,
												InterruptedException
	{
		// A zero or negative timeout means waiting with no time limit.
		if (timeout <= 0) {
			waitConnection();
			return true;
		}
		long start = System.currentTimeMillis();
		synchronized (block) {
			// Ждем, пока канал не будет открыт и подключен, но не дольше timeout
			while ((!isConnected() || !isOpen()) && System.currentTimeMillis() - start < timeout) {
				// Waits in slices of about an eighth of the timeout so the deadline is rechecked;
				// for 1000 ms each wait is at most 126 ms.
				block.wait(timeout / 8 + 1);
			}
			// A closed channel is reported by exception even when the deadline passed first;
			// otherwise the result says whether the connection came up in time.
			if (isOpen() == false) {
				throw new EChannelClosedException();
			}
			return isConnected();
		}
	}

	@Override
	public void waitConnection() throws EChannelClosedException, InterruptedException {
		synchronized (block) {
			while (!isConnected() && isOpen()) {
				block.wait();
			}
			if (isOpen() == false) {
				throw new EChannelClosedException();
			}
		}
	}

	private void notify0() {
		synchronized (block) {
			block.notifyAll();
		}
	}

	@Override
	public synchronized void close() throws IOException {
		closed = true;
		if (resetThread.isAlive()) {
			resetThread.interrupt();
		}
		notify0();
		stateMonitor.setState("CLOSED");
	}

	@Override
	public boolean isOpen() {
		return !closed;
	}

	@Override
	public synchronized void open() throws IOException {
		if (isOpen() == false) {
			closed = false;
			stateMonitor.setState("OPENED");
			reset();
		}
	}

	/**
	 * Устанавливает соединение.
	 * 
	 * @throws IOException
	 */
	protected abstract void tryConnect() throws IOException;

	/**
	 * Сбрасывает текущее соединение.
	 */
	protected abstract void cleanConnection();

	@Override
	public synchronized void reset() {
		// Only one reset thread runs at a time; a new one is started only when the old one has
		// finished or has already flagged success by interrupting itself.
		if (isOpen() && (!resetThread.isAlive() || resetThread.isInterrupted())) {
			resetThread = new ResetThread();
			resetThread.start();
		}
	}

	@Override
	public boolean isConnected() {
		// Connected means no reset thread is working: it either finished or interrupted itself
		// after a successful tryConnect().
		return resetThread.isInterrupted() || !resetThread.isAlive();
	}

	protected class ResetThread extends Thread {

		/**
		 * Counts down on each failure, and the warning is logged only while it stays at or above
		 * zero, so starting from 1 only the first failure is logged.
		 */
		private int	connectionAttempt	= 1;

		@Override
		public void run() {
			MDC.put("connection", getParameters().getChannelID());
			log.debug("Запущена нить reset");

			stateMonitor.setState("DISCONNECTED");
			notify0();

			// The loop goes through the possibly overridden isConnected(), which checks this
			// thread's interrupt flag.
			while (isOpen() && !isConnected()) {
				try {
					cleanConnection();
					tryConnect();
					log.warn("Установленно соединение " + getParameters());
					// Setting its own interrupt flag is what makes isConnected() true and ends the
					// loop.
					interrupt();

				} catch (IOException e) {
					if (--connectionAttempt >= 0) {
						log.warn("Ошибка установки соединения по каналу " + getParameters() + "\n"
								+ LoggingUtils.dumpThrowable(e));
					}
					try {
						Thread.sleep(RESET_SLEEP_PERIOD);
					} catch (InterruptedException ie) {
						// Sleep clears the interrupt flag, so it is set again to leave the loop;
						// this is the path taken when close() interrupts the thread.
						interrupt();
					}
				} catch (Exception e) {
					if (--connectionAttempt >= 0) {
						log.warn("Ошибка установки соединения по каналу " + getParameters() + "\n"
								+ LoggingUtils.dumpThrowable(e));
					}
					try {
						Thread.sleep(RESET_SLEEP_PERIOD);
					} catch (InterruptedException ie) {
						interrupt();
					}
				}
			}
			log.debug("Остановлена нить reset");
			// Only an open channel is marked connected; after close() the state stays CLOSED.
			if (isOpen())
				stateMonitor.setState("CONNECTED");
			notify0();
		}

	} //class ResetThread

} //class PersistentChannel
