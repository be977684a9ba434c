package org.garrorex.broker;

import org.garrorex.Agent;
import org.garrorex.DACException;

/**
 * Agent Broker interface for Agent methods with support of the serialization.
 *
 * The Broker is able to manage several sessions with result and agent caches.
 * For a complete set of the supported functionality see {@link
 * AgentBrokerFull}
 *
 */
public interface AgentBrokerWithSerialization {

    /**
     * These are group-scoped versions of sending and receiving. Agents are passed as objects, and
     * this interface is named for serialization support.
     */
    public void sendAgent(long groupId, Agent agent, int priority)
            throws org.garrorex.DACException;

    public void sendAgent(long groupId, Agent agent)
            throws org.garrorex.DACException;

    public Agent receiveAgent(long groupId)
            throws org.garrorex.DACException;

}
