package org.garrorex.broker;

import org.garrorex.DACException;

/**
 * Agent Broker interface for Agent methods with support of class loading.
 *
 * The Broker is able to manage several sessions with result and agent caches.
 * For a complete set of the supported functionality see {@link
 * AgentBrokerCajo}
 *
 */
public interface AgentBrokerWithClassLoading {
    /**
     * Agents cross this interface as a session id plus bytes. Class definitions travel separately
     * through sendClassDef and are looked up again by fully qualified name.
     */
    void sendAgent(String sessionId, long transactionId, byte[] agentBytes, int priority)
            throws DACException;

    void sendClassDef(String sessionId, String className, byte[] classDef) throws DACException;

    byte[] getClassDef(String sessionId, String className) throws DACException;

    byte[] getSessionJar(String sessionId) throws DACException;

    Object[] receiveAgent(long transactionId) throws DACException;

    void putResult(String sessionId, long transactionId, String addresseeIdentString, byte[] resultBytes)
            throws DACException;

    Object[] receiveAgentByteResults(long transactionId, String recipientIdentString)
            throws DACException;

    Object[] receiveAgentByteResults(long transactionId, String recipientIdentString, int requiredResults)
            throws DACException;

}
