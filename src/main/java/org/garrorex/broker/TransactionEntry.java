/*
 * Defines one undoable step of a transaction: commit or roll back against the broker stub, and
 * report its session.
 */
package org.garrorex.broker;

import org.garrorex.DACException;

interface TransactionEntry {
    public void commit(final AgentBrokerStub ab) throws DACException;

    public void rollback(final AgentBrokerStub ab) throws DACException;

    public String getSessionId();
}
