/*
 * Test agent that numbers itself from a shared counter. When given a parent, it posts its own
 * identString as a result addressed to that parent.
 */
package org.garrorex.agent;

import org.garrorex.Agent;
import org.garrorex.DACException;

public class AgentStub extends Agent {
	// to fulfill contract of the Serializable
	private static final long serialVersionUID = 1L;
	
	private static int counter = 0;
	private int myCounter;
	private final Agent recipient;

	public AgentStub() {
		this(null, null);
	}
	
	public AgentStub(final String identString, final Agent parent) {
		super(identString);
		// The class lock keeps the numbers unique when stubs are built on several threads.
		synchronized (AgentStub.class) {
			myCounter = counter;
			counter++;
		}
		recipient = parent;
	}
	
	@Override
	public void execute() throws DACException {
		getLogger().info("Stub agent " + myCounter + " is doing execute()");
		if (recipient != null)
			getAgentManager().putResult(recipient.getIdentString(), this.getIdentString());
	}
}
