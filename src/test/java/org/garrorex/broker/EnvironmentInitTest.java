package org.garrorex.broker;

import java.io.IOException;
import java.rmi.NotBoundException;
import java.util.List;

import org.garrorex.Agent;
import org.garrorex.DACException;
import org.garrorex.agent.AgentStub;
import org.junit.Assert;
import org.junit.Test;

/**
 * Runs one round trip against each of two brokers, which must already be running: a cajo broker at
 * localhost:1198 and an ActiveMQ broker at localhost:61616. Each test sends an agent addressed to
 * another agent in one transaction, then in a second transaction polls for results up to ten
 * times, one second apart. It expects exactly one result, equal to the sending agent's ident
 * string; if none arrives, result stays null and the final assertion fails.
 */
public class EnvironmentInitTest {

	/**
	* This test allows to check if broker is initialized with no exception
	*/
	@Test
	public void cajoBrokerInitTest() throws DACException, InterruptedException, ClassNotFoundException, IOException,
		NotBoundException, IllegalAccessException, InstantiationException {
		CajoBroker ab = new CajoBroker("//localhost:1198/broker");
		Agent addressee = new AgentStub();
		ab.startTransaction();
		Agent agent = new AgentStub(null, addressee);
		ab.sendAgent(agent);
		// Commits the send before polling, so the agent is delivered and can produce its result.
		ab.commit();

		ab.startTransaction();
		String result = null;
		for (int i = 0; i < 10; i++) {
			Thread.sleep(1000);
			List<Object> resultList = ab.receiveAgentResults(addressee.getIdentString());

			if (resultList.size() > 0) {
				Assert.assertEquals(1, resultList.size());
				result = (String) resultList.get(0);
				break;
			}
		}

		ab.commit();
		Assert.assertEquals(agent.getIdentString(), result);
	}

	/**
	* This test allows to check if broker is initialized with no exception
	*/
	@Test
	public void jmsBrokerInitTest() throws DACException, InterruptedException {
		ActiveMQBroker ab = new ActiveMQBroker("tcp://localhost:61616");
		Agent addressee = new AgentStub();
		ab.startTransaction();
		Agent agent = new AgentStub(null, addressee);
		ab.sendAgent(agent);
		ab.commit();

		ab.startTransaction();
		String result = null;
		for (int i = 0; i < 10; i++) {
			Thread.sleep(1000);
			List<Object> resultList = ab.receiveAgentResults(addressee.getIdentString());

			if (resultList.size() > 0) {
				Assert.assertEquals(1, resultList.size());
				result = (String) resultList.get(0);
				break;
			}
		}

		ab.commit();
		Assert.assertEquals(agent.getIdentString(), result);
	}
}
