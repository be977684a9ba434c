package org.garrorex.broker;

import java.util.ArrayList;
import java.util.List;

import org.garrorex.Agent;
import org.garrorex.DACException;

/**
 * 
 * The problem where the class is used is as follows: if an agent creates other
 * agents and puts them in some queue and after that it throws DACException,
 * they will still be there. Thus, we need to have some compensation transaction
 * that deletes these agents. The client registers the exception and after that
 * it asks for the rollback
 * 
 *
 */

class TransactionDAC {
    /**
     * Public constructor
     * 
     * @param transactionId
     *            of curent AB
     * @param ab
     *            AgentBrokerStub of curent AB
     */
    TransactionDAC(final long transactionId, final AgentBrokerStub ab) {
        // Actions are buffered in call order and applied to the broker only by commit or rollback.
        this.transactionId = transactionId;
        this.ab = ab;
    }

    /**
     * Put a result in a buffer of results. It will be stored only by commit
     * operation
     * 
     * @param sessionId
     *            of the result
     * 
     * @param identString
     *            of the recipient
     * @param result
     *            to be send
     */
    public void putResult(final String sessionId, final String identString,
            final Object result) {
        entries.add(new ResultEntry(sessionId, identString, result));
    }

    /**
     * Put a newly generated Agent in a buffer of agents. It will be stored
     * only by commit operation
     * 
     * @param agent
     *            to be stored
     */
    public void putAgent(final Agent agent, final int priority) {
        entries.add(new AgentEntry(agent, priority));
    }

    /**
     * If one or more result are asked from this AB, it must wait for them
     * 
     * @param sessionId
     *            of the original Agent
     * @param identString
     *            of the original Agent
     * @return list of Object results
     * @throws DACException
     */
    public List<Object> receiveAgentResults(final String sessionId,
            final String identString, final int required) throws DACException {

        // Results are taken from the broker at once and recorded, so that rollback can hand them
        // back.
        List<Object> result = ab.receiveAgentResults(identString, required);
        entries.add(new ReceivedResultsEntry(sessionId, identString, result));
        return result;
    }

    /**
     * Receives all available results for the given recipient and records them
     * in the transaction.
     * 
     * @throws DACException
     * 
     */
    public List<Object> receiveAgentResults(final String sessionId,
            final String identString) throws DACException {
        List<Object> result = ab.receiveAgentResults(identString);
        entries.add(new ReceivedResultsEntry(sessionId, identString, result));
        return result;
    }

    /**
     * Get an Agent from the broker. It must be protected by transaction.
     * 
     * @return first Agent in queue
     * 
     */
    public Agent receiveAgent() throws DACException {
        QueueElem elem = ab.takeAgent();
        // A null from takeAgent is treated as an interrupted wait.
        if (elem == null) {
            throw new DACException("Interrupted while waiting for an agent");
        }
        entries.add(new ReceiveAgentEntry(elem));
        return elem.agent;
    }

    /**
     * Commit all recorded actions
     * 
     * @throws DACException
     */
    public void commit() throws DACException {
        // Entries run in insertion order, and an exception stops the loop with later entries
        // unapplied. Entries are not cleared, so a second commit replays them.
        for (TransactionEntry entry : entries) {
            entry.commit(ab);
        }
    }

    /**
     * Rollback all recorded actions
     * 
     * @throws DACException
     */
    public void rollback() throws DACException {
        // Rollback also runs in insertion order, not in reverse.
        for (TransactionEntry entry : entries) {
            entry.rollback(ab);
        }
    }

    public long getCreationTime() {
        return creationTime;
    }

    public long getTransactionId() {
        return this.transactionId;
    }

    public boolean isValidForRollback() {

        // A transaction with no recorded actions has nothing to undo.
        return !this.entries.isEmpty();
    }

    public String getSessionId() {
        if (this.entries.isEmpty()) {
            return null;
        } else {
            // The session of the first recorded entry stands for the whole transaction; the method
            // returns null when nothing is recorded.
            return this.entries.get(0).getSessionId();
        }
    }

    private List<TransactionEntry> entries = new ArrayList<TransactionEntry>();

    private long transactionId;

    private AgentBrokerStub ab;

    private long creationTime = System.currentTimeMillis();

}
