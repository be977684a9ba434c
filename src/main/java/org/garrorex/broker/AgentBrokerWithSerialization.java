package org.garrorex.broker;

import org.garrorex.Agent;
import org.garrorex.DACException;

/**
 * Agent Broker interface for Agent methods with support of the serialization.
 *
 * The Broker is able to manage several sessions with result and agent caches.
 * For a complete set of the supported functionality see {@link
 * AgentBrokerStub}
 *
 */
public interface AgentBrokerWithSerialization {

    /**
     * These are transaction-scoped versions of sending and receiving. Agents are passed as objects, and
     * this interface is named for serialization support.
     */
    public void sendAgent(long transactionId, Agent agent, int priority)
            throws DACException;

    public void sendAgent(long transactionId, Agent agent)
            throws DACException;

    public Agent receiveAgent(long transactionId)
            throws DACException;

}
