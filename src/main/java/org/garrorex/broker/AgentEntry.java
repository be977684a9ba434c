package org.garrorex.broker;

import org.garrorex.Agent;
import org.garrorex.DACException;

/**
 * Entry object to send an agent with the commit mechanism.
 */
class AgentEntry implements TransactionEntry {
    private Agent agent;
    private int priority;

    AgentEntry(Agent agent, int priority) {
        this.agent = agent;
        this.priority = priority;
    }

    /**
     * Inject the stored agent in the broker
     * @param ab broker receiving the agent
     * @throws DACException
     */
    public void commit(AgentBrokerStub ab) throws DACException {
        // The agent reaches the broker only here, so rollback has nothing to undo.
        ab.sendAgent(agent, priority);
    }

    /**
     * Do nothing
     * @param ab ignored
     */
    public void rollback(AgentBrokerStub ab) throws DACException {
    }

    public String getSessionId() {
        // The session id is read from the agent at call time, so the agent must already have a
        // session.
        return agent.getSession().getSessionId();
    }
}
