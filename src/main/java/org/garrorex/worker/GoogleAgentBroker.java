/*
 * Broker for a single HTTP request: instead of queuing work, it collects everything an agent
 * sends, puts or asks to receive into one response map that the servlet returns. Results supplied
 * with the request are kept in a separate map and served to receive calls; when they are not
 * enough, the wait request is recorded and a DACException stops the agent.
 */
package org.garrorex.worker;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ExecutorService;

import org.garrorex.Agent;
import org.garrorex.AgentBroker;
import org.garrorex.DACException;
import org.garrorex.broker.AgentExecutorService;

public class GoogleAgentBroker implements AgentBroker {

    private Map<String, List<Object>> responseMap = new Hashtable<String, List<Object>>();
    private Map<String, List<Object>> requestedResults = new Hashtable<String, List<Object>>();
    private String sendKey = "<send>";
    private String receiveKey = "<receive>";

    @Override
    public void sendAgent(Agent agent, final int priority)
        throws DACException {
        if ( responseMap.get(sendKey) == null ) {
            responseMap.put(sendKey, new Vector<Object>());
        }
        // Priority and agent are appended as a pair, so the send list alternates priority, agent
        // for this overload.
        responseMap.get(sendKey).add(priority);
        responseMap.get(sendKey).add(agent);
    }

    public void sendAgent(Agent agent) {
        if ( responseMap.get(sendKey) == null ) {
            responseMap.put(sendKey, new Vector<Object>());
        }
        responseMap.get(sendKey).add(agent);
    }

    public void putResult(final String identString, final Object result) {

        if ( responseMap.get(identString) == null ) {

            responseMap.put(identString, new Vector<Object>());

        }
        responseMap.get(identString).add(result);

    }

    public List<Object> receiveAgentResults(final String identString)
        throws DACException {

        if ( requestedResults.get(identString) == null ) {

            requestedResults.put(identString, new Vector<Object>());

        }
        // Any non-empty preloaded list is enough here; an empty one means the results must be
        // fetched by the caller.
        if ( requestedResults.get(identString).size() > 0 ) {

            return requestedResults.get(identString);
        }
        // A new list replaces any earlier receive request, so only the last request made in one
        // execution is reported.
        responseMap.put(receiveKey, new Vector<Object>());
        responseMap.get(receiveKey).add(identString);
        // The exception ends agent execution in GWorker, after which the servlet sends the map
        // holding this request.
        throw new DACException("Agent " + identString
            + " must wait to receive results.");

    }

    public List<Object> receiveAgentResults(final String identString,
        final int requiredResults) throws DACException {
        if ( requestedResults.get(identString) == null ) {

            requestedResults.put(identString, new Vector<Object>());

        }
        // Only an exact count matches: with 2 required, 3 preloaded results also lead to a new
        // wait request.
        if ( requestedResults.get(identString).size() == requiredResults ) {

            return requestedResults.get(identString);
        }
        responseMap.put(receiveKey, new Vector<Object>());
        responseMap.get(receiveKey).add(identString);
        responseMap.get(receiveKey).add(requiredResults);
        throw new DACException("Agent " + identString
            + " must wait to receive results.");
    }

    public ExecutorService getExecutorService() throws DACException {
        return new AgentExecutorService("");
    }

    public void startTransaction() throws DACException {
    }

    public Agent receiveAgent() throws DACException {
        // Should not normally be used
        return null;
    }

    public void commit() throws DACException {
    }

    public void rollback() throws DACException {
    }

    public Map<String, List<Object>> getResponseMap() {
        return responseMap;
    }

    /**
     * Adds to any results already held for the id rather than replacing them.
     */
    public void setRequestedResults(final List results,final String id) {

        if ( requestedResults.get(id) == null ) {

            requestedResults.put(id, new Vector<Object>());

        }

        for ( Object o : results ) {
            requestedResults.get(id).add(o);

        }

    }

}
