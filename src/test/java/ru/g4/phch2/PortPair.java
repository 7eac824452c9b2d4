package ru.g4.phch2;

import java.io.File;
import java.io.IOException;

/**
 * Пара псевдотерминалов от socat: ссылка COMn в рабочей папке тестов и её другой конец
 */
public class PortPair {

	private final Process socat;

	/**
	 * @param port - имя порта (ссылка COMn)
	 * @param peer - адрес socat для другого конца
	 */
	public PortPair(String port, String peer, File log) throws IOException, InterruptedException {
		// A stale link from an earlier run is removed first, so the exists() loop below waits for
		// the new socat.
		new File(port).delete();
		socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + port, peer).redirectErrorStream(true)
				.redirectOutput(log).start();
		// The loop waits up to 100 × 50 ms = 5 s. If the link never appears it returns without an
		// error.
		for (int i = 0; i < 100 && !new File(port).exists(); i++) {
			Thread.sleep(50);
		}
	}

	public void stop() throws InterruptedException {
		// waitFor makes sure socat has exited before the next test starts a pair under the same
		// name.
		socat.destroy();
		socat.waitFor();
	}
}
