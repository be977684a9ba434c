/*
 * Round-trip tests of ActiveMQBroker against a broker at localhost port 61616, each with a fresh
 * instance that tearDown closes. Results and agents are committed before they are read back, since
 * transacted sends stay invisible until then.
 */
package org.garrorex.broker;

import java.util.List;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.garrorex.Agent;
import org.garrorex.DACException;
import org.garrorex.agent.AgentStub;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class ActiveMQBrokerTest {
	private static Logger log = Logger.getLogger(ActiveMQBrokerTest.class);
	private ActiveMQBroker ab;
	
	public ActiveMQBrokerTest() {
		BasicConfigurator.configure();
	}
	
	@Before
	public void setUp() throws Exception {
		ab = new ActiveMQBroker("failover://tcp://localhost:61616"); 
	}

	@After
	public void tearDown() throws Exception {
		ab.cleanup();
	}

	@Test
	public void sendReceiveResult() throws DACException {
		Agent agent = new AgentStub();
		Integer result = 222;

		ab.startTransaction();
		ab.putResult(agent.getIdentString(), result);
		ab.commit();

		ab.startTransaction();
		List<Object> results = ab.receiveAgentResults(agent.getIdentString(), 1);
		ab.commit();

		Assert.assertEquals(1, results.size());
		// 222 autoboxes to an Integer, which matches the deserialized result.
		Assert.assertEquals(222, results.get(0));
	}

	@Test public void sendReceiveManyResults() throws InterruptedException, DACException {
		Agent agent = new AgentStub();

		ab.startTransaction();
		for (int i = 0; i < 100; i++) {
			// Committing after each put makes every result visible; receiving 100 then polls until
			// all have arrived and checks that they keep queue order.
			ab.putResult(agent.getIdentString(), String.valueOf(i));
			ab.commit();
			log.debug("Puted result " + i);
		}
		List<Object> res = ab.receiveAgentResults(agent.getIdentString(), 100);
		log.debug("Received " + res.size() + " results");
		ab.commit();

		for (int i = 0; i < 100; i++)
			Assert.assertEquals(String.valueOf(i), res.get(i));
	}
	
	@Test
	public void sendReceiveAgent() throws DACException {
		Agent agent = new AgentStub();
		ab.startTransaction();
		ab.sendAgent(agent);
		ab.commit();

		Agent a2 = ab.receiveAgent();
		// This holds because equals compares only identString; the assert statement is checked
		// only when assertions are enabled.
		assert a2.equals(agent);

		ab.commit();
	}

	@Test
	public void sendReceiveManyAgents() throws DACException {
		// All 100 sends share one commit, and so do all 100 receives.
		for (int i = 0; i < 100; i++)
			ab.sendAgent(new AgentStub());
		ab.commit();

		for (int i = 0; i < 100; i++)
			ab.receiveAgent();
		ab.commit();
	}
}
