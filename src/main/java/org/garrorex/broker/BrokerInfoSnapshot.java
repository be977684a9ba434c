/*
 * Holds broker counters read from an AgentBrokerStub.BrokerInfo bean when the snapshot is built,
 * so it can be serialized and passed on without further calls to the bean. The getters without
 * arguments return the stored values, which stay fixed from that moment on, whatever the broker
 * does afterwards.
 */
package org.garrorex.broker;

import java.io.Serializable;
import java.util.List;

import org.garrorex.DACException;

public class BrokerInfoSnapshot implements BrokerInfo, Serializable {

	private static final long serialVersionUID = 1L;

	private int numberOfActiveSessions;
	private int numberOfAllAgents;
	private int numberOfAllSessions;
	private int numberOfPendingResults;
	private int numberOfWaitingAgents;
	private List<String> activeSessions;
	/**
	 * Per the BrokerInfo contract, this counts every agent ever initiated, while numberOfAllAgents
	 * leaves out finished ones, so this one is never expected to be smaller.
	 */
	private int numberOfAllUniqueAgents;

	/**
	 * Reads each counter and the active-session list once; the ints are copied, but the list is
	 * kept as the reference the bean returned.
	 */
	public BrokerInfoSnapshot(AgentBrokerStub.BrokerInfo bean) {
		this.numberOfActiveSessions = bean.getNumberOfActiveSessions();
		this.numberOfAllAgents = bean.getNumberOfAllAgents();
		this.numberOfAllSessions = bean.getNumberOfAllSessions();
		this.numberOfPendingResults = bean.getNumberOfPendingResults();
		this.numberOfWaitingAgents = bean.getNumberOfWaitingAgents();
		this.activeSessions = bean.listActiveSessions();
		this.numberOfAllUniqueAgents = bean.getNumberOfAllUniqueAgents();
	}

	@Override
	public int getNumberOfActiveSessions() {
		return numberOfActiveSessions;
	}

	@Override
	public int getNumberOfAllAgents() {
		return numberOfAllAgents;
	}

	@Override
	public int getNumberOfAllSessions() {
		return numberOfAllSessions;
	}

	@Override
	public int getNumberOfPendingResults() {
		return numberOfPendingResults;
	}

	@Override
	public int getNumberOfPendingResults(String sessionId) throws DACException {
		throw new RuntimeException("Not implemented!");
	}

	@Override
	public int getNumberOfWaitingAgents() {
		return numberOfWaitingAgents;
	}

	@Override
	public int getNumberOfWaitingAgents(String sessionId) throws DACException {
		throw new RuntimeException("Not implemented!");
	}

	@Override
	public List<String> listActiveSessions() {
		// Returns the stored list itself, so a change a caller makes to it shows in later calls.
		return activeSessions;
	}

	@Override
	public int getNumberOfAllUniqueAgents() {
		return numberOfAllUniqueAgents;
	}

	@Override
	public List<String> listPendingResults(String sessionId)
			throws DACException {
		throw new RuntimeException("Not implemented!");
	}

	@Override
	public List<String> listWaitingAgents(String sessionId)
			throws DACException {
		throw new RuntimeException("Not implemented!");
	}

	@Override
	public void endSession(String sessionId) throws DACException {
		throw new RuntimeException("Not implemented!");
	}
}
