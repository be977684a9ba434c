/*
 * Prints the message ID and recipient identString of every message on the results queue without
 * consuming any, then closes the broker even if browsing fails.
 */
package org.garrorex.broker;

import javax.jms.JMSException;
import javax.jms.ObjectMessage;

import org.garrorex.DACException;
import org.junit.Test;

public class  ActiveMQBrokerBrowsingTest {
	@Test
	public void browsingResults() throws JMSException, DACException {
		ActiveMQBroker ab = new ActiveMQBroker("failover://tcp://localhost:61616");

		try {
			for (ObjectMessage msg : ab.browseAllResults())
				System.out.printf("%s %s\n", msg.getJMSMessageID(), msg.getStringProperty("identString"));
		} finally {
			ab.cleanup();
		}
	}
}
