/*
 * Command-line entry that sends one configured agent to a configured broker. main gets a Launcher
 * bean named launcher from GaspsApplicationContext. launch() needs broker and agent set through
 * the setters; it sends the agent inside a transaction, reports it, and closes the connections if
 * the broker is an ActiveMQBroker.
 */
package org.garrorex;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.helpers.LogLog;
import org.garrorex.broker.ActiveMQBroker;
import org.garrorex.spring.GaspsApplicationContext;

public class Launcher {
	
	static {
		// Silences log4j's own internal messages, such as warnings about missing configuration.
		LogLog.setQuietMode(true);
	}
	
	private static Logger logger = Logger.getLogger(Launcher.class);
	private AgentBroker broker;
	private Agent agent;

	/**
	 * Sends an agent to trigger processing.
	 */
	public void launch() throws DACException {
		broker.startTransaction();
		broker.sendAgent(agent);
		broker.commit();
		
		// The console appender is attached only for this one message and then removed, so the
		// message prints however log4j is configured.
		ConsoleAppender appender = new ConsoleAppender(new PatternLayout());
		logger.addAppender(appender);
		logger.info("Agent " + agent.getIdentString() + " has been sent");
		logger.removeAppender(appender);

		if (broker instanceof ActiveMQBroker) {
			((ActiveMQBroker)broker).cleanup();
		}
	}	
	
	/**
	 * Main method of the launcher
	 */
	public static void main(final String[] args) throws DACException {
		Launcher launcher = (Launcher) GaspsApplicationContext.getContext().getBean("launcher");
		launcher.launch();
	}
	
	public AgentBroker getBroker() {
		return broker;
	}

	public void setBroker(final AgentBroker broker) {
		this.broker = broker;
	}

	public Agent getAgent() {
		return agent;
	}

	public void setAgent(final Agent agent) {
		this.agent = agent;
	}
}
