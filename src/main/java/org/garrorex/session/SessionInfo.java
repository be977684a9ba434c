package org.garrorex.session;

import java.io.Serializable;
import java.util.Date;

/**
 * State of one broker session: its id, its counters and, once it has ended, its end time.
 */
public class SessionInfo implements Serializable {
	/**
	 * Fixed so the stream form stays compatible; changing it makes earlier serialized sessions
	 * fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	private final String sessionId;
	/**
	 * Null until setEndTime is called; toString then prints endTime=null.
	 */
	private Date endTime;
	private int numberOfWaitingAgents;
	private int numberOfPendingResults;

	/**
	 * Counters start at 0; only the id is fixed.
	 */
	public SessionInfo(final String sessionId) {
		this.sessionId = sessionId;
	}

	public String getSessionId() {
		return sessionId;
	}

	public Date getEndTime() {
		return endTime;
	}

	public void setEndTime(final Date endTime) {
		this.endTime = endTime;
	}

	public int getNumberOfWaitingAgents() {
		return numberOfWaitingAgents;
	}

	public void setNumberOfWaitingAgents(final int numberOfWaitingAgents) {
		this.numberOfWaitingAgents = numberOfWaitingAgents;
	}

	public int getNumberOfPendingResults() {
		return numberOfPendingResults;
	}

	public void setNumberOfPendingResults(final int numberOfPendingResults) {
		this.numberOfPendingResults = numberOfPendingResults;
	}

	/**
	 * The session id, a space, then the session's state.
	 */
	@Override
	public String toString() {
		return sessionId + " waitingAgents=" + numberOfWaitingAgents + " pendingResults="
			+ numberOfPendingResults + " endTime=" + endTime;
	}
}
