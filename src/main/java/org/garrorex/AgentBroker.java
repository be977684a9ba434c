/*
 * Joins AgentReceiver and AgentManager into one interface with no members of its own.
 */
package org.garrorex;

public interface AgentBroker extends AgentReceiver, AgentManager {

}
