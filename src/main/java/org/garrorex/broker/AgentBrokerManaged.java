/*
 * Broker operations addressed by explicit transaction ids and session identifiers. Most calls take
 * a transaction id, as returned by createTransaction(), and commit and rollback take both a
 * transaction id and a session identifier. Other methods count or list the waiting agents and
 * pending results for a session, report BrokerInfo, and end a session.
 */
package org.garrorex.broker;

import java.util.List;

import org.garrorex.DACException;

public interface AgentBrokerManaged {
	public void putResult(final String sessionIdent, final String addresseeIdentString,
	                      Object result) throws DACException;
	public void putResult(long transactionId, final String sessionIdent,
	                      final String addresseeIdentString, Object result) throws DACException;
	public List<Object> receiveAgentResults(long transactionId, final String recipientIdentString)
		throws DACException;
	public List<Object> receiveAgentResults(long transactionId, final String recipientIdentString,
	                                        int requiredResults) throws DACException;
	public void commit(long transactionId, final String sessionIdent) throws DACException;
	public void rollback(long transactionId, final String sessionIdent) throws DACException;
	public long createTransaction();
	public BrokerInfo getBrokerInfo();
	public int getNumberOfWaitingAgents(final String sessionIdent) throws DACException;
	public List<String> listWaitingAgents(final String sessionIdent) throws DACException;
	public int getNumberOfPendingResults(final String sessionIdent) throws DACException;
	public List<String> listPendingResults(final String sessionIdent) throws DACException;
	public void endSession(final String sessionIdent) throws DACException;
}
