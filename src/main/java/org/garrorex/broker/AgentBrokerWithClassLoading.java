package org.garrorex.broker;

import org.garrorex.DACException;

/**
 * Agent Broker interface for Agent methods with support of class loading.
 *
 * The Broker is able to manage several sessions with result and agent caches.
 * For a complete set of the supported functionality see {@link
 * AgentBrokerFull}
 *
 */
public interface AgentBrokerWithClassLoading {
    /**
     * Agents cross this interface as a class name plus bytes. Class definitions travel separately
     * through sendClassDef and are looked up again by fully qualified name.
     */
    void sendAgent(String agentClassName, long sessionId, byte[] agentBytes, int priority)
            throws org.garrorex.DACException;

    void sendClassDef(String agentClassName, String fqn, byte[] classDef) throws DACException;

    byte[] getClassDef(String agentClassName, String fqn) throws DACException;

    byte[] getSessionJar(String sessionId) throws DACException;

    Object[] receiveAgent(long sessionId) throws org.garrorex.DACException;

    void putResult(String agentClassName, long sessionId, String addressee, byte[] bytes)
            throws org.garrorex.DACException;

    Object[] receiveAgentByteResults(long sessionId, String addressee)
            throws org.garrorex.DACException;

    Object[] receiveAgentByteResults(long sessionId, String addressee, int number)
            throws org.garrorex.DACException;

}
