/*
 * Implements Future for a value the broker delivers later, by polling the broker for results
 * addressed to identString. The broker connection is transient and is reopened lazily by
 * connectBroker, so an instance can be serialized and used again after deserialization. isDone
 * takes the first received result, and both get methods poll isDone every 100 ms and then shape
 * their answer by type: 1 returns the received result or throws it wrapped if its class name ends
 * in "Exception", 2 returns null, and 3 returns the value given at construction.
 */
package org.garrorex.broker;

import java.io.IOException;
import java.io.Serializable;
import java.rmi.NotBoundException;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Logger;
import org.garrorex.DACException;

public class FutureDAC<T> implements Future<T>, Serializable {

	private static Logger log = Logger.getLogger(FutureDAC.class);

	private transient CajoBroker broker;
	private String brokerUrl;
	private String identString;
	private int type;
	private T t;
	private boolean done = false;
	private Object result;

	public FutureDAC(String brokerUrl, String identString, int type) {
		this.brokerUrl = brokerUrl;
		this.identString = identString;
		this.type = type;

		connectBroker();
	}

	public FutureDAC(String brokerUrl, String identString, int type, T t) {
		this.brokerUrl = brokerUrl;
		this.identString = identString;
		this.type = type;
		this.t = t;

		connectBroker();
	}

	/**
	 * Connection failures are only logged, leaving broker null.
	 */
	private void connectBroker() {

		if (broker == null) {
			try {
				broker = new CajoBroker(brokerUrl);
			} catch (NotBoundException e) {
				log.error(e);
			} catch (IOException e) {
				log.error(e);
			} catch (ClassNotFoundException e) {
				log.error(e);
			} catch (InstantiationException e) {
				log.error(e);
			} catch (IllegalAccessException e) {
				log.error(e);
			} catch (InterruptedException e) {
				log.error(e);
			}
		}
	}

	@Override
	public boolean cancel(boolean mayInterrupt) {
		return false;
	}

	@Override
	public boolean isCancelled() {
		return false;
	}

	@Override
	public boolean isDone() {
		connectBroker();
		try {
			// Each call asks the broker for results; the first one is kept and done becomes true.
			List<Object> results = broker.receiveAgentResults(identString);
			if (results.size() > 0) {
				result = results.get(0);
				done = true;
			}
		} catch (DACException e) {
			// The broker exception is wrapped in an unchecked exception because isDone cannot
			// throw checked ones.
			throw new RejectedExecutionException(e);
		}
		return done;
	}

	@Override
	public T get() throws InterruptedException, ExecutionException {
		connectBroker();

		T res = null;

		while (true) {
			if (!isDone()) {
				Thread.sleep(100);
			} else {
				break;
			}
		}

		switch (type) {
			case 1:
				if (result.getClass().getName().endsWith("Exception")) {
					throw new ExecutionException((Exception) result);
				} else {
					res = (T) result;
				}
				break;
			case 2:
				res = null;
				break;
			case 3:
				res = this.t;
				break;
		}

		return res;
	}

	@Override
	public T get(long timeout, TimeUnit timeUnit) throws InterruptedException,
														 ExecutionException, TimeoutException {
		connectBroker();

		long start = System.currentTimeMillis();
		// The deadline is computed in milliseconds; a timeout of 2 seconds gives end = start +
		// 2000.
		long end = TimeUnit.MILLISECONDS.convert(timeout, timeUnit) + start;

		long time;

		T res = null;

		while (true) {
			// Sleeps before each check, so even an immediately available result waits at least 100
			// ms.
			Thread.sleep(100);
			time = end - System.currentTimeMillis();

			if (isDone() || time < 0) {
				break;
			}
		}

		switch (type) {
			case 1:
				if (result != null && result.getClass().getName().endsWith("Exception")) {
					throw new ExecutionException((Exception) result);
				}
				res = (T) result;
				break;
			case 2:
				res = null;
				break;
			case 3:
				res = this.t;
				break;
		}

		// The type switch runs first, so an exception result throws ExecutionException before any
		// TimeoutException.
		if (time < 0) {
			throw new TimeoutException();
		}

		return res;
	}
}
