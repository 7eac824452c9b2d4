/*
 * Wraps another IPhysicalChannel and forwards each I/O and lifecycle call to FilterChannel, then
 * logs it with the channel ID put into the SLF4J MDC under "connection" and updates statistics.
 * The constructor registers counters for bytes in and out, errors and resets, plus parameters
 * mirroring the last timeout and autoflush values. Failed reads, writes and skips are logged at
 * warn, counted as errors and rethrown, while a failed flush is logged and rethrown without
 * counting. A failed close is only logged, and a failed open propagates unlogged.
 */
package ru.g4.phch2;

import java.io.IOException;

import org.slf4j.MDC;

import ru.g4.phch2.error.EOpenFailedException;
import ru.g4.stat.face.ICounter;
import ru.g4.stat.face.IParameter;
import ru.g4.stat.face.StatisticFactory;
import ru.g4.utils.HEXUtils;

public class StatisticAspectedChannel extends FilterChannel {

	protected ICounter	outCounter;
	protected ICounter	inCounter;
	protected ICounter	errorCounter;
	protected ICounter	resetCounter;
	protected IParameter autoflush;
	protected IParameter timeout;

	public StatisticAspectedChannel(IPhysicalChannel underlying) {
		super(underlying);
		// Statistic names join the runtime class's canonical name, the channel ID and a suffix, so
		// a subclass gets its own names. getParameters() is called during construction, so it must
		// work as soon as the superclass constructor returns.
		outCounter = StatisticFactory.getCounter(this.getClass().getCanonicalName() + "." + getParameters().getChannelID() + ".out");
		inCounter = StatisticFactory
				.getCounter(this.getClass().getCanonicalName() + "." + getParameters().getChannelID() + ".in");
		errorCounter = StatisticFactory
				.getCounter(this.getClass().getCanonicalName() + "." + getParameters().getChannelID() + ".error");
		resetCounter = StatisticFactory.getCounter(this.getClass().getCanonicalName() + "."
								+ getParameters().getChannelID() + ".reset");
		
		autoflush = StatisticFactory.getParameter(this.getClass().getCanonicalName() + "." + getParameters().getChannelID() + ".autoflush");
		timeout = StatisticFactory.getParameter(this.getClass().getCanonicalName() + "." + getParameters().getChannelID() + ".timeout");
		
	}

	@Override
	public void close() throws IOException {
		try {
			// The IOException is logged and swallowed, so callers never see a close failure;
			// "CLOSE" is logged only after a successful close.
			super.close();
			MDC.put("connection", getParameters().getChannelID());
			log.info("CLOSE");
		} catch (IOException e) {
			MDC.put("connection", getParameters().getChannelID());
			log.warn("IO  : CLOSE EXC " + e);
		}
	}

	@Override
	protected void flush() throws IOException {
		try {
			super.flush();
			MDC.put("connection", getParameters().getChannelID());
			log.debug("OUT : FLUSH");
		} catch (IOException e) {
			MDC.put("connection", getParameters().getChannelID());
			log.warn("OUT : FLUSH EXC " + e);
			throw e;
		}
	}

	@Override
	public void open() throws EOpenFailedException, IOException {
		// No catch here: an open failure propagates with no log entry and no error count.
		super.open();
		MDC.put("connection", getParameters().getChannelID());
		log.info("OPEN");
	}

	@Override
	protected int read() throws IOException {
		try {
			int b = super.read();
			MDC.put("connection", getParameters().getChannelID());
			log
					.debug("IN  : "
							+ (b < 0 ? "EOF" : HEXUtils.toString(new byte[]{ (byte) b })));
			// A result below 0 means end of stream and adds 0; a byte such as 0x41 is logged as
			// hex and adds 1.
			inCounter.inc(b < 0 ? 0 : 1);
			return b;

		} catch (IOException e) {
			MDC.put("connection", getParameters().getChannelID());
			log.warn("IN  : EXC " + e);
			errorCounter.inc();
			throw e;
		}
	}

