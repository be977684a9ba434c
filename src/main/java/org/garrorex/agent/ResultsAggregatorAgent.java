/*
 * Agent that gathers a set count of results addressed to another agent and then hands them over.
 * Each execute() drains the results now available and adds them to the aggregated list, which is
 * serialized with the agent. If the count is not met, it re-sends itself to run again. Once the
 * count is met, it posts the whole list as one result and sends the recipient agent.
 */
package org.garrorex.agent;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.garrorex.Agent;
import org.garrorex.DACException;

public class ResultsAggregatorAgent extends Agent {
	// to fulfill contract of the Serializable
	private static final long serialVersionUID = 1L;
	private static final Logger log = Logger.getLogger(ResultsAggregatorAgent.class);

	private Agent resultsRecipient;
	private List<Object> aggregated = new ArrayList<Object>();
	private int numberOfResults;
	
	public ResultsAggregatorAgent(final Agent resultsRecipient, int numberOfResults) {
		super(null);
		this.resultsRecipient = resultsRecipient;
		this.numberOfResults = numberOfResults;
		log.debug("Will aggregate " + numberOfResults + " results for " + resultsRecipient);
	}
	
	@Override
	public void execute() throws DACException {
		log.debug("Aggregated so far " + aggregated.size() + " results for " +
			resultsRecipient.getIdentString() + ", " + numberOfResults + " needed");
		
		List<Object> newResults = getAgentManager().receiveAgentResults(
			resultsRecipient.getIdentString());
		log.debug("Received " + newResults + " new results");

		aggregated.addAll(newResults);
		// Example: with numberOfResults 3, a run that receives 2 re-sends itself; the next run
		// receives 1, reaches 3 and delivers.
		if (aggregated.size() == numberOfResults) {
			log.debug("All needed results aggregated");
			getAgentManager().putResult(resultsRecipient.getIdentString(), aggregated);
			getAgentManager().sendAgent(resultsRecipient);
		} else {
			log.debug("Sending " + this + " back to broker");
			getAgentManager().sendAgent(this);			
		}
	}
}
