/*
 * Base for units of work that travel between processes: each agent has a string identity and an
 * optional SessionInfo, and subclasses implement execute(). Sending serializes the agent, so only
 * identString and session travel with it. The cache service, agent manager and logger are
 * transient and must be set on the receiving side before execute() uses them. Only identity
 * decides equals and hashCode, so a received copy equals the agent that was sent.
 */
package org.garrorex;

import java.io.Serializable;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.garrorex.session.SessionInfo;

public abstract class Agent implements Serializable {
	private static final long serialVersionUID = 1L;
	// do not change the field name!
	private String identString;
	private SessionInfo session;	
		
	// agent-side services
	private transient CacheService cacheService;
	private transient AgentManager agentManager;
	private transient Logger logger;
	
	/**
	 * A null identString gets a random UUID, so identString is never null after construction.
	 */
	public Agent(final String identString) {
		if (identString != null)
			this.identString = identString;
		else {
			// set vital fields (\eg identString)
			this.identString = UUID.randomUUID().toString();
		}
	}

	@Override
	public int hashCode() {
		return identString.hashCode();
	}
	
	@Override
	public boolean equals(final Object other) {		
		if (other == null)
			return false;
		try {
			return this.getIdentString().equals(((Agent) other).getIdentString());
		} catch (ClassCastException cce) {
			return false;
		}
	}

	@Override
	public String toString() {
		return "<" + getClass().getName() + " " + getIdentString() + ">";
	}
	
	public String getIdentString() {
		return identString;
	}

	protected CacheService getCacheService() {
		return cacheService;
	}
	
	public void setCacheService(final CacheService cacheService) {
		this.cacheService = cacheService;
	}
	
	protected AgentManager getAgentManager() {
		return agentManager;
	}
	
	public void setAgentManager(final AgentManager agentManager) {
		this.agentManager = agentManager;
	}
	
	protected Logger getLogger() {
		return logger;
	}
	
	public void setLogger(final Logger logger) {
		this.logger = logger;
	}
	
	public abstract void execute() throws DACException;

	public void setSession(final SessionInfo sessionId) {
		this.session = sessionId;
	}

	public SessionInfo getSession() {
		return session;
	}
}
