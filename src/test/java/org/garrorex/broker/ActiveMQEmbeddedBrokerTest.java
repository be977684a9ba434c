/*
 * Runs the embedded broker's main with no arguments on its own thread, and passes as soon as a TCP
 * connection to localhost port 61616 succeeds.
 */
package org.garrorex.broker;

import java.io.IOException;
import java.net.Socket;

import org.junit.Assert;
import org.junit.Test;

public class ActiveMQEmbeddedBrokerTest {
	/**
	 * Started with no address, the broker serves the default one, tcp://localhost:61616.
	 */
	@Test
	public void mainWithoutArgumentsServesDefaultAddress() throws Exception {
		Thread main = new Thread() {
			@Override
			public void run() {
				try {
					ActiveMQEmbeddedBroker.main(new String[0]);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		// A daemon thread, so a main that keeps running cannot keep the JVM from exiting.
		main.setDaemon(true);
		main.start();
		// Retries up to 300 times at 100 ms, about 30 s, and stops early if main has ended.
		for (int i = 0; i < 300 && main.isAlive(); i++) {
			try {
				new Socket("localhost", 61616).close();
				return;
			} catch (IOException e) {
				Thread.sleep(100);
			}
		}
		Assert.fail("nothing listens on port 61616");
	}
}
