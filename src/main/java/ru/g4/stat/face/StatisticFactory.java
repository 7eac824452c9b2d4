/*
 * Keeps process-wide named statistics in static concurrent maps. Each getter returns the one
 * object for a name and creates it on the first request, so all callers that use the same name
 * share one value.
 */
package ru.g4.stat.face;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Статистика в памяти: по одному объекту на имя
 */
public class StatisticFactory {

	private static final Map<String, IStateMonitor>	stateMonitors	= new ConcurrentHashMap<String, IStateMonitor>();
	private static final Map<String, ICounter>		counters		= new ConcurrentHashMap<String, ICounter>();
	private static final Map<String, IParameter>	parameters		= new ConcurrentHashMap<String, IParameter>();

	public static IStateMonitor getStateMonitor(String name) {
		// computeIfAbsent creates the object atomically, so concurrent first calls for one name
		// get a single instance. A null name throws.
		return stateMonitors.computeIfAbsent(name, key -> new StateMonitor());
	}

	public static ICounter getCounter(String name) {
		return counters.computeIfAbsent(name, key -> new Counter());
	}

	public static IParameter getParameter(String name) {
		return parameters.computeIfAbsent(name, key -> new Parameter());
	}

	private static class StateMonitor implements IStateMonitor {
		/**
		 * volatile makes a state set by one thread visible to readers in other threads.
		 */
		private volatile String state;

		public void setState(String state) {
			this.state = state;
		}

		public String getState() {
			return state;
		}
	}

	private static class Counter implements ICounter {
		private final AtomicLong value = new AtomicLong();

		public void inc() {
			value.incrementAndGet();
		}

		public void inc(long delta) {
			// A negative delta lowers the value, and overflow wraps silently.
			value.addAndGet(delta);
		}

		public long getValue() {
			return value.get();
		}
	}

	private static class Parameter implements IParameter {
		/**
		 * volatile keeps 64-bit writes atomic and visible across threads.
		 */
		private volatile long value;

		public void setValue(long value) {
			this.value = value;
		}

		public long getValue() {
			return value;
		}
	}
}
