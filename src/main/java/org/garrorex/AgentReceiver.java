package org.garrorex;

/**
 * The worker-side view of the broker. Agents are received and acknowledged inside the transaction
 * that commit() or rollback() ends.
 */
public interface AgentReceiver {
	/**
	 * Keys of configuration properties.
	 */
	public static final String CLASS_REPOSITORY_PROP = "org.garrorex.class.repository";
	public static final String TRANSACTION_LIFETIME_PROP = "org.garrorex.transaction.lifetime";
	
	/**
	 * Starts transaction. All subsequent operations with broker (\eg sendAgent(), putResult()
	 * etc) are done in a transaction. Any DACException thrown instruments to rollback transaction.
	 * Each commit() automatically starts new transaction.  
	 */	
	public void startTransaction() throws DACException;

	/**
	 * Blocks until agent is received.
	 */
	public Agent receiveAgent() throws DACException;
	
	/**
	 * Commits transaction. Automatically starts next transaction.
	 */	 
	public void commit() throws DACException;
	
	/**
	 * Rollbacks transaction. Automatically starts next transaction.
	 */	
	public void rollback() throws DACException;
}
