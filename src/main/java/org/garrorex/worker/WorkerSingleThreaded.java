/*
 * Takes agents from an AgentBroker one at a time, each inside its own transaction, and executes
 * them on the current thread. Before execution each agent receives this worker's cache service,
 * broker and logger; a commit follows, other exceptions roll back, and a DACException ends the
 * loop.
 */
package org.garrorex.worker;

import java.util.UUID;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.helpers.LogLog;
import org.garrorex.Agent;
import org.garrorex.AgentBroker;
import org.garrorex.CacheService;
import org.garrorex.DACException;
import org.garrorex.spring.GaspsApplicationContext;

/**
 * Single threaded worker. 
 *
 */
public class WorkerSingleThreaded implements Runnable{

	static {
		LogLog.setQuietMode(true);
	}
	private static Logger logger = Logger.getLogger(WorkerSingleThreaded.class);

	private CacheService cs;
	private AgentBroker ab;

	final String workerId = UUID.randomUUID().toString();

	/**
	 * Checked after each iteration, so the loop always processes at least one receive.
	 */
	private boolean stopWorking;

	public void run(){
		
		Thread.currentThread().setName(workerId);
		// The appender is attached only around the startup message.
		ConsoleAppender appender = new ConsoleAppender(new PatternLayout());
		logger.addAppender(appender);
		logger.info("Single threaded worker " + workerId + " started");
		logger.removeAppender(appender);

		do{
			try {
				ab.startTransaction();
				logger.debug("Worker " + workerId + " is receiving agent...");
				Agent agent = ab.receiveAgent();
				if(agent != null){
					logger.info("Worker " + workerId + " is executing agent: " + agent);
					injectServices(agent);
					agent.execute();
				} else {
					logger.warn("Worker " + workerId + " received null agent!");
				}
				ab.commit();
			}catch(DACException de){
				logger.error("DACException - stop working", de);
				// No rollback is attempted; the loop exits once this iteration finishes.
				stopWorking = true;
			}catch(Exception e){
				logger.error("Exception thrown in worker " + workerId + " rollbacking last transaction", e);
				try {
					ab.rollback();
				} catch (DACException e1) {
					logger.error("Exception thrown in worker " + workerId + " during rollback!", e);
				}
			}
		}while(!stopWorking);
		logger.info("Worker " + workerId + " stops working...");
	}

	private void injectServices(Agent agent) {

		agent.setCacheService(cs);
		agent.setAgentManager(ab);
		agent.setLogger(logger);
	}

	public void setCacheService(CacheService cs) {
		this.cs = cs;
	}

	public void setAgentBroker(AgentBroker ab) {
		this.ab = ab;
	}

	public void setStopWorking(boolean stopWorking) {
		this.stopWorking = stopWorking;
	}


	public static void main(String[] args){
		// The worker comes from Spring and runs on the main thread until stopWorking is set.
		WorkerSingleThreaded worker = (WorkerSingleThreaded) GaspsApplicationContext.getContext().getBean("workerSingleThreaded");	
		worker.run();

	}
}
