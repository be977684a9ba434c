package org.garrorex.broker;

import java.util.List;

import org.garrorex.DACException;

/**
 * Records results a transaction received for one addressee. Commit does nothing; rollback puts
 * each held result back for that addressee, in list order, through the putResult overload that
 * takes no transaction id.
 */
class ReceivedResultsEntry implements TransactionEntry {

	private String sessionId;

	private String addresseeIdentString;

	private List<Object> results;

	ReceivedResultsEntry(final String sessionId, final String addresseeIdentString, final List<Object> results) {
		this.sessionId = sessionId;
		this.addresseeIdentString = addresseeIdentString;
		this.results = results;
	}

	@Override
	public void commit(AgentBrokerStub ab) throws DACException {
		// nothing to do here
	}

	@Override
	public void rollback(AgentBrokerStub ab) throws DACException {
		for (Object result: results) {
			ab.putResult(sessionId, addresseeIdentString, result);
		}
	}

	@Override
	public String getSessionId() {
		return sessionId;
	}

}
