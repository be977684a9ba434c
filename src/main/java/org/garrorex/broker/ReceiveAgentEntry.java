package org.garrorex.broker;

import org.garrorex.DACException;

/**
 * Records that an agent was taken from the queue in a transaction. Commit keeps it removed;
 * rollback re-sends the agent with the negated stored priority (−3 becomes 3) and its original
 * enqueue count, keeping its place among equal priorities.
 */
class ReceiveAgentEntry implements TransactionEntry {

	private QueueElem elem;

	ReceiveAgentEntry(QueueElem elem) {
		this.elem = elem;
	}

	@Override
	public void commit(AgentBrokerStub ab) throws DACException {
		// nothing to do here
	}

	@Override
	public void rollback(AgentBrokerStub ab) throws DACException {
		ab.sendAgent(elem.agent, -elem.priority, elem.enqueueCount);
	}

	@Override
	public String getSessionId() {
		return elem.agent.getSession().getSessionId();
	}
}
