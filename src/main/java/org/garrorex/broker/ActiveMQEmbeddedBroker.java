/*
 * Starts an in-process ActiveMQ broker listening at a given URL, either from ActiveMQBroker when
 * no broker answers or standalone through main.
 */
package org.garrorex.broker;

import org.apache.activemq.broker.BrokerService;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

public final class ActiveMQEmbeddedBroker {
	private static final Logger log = Logger.getLogger(ActiveMQEmbeddedBroker.class);

	private String brokerURL;
	
	public ActiveMQEmbeddedBroker(final String url) {
		brokerURL = url;
	}

	public void start() throws Exception {
		log.info("Starting JMS broker " + brokerURL);
		BrokerService broker = new BrokerService();
		broker.setUseJmx(true);
		// Stored messages from earlier runs are deleted on start, so the queues begin empty.
		broker.setDeleteAllMessagesOnStartup(true);
		broker.addConnector(brokerURL);
		broker.start();

		// Announces readiness on the console through a temporary appender, whatever the log4j
		// setup.
		ConsoleAppender app = new ConsoleAppender(new PatternLayout());
		log.addAppender(app);
		log.info("JMS broker ready at: " + brokerURL);
		log.removeAppender(app);
		
		// wait until the broker reports it has started
		while (!broker.isStarted())
			Thread.sleep(1000);
		log.info("Is broker started? " + broker.isStarted());
	}

	public static void main(String[] args) throws Exception {
		ActiveMQEmbeddedBroker broker;
		// Without arguments it uses the same local address and port that the tests connect to.
		if (args.length > 0)
			broker = new ActiveMQEmbeddedBroker(args[0]);
		else
			broker = new ActiveMQEmbeddedBroker("tcp://localhost:61616");
		
		broker.start();
		// the broker's own threads are daemons: this one keeps the JVM serving
		Thread.currentThread().join();
	}
}
