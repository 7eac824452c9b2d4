/*
 * Wraps another channel and sends data in frames that are gzip-compressed when that makes them
 * smaller. Writes collect in outBuf until flush (or each write when autoflush is on). flush then
 * sends a 255 marker byte, a 4-byte int length and the payload. A positive length means that many
 * gzip bytes; a negative length means -length raw bytes. Reads use the current decoded frame in
 * inBuf. When it is empty, they skip to the next marker and load the next frame.
 */
package ru.g4.phch2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import ru.g4.phch2.error.EOpenFailedException;

public class ZipChannel extends FilterChannel {

	private ByteArrayInputStream inBuf = new ByteArrayInputStream(new byte[0]);
	private ByteArrayOutputStream outBuf = new ByteArrayOutputStream();
	private boolean autoFlush = false;

	public ZipChannel(IPhysicalChannel underlying) {
		super(underlying);
	}

	protected int available() throws IOException {
		return inBuf.available();
	}

	/**
	 * Discards bytes until one masks to 255. A -1 from end of stream also masks to 255, so it ends
	 * the loop as well.
	 */
	private boolean skipHead() throws IOException {
		int next = underlying.in().read();
		boolean skipped = (next & 0xff) == 255;
		while (!skipped) {
			next = underlying.in().read();
			skipped = (next & 0xff) == 255;
		}
		return skipped;
	}

	private void readPacket() throws IOException {
		// Length 40 reads 40 gzip bytes and inflates them; length -12 reads 12 raw bytes. Length 0
		// yields an empty buffer, so the read loops fetch another frame.
		int length = new DataInputStream(underlying.in()).readInt();
		inBuf = (length > 0) ? readZipped(length) : readDirect(-length);
	}

	private ByteArrayInputStream readDirect(int length) throws IOException {
		byte[] buf = new byte[length];
		new DataInputStream(underlying.in()).readFully(buf);
		return new ByteArrayInputStream(buf);
	}

	private ByteArrayInputStream readZipped(int length) throws IOException {
		return new ByteArrayInputStream(decode(readDirect(length)));
	}
	
	protected int read() throws IOException {
		// Loops so frames that decode to nothing are passed over.
		while (inBuf.available() <= 0) {
			skipHead();
			readPacket();
		}
		return inBuf.read();
	}

	protected int read(byte b[], int off, int len) throws IOException {
		while (inBuf.available() <= 0) {
			skipHead();
			readPacket();
		}
		// Returns at most what is left of the current frame, possibly fewer than len bytes.
		return inBuf.read(b, off, len);
	}

	protected int read(byte b[]) throws IOException {
		return read(b, 0, b.length);
	}

	protected long skip(long n) throws IOException {
		while (inBuf.available() <= 0) {
			skipHead();
			readPacket();
		}
		return inBuf.skip(n);
	}

	protected void write(byte b[], int off, int len) throws IOException {
		// Nothing reaches the underlying channel until flush.
		outBuf.write(b, off, len);
		if (autoFlush)
			flush();
	}

	protected void write(byte b[]) throws IOException {
		write(b, 0, b.length);
	}

	protected void write(int b) throws IOException {
		write(new byte[] { (byte) b }, 0, 1);
	}

	/**
	 * For 100 bytes that gzip to 30, this sends length 30 and the zipped bytes. For 5 bytes whose
	 * gzip form is longer, it sends -5 and the raw bytes. An empty flush sends a marker with
	 * length 0.
	 */
	synchronized protected void flush() throws IOException {
		byte[] data = outBuf.toByteArray();
		outBuf.reset();
		super.write(255);

		byte[] zipped = encode(data);
		int length;

		if (zipped.length < data.length) { // zipped data
			length = zipped.length;
			data = zipped;
		} else { // direct data
			length = -data.length;
		}
		new DataOutputStream(underlying.out()).writeInt(length);
		underlying.out().write(data);
		super.flush();
	}

	private byte[] encode(byte[] data) throws IOException {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		GZIPOutputStream out = new GZIPOutputStream(bout);
		out.write(data);
		out.flush();
		// close writes the gzip trailer, so it must come before toByteArray.
		out.close();
		return bout.toByteArray();
	}

	private byte[] decode(ByteArrayInputStream bin) throws IOException {
		GZIPInputStream zip = new GZIPInputStream(bin);
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		byte[] b = new byte[1024];
		int i = zip.read(b);
		while (i > 0) {
			bout.write(b, 0, i);
			i = zip.read(b);
		}
		return bout.toByteArray();
	}

	public void reset() {
		// Drops any undelivered input and unflushed output.
		inBuf = new ByteArrayInputStream(new byte[0]);
		outBuf.reset();
		super.reset();
	}

	public void setWriteAutoflush(boolean autoflush) {
		this.autoFlush = autoflush;
	}

	public void close() throws IOException {
		super.close();	
	}

	public void open() throws EOpenFailedException, IOException {
		super.open();
	}

	
}
