package ru.g4.utils.sync;

import java.util.HashSet;
import java.util.Set;

/**
 * Набор блокировок, по одной на ключ. Ключи сравниваются по equals/hashCode.
 */
public class KeysMutex<T> {

	private final Set<T> lockedKeys = new HashSet<T>();

	/**
	 * Захватить ключ без ожидания
	 * @return true - ключ захвачен
	 */
	public synchronized boolean tryAcquire(T key) {
		return lockedKeys.add(key);
	}

	/**
	 * Захватить ключ, ожидая его освобождения
	 */
	public synchronized void acquire(T key) throws InterruptedException {
		while (!lockedKeys.add(key)) {
			wait();
		}
	}

	/**
	 * Захватить ключ, ожидая его освобождения не дольше timeout
	 * @param timeout - таймаут в милисекундах
	 * @return true - ключ захвачен
	 */
	public synchronized boolean acquire(T key, long timeout) throws InterruptedException {
		long end = System.currentTimeMillis() + timeout;
		while (!lockedKeys.add(key)) {
			long rest = end - System.currentTimeMillis();
			if (rest <= 0) {
				return false;
			}
			wait(rest);
		}
		return true;
	}

	/**
	 * Освободить ключ
	 */
	public synchronized void release(T key) {
		if (lockedKeys.remove(key)) {
			notifyAll();
		}
	}
}
