/*
 * Checks how the shared channel manager lends channels. While the test thread holds a UDP channel,
 * a worker thread's non-blocking capture and timed capture of the same port must both fail. After
 * the release, the worker gets back the same instance. Parameters of an unknown kind must be
 * refused on every attempt.
 */
package ru.g4.phch2.factory;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

import ru.g4.phch2.BaseUDPParameters;
import ru.g4.phch2.FreePorts;
import ru.g4.phch2.IPhysicalChannel;
import ru.g4.phch2.error.CaptureChannelTimeoutException;
import ru.g4.phch2.error.EUnknownChannelError;

public class PhysicalChannelManagerTest {

	private final IChannelManager manager = PhysicalChannelManager.getInstance();
	/**
	 * There is one worker thread, so every task runs on a thread other than the test thread, and
	 * its captures compete with the channel the test thread holds.
	 */
	private final ExecutorService otherThread = Executors.newSingleThreadExecutor();

	@After
	public void stopOtherThread() {
		otherThread.shutdownNow();
	}

	private <T> T inOtherThread(Callable<T> task) throws Exception {
		// Waits at most 10 seconds. An assertion that fails inside the task comes back wrapped in
		// ExecutionException, so it still fails the test.
		return otherThread.submit(task).get(10, TimeUnit.SECONDS);
	}

	@Test(timeout = 30000)
	public void channelIsLentToOneCallerAtATime() throws Exception {
		final int port = FreePorts.udp();
		IPhysicalChannel held = manager.captureChannel(new BaseUDPParameters(port));

		inOtherThread(() -> {
			try {
				manager.tryToCaptureChannel(new BaseUDPParameters(port));
				fail("канал занят другой нитью");
			} catch (EChannelAccessException expected) {
			}
			try {
				manager.captureChannel(new BaseUDPParameters(port), 200);
				fail("канал занят другой нитью");
			} catch (CaptureChannelTimeoutException expected) {
			}
			return null;
		});

		manager.releaseChannel(held);
		IPhysicalChannel again = inOtherThread(() -> manager.captureChannel(new BaseUDPParameters(port), 2000));
		assertSame(held, again);
		manager.releaseChannel(again);
		assertSame(held, inOtherThread(() -> manager.tryToCaptureChannel(new BaseUDPParameters(port))));
	}

	@Test(timeout = 30000)
	public void unknownParametersAreRefused() throws Exception {
		ChannelParameters<Object> unknown = new ChannelParameters<Object>() {
			private static final long serialVersionUID = 1L;

			public void checkConstrains() {
			}

			public String getChannelID() {
				return "unknown";
			}

			public Object getParameterDescriptor() {
				return this;
			}
		};
		// Two passes show that a refusal leaves nothing behind that would let a repeated call
		// succeed.
		for (int i = 0; i < 2; i++) {
			try {
				manager.captureChannel(unknown);
				fail("неизвестные параметры");
			} catch (EUnknownChannelError expected) {
			}
		}
	}
}
