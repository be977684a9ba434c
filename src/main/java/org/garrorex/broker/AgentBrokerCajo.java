/*
 * Combines AgentBrokerManaged and AgentBrokerWithClassLoading into one interface, adding no
 * members.
 */
package org.garrorex.broker;

public interface AgentBrokerCajo extends AgentBrokerManaged, AgentBrokerWithClassLoading {

}
