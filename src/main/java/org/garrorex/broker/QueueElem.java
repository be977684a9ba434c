/*
 * Holds an agent in a queue ordered by priority and then by enqueue count. compareTo sorts
 * ascending on both, so among elements of equal priority the one with the lower enqueue count
 * sorts first: counts 5 and 7 at priority 2 put 5 first. equals ignores the enqueue count, and
 * hashCode requires an agent with a non-null ident string.
 */
package org.garrorex.broker;

import org.garrorex.Agent;

class QueueElem implements Comparable<QueueElem> {

	Agent agent;

	int priority;

	int enqueueCount;

	public QueueElem(Agent agent, int priority, int enqueueCount) {
		this.agent = agent;
		this.priority = priority;
		this.enqueueCount = enqueueCount;
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof QueueElem)) {
			return false;
		}
		QueueElem e2 = (QueueElem) other;

		return agent.equals(e2.agent) && priority == e2.priority;
	}

	@Override
	public int compareTo(QueueElem o) {
		int priorityCompare = Integer.compare(priority, o.priority);
		if (priorityCompare != 0) {
			return priorityCompare;
		}
		return Integer.compare(enqueueCount, o.enqueueCount);
	}

	@Override
	public int hashCode() {
		if (agent == null || agent.getIdentString() == null) {
			throw new IllegalStateException();
		}

		return agent.getIdentString().hashCode();
	}

	@Override
	public String toString() {
		return agent.toString() + ", " + priority + ", " + enqueueCount;
	}
}
