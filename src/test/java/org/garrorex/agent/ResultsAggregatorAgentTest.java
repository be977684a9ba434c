package org.garrorex.agent;

import java.util.Arrays;

import org.garrorex.Agent;
import org.garrorex.DACException;
import org.garrorex.broker.AgentBrokerStub;
import org.junit.Assert;
import org.junit.Test;

public class ResultsAggregatorAgentTest {

	/**
	 * With fewer than the needed results the aggregator sends itself back to the broker; once it
	 * has them all it puts them as one list for the recipient and sends the recipient.
	 */
	@Test(timeout = 10000)
	public void aggregatesUntilAllResultsAreIn() throws DACException {
		AgentBrokerStub broker = new AgentBrokerStub("aggregation");
		Agent recipient = new AgentStub();
		// 2 is the number of results the aggregator waits for before it sends the recipient.
		ResultsAggregatorAgent aggregator = new ResultsAggregatorAgent(recipient, 2);
		aggregator.setAgentManager(broker);

		// Results go under the recipient's ident string, where the aggregator collects them.
		broker.putResult(recipient.getIdentString(), "a");
		aggregator.execute();
		Assert.assertSame(aggregator, broker.receiveAgent());

		broker.putResult(recipient.getIdentString(), "b");
		aggregator.execute();
		// The outer list holds the recipient's results; its single entry is the aggregated list.
		Assert.assertEquals(Arrays.asList(Arrays.asList("a", "b")),
			broker.receiveAgentResults(recipient.getIdentString()));
		Assert.assertSame(recipient, broker.receiveAgent());
	}
}
