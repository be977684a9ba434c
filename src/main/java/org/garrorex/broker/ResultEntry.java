package org.garrorex.broker;

import org.garrorex.DACException;

/**
 * Holds a result sent within a transaction, delivering it to the addressee only on commit.
 * Rollback drops it, so an aborted transaction leaves no result behind.
 */
class ResultEntry implements TransactionEntry {

	private String sessionId;

	private String addresseeIdentString;

	private Object result;

	ResultEntry(final String sessionId, final String addresseeIdentString, final Object result) {
		this.sessionId = sessionId;
		this.addresseeIdentString = addresseeIdentString;
		this.result = result;
	}

	@Override
	public void commit(AgentBrokerStub ab) throws DACException {
		ab.putResult(sessionId, addresseeIdentString, result);
	}

	@Override
	public void rollback(AgentBrokerStub ab) throws DACException {
		// nothing to do here
	}

	@Override
	public String getSessionId() {
		return sessionId;
	}
}