	@Override
	protected int read(byte[] b, int off, int len) throws IOException {
		try {
			int count = super.read(b, off, len);
			MDC.put("connection", getParameters().getChannelID());
			log.debug("IN  : " + (count < 0 ? "EOF" : HEXUtils.toString(b, off, count)));
			// A count of -1 at end of stream adds 0; a count of 3 logs b[off] to b[off+2] and adds
			// 3.
			inCounter.inc(count < 0 ? 0 : count);
			return count;

		} catch (IOException e) {
			MDC.put("connection", getParameters().getChannelID());
			log.warn("IN  : EXC " + e);
			errorCounter.inc();
			throw e;
		}
	}

	@Override
	protected int read(byte[] b) throws IOException {
		// The MDC is set before the call here, so the catch block needs no second put.
		MDC.put("connection", getParameters().getChannelID());
		try {
			int count = super.read(b);
			log.debug("IN  : " + (count < 0 ? "EOF" : HEXUtils.toString(b, 0, count)));
			inCounter.inc(count < 0 ? 0 : count);
			return count;

		} catch (IOException e) {
			log.warn("IN  : EXC " + e);
			errorCounter.inc();
			throw e;
		}
	}

	@Override
	public void reset() {
		MDC.put("connection", getParameters().getChannelID());
		super.reset();
		log.info("IO  : RESET");
		// Counted after the reset has been delegated; reset declares no IOException, so there is
		// no error path.
		resetCounter.inc();
	}

	@Override
	public void setReadTimeout(long timeout) throws IOException {
		MDC.put("connection", getParameters().getChannelID());
		super.setReadTimeout(timeout);
		log.info("SET TIMEOUT " + timeout);
		// The statistic is updated only after the underlying channel accepted the timeout.
		this.timeout.setValue(timeout);
	}

	@Override
	public void setWriteAutoflush(boolean autoflush) throws IOException {
		super.setWriteAutoflush(autoflush);
		MDC.put("connection", getParameters().getChannelID());
		log.info("SET AUTOFLUSH " + autoflush);
		// The flag is stored as 1 or 0 because the parameter takes a number.
		this.autoflush.setValue(autoflush ? 1 : 0);
	}

	@Override
	protected long skip(long n) throws IOException {
		try {
			long count = super.skip(n);
			MDC.put("connection", getParameters().getChannelID());
			// Skipped bytes are logged but not added to inCounter.
			log.debug("IN  : SKIP " + count + " (" + n + ")");
			return count;
		} catch (IOException e) {
			MDC.put("connection", getParameters().getChannelID());
			log.warn("IN  : SKIP EXC " + e);
			errorCounter.inc();
			throw e;
		}
	}

	@Override
	protected void write(byte[] b, int off, int len) throws IOException {
		try {
			super.write(b, off, len);
			MDC.put("connection", getParameters().getChannelID());
			log.debug("OUT : " + HEXUtils.toString(b, off, len));
			// The full len is counted once the underlying write returns.
			outCounter.inc(len);
		} catch (IOException e) {
			MDC.put("connection", getParameters().getChannelID());
			log.warn("OUT  : EXC " + e);
			errorCounter.inc();
			throw e;
		}
	}

	@Override
	protected void write(byte[] b) throws IOException {
		try {
			super.write(b);
			MDC.put("connection", getParameters().getChannelID());
			log.debug("OUT : " + HEXUtils.toString(b));
			outCounter.inc(b.length);
		} catch (IOException e) {
			MDC.put("connection", getParameters().getChannelID());
			log.warn("OUT  : EXC " + e);
			errorCounter.inc();
			throw e;
		}

	}

	@Override
	protected void write(int b) throws IOException {
		try {
			super.write(b);
			MDC.put("connection", getParameters().getChannelID());
			// Only the low 8 bits of b are logged.
			log.debug("OUT : " + HEXUtils.toString(new byte[]{ (byte) b }));
			outCounter.inc();
		} catch (IOException e) {
			MDC.put("connection", getParameters().getChannelID());
			log.warn("OUT  : EXC " + e);
			errorCounter.inc();
			throw e;
		}

	}

}
