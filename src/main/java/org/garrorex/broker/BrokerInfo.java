package org.garrorex.broker;

import java.util.List;

import org.garrorex.DACException;

/**
 * This interface defines a set of methods to receive an information about the
 * state of the <code>AgentBroker</code>.
 */
public interface BrokerInfo {

	// ***
	// SECTION: get numbers

	/**
	 * 
	 * @return the overall number of the active sessions
	 */
	public int getNumberOfActiveSessions();

	/**
	 * 
	 * @return the overall number of the initiated sessions
	 */
	public int getNumberOfAllSessions();

	/**
	 * 
	 * @return the overall number of the waiting agents
	 */
	public int getNumberOfWaitingAgents();

	/**
	 * 
	 * @return the overall number of all the Agents that were initiated and not
	 *         finished
	 */
	public int getNumberOfAllAgents();

	/**
	 * 
	 * @return the overall number of the collected pending results
	 */
	public int getNumberOfPendingResults();

	/**
	 * 
	 * @return the overall number of all the Agents that were initiated
	 */
	public int getNumberOfAllUniqueAgents();

	// ***
	// SECTION: methods that deals with the sessionIds

	/**
	 * Returns the list of all the active sessionIds
	 * 
	 * @return the list of all the active sessionIds
	 */
	public List<String> listActiveSessions();

	/**
	 * Returns the number of the waiting agents for the session with the give
	 * sessionId
	 * 
	 * @param sessionId
	 *            the sessionId of interest
	 * 
	 * @return the number of the waiting agents for the session with the given
	 *         sessionId
	 * 
	 * @throws DACException
	 *             if there is no active session with the given sessionId
	 */
	public int getNumberOfWaitingAgents(String sessionId) throws DACException;

	/**
	 * Returns the list of the waiting agents as unique strings with the sent
	 * argument as a prefix
	 * 
	 * @param sessionId
	 *            the sessionId of interest
	 * 
	 * @return the list of the waiting agents as >unique< String-s for the given
	 *         session
	 * 
	 * @throws DACException
	 *             if there is no active session with the given sessionId
	 */
	public List<String> listWaitingAgents(String sessionId) throws DACException;

	/**
	 * Returns the number of the pending results for the given sessionId
	 * 
	 * @param sessionId
	 *            the sessionId of interest
	 * 
	 * @return the number of the pending results for the given sessionId
	 * 
	 * @throws DACException
	 *             if there is no active session with the given sessionId
	 */
	public int getNumberOfPendingResults(String sessionId) throws DACException;

	/**
	 * Returns the list of the pending results as the unique strings for the
	 * important session (active sessionId)
	 * 
	 * @param sessionId
	 *            the sessionId of interest
	 * 
	 * @return the list of the pending results as the unique identifying strings
	 *         for the given session
	 * 
	 * @throws DACException
	 *             if there is no active session with the given sessionId
	 */
	public List<String> listPendingResults(String sessionId)
			throws DACException;

	/**
	 * Allows to close the session with the given sessionId
	 * 
	 * @param sessionId
	 *            the sessionId of interest
	 * 
	 * @throws DACException
	 *             if there is no active session with the given sessionId
	 */
	public void endSession(String sessionId) throws DACException;

}
