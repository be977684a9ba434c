/*
 * Test agent that, when executed, stores twice its value under its own identifier, so a value of
 * 123 yields 246.
 */
package org.garrorex.broker;

import org.garrorex.Agent;
import org.garrorex.DACException;

class AgentTest extends Agent {

	private int value;
	
	public AgentTest(String identString, int value) {
		super(identString);
		this.value = value;
	}

	@Override
	public void execute() throws DACException {
		getAgentManager().putResult(getIdentString(), 2*value);
	}

}
