/*
 * Services an agent calls while running: sending agents, posting results addressed to an agent by
 * its identString, and collecting the results addressed to one agent. The one-argument sendAgent
 * uses DEFAULT_PRIORITY, which is 0.
 */
package org.garrorex;

import java.util.List;
import java.util.concurrent.ExecutorService;

public interface AgentManager {
	public static final int DEFAULT_PRIORITY = 0;
	
	/**
	 * Sends agent.
	 */
	public void sendAgent(Agent agent, int priority) throws DACException;
	
	/**
	 * Sends agent with {@link AgentManager#DEFAULT_PRIORITY} priority.
	 */
	public void sendAgent(Agent agent) throws DACException;

	public void putResult(String addresseeIdentString, Object result) throws DACException;
	
	public List<Object> receiveAgentResults(String agentIdentString) throws DACException;

	/**
	 * Returns results for the agent, maximum <code>requiredResults</code>.
	 */
	public List<Object> receiveAgentResults(String agentIdentString, int requiredResults)
		throws DACException;

	public ExecutorService getExecutorService() throws DACException;
}
