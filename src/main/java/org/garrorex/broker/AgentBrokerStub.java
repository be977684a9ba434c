/*
 * Routes agents through a priority queue and holds results per addressee, while tracking sessions
 * and transactions around both. A session opens when a sessionless agent is sent or a result is
 * put with a null session id. It ends when its agent set, result list and transaction set are all
 * empty after a receive or commit, or when endSession is called. Calls with a non-zero transaction
 * id go to a TransactionDAC; id 0 takes the direct path. A daemon timer rolls back transactions
 * that outlive their lifetime. The broker's monitor guards most state, and putResult's notifyAll
 * wakes receivers blocked for a required number of results.
 */
package org.garrorex.broker;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.PriorityBlockingQueue;

import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.log4j.Logger;
import org.apache.log4j.helpers.LogLog;
import org.garrorex.Agent;
import org.garrorex.AgentBroker;
import org.garrorex.DACException;
import org.garrorex.session.SessionInfo;

/**
 * This is a broker implementation in custom class
 */
public class AgentBrokerStub implements AgentBrokerManaged, AgentBroker, AgentBrokerWithSerialization {

	/**
	 * Quiet mode is set before the logger is obtained, so log4j's own internal diagnostics, such
	 * as warnings about missing configuration, are suppressed.
	 */
	private static final Logger log;

	static {
		// log configuration
		LogLog.setQuietMode(true);
		log = Logger.getLogger(AgentBrokerStub.class);
	}

	/**
	 * Agents wait here until takeAgent removes them.
	 */
	private PriorityBlockingQueue<QueueElem> queue = new PriorityBlockingQueue<QueueElem>();
	/**
	 * Keyed by addressee identString; a receiver takes the whole list at once.
	 */
	private Map<String, List<Object>> resultsMap = new Hashtable<String, List<Object>>();
	/**
	 * Counts sends that asked for a new sequence number; each new value becomes the sequence
	 * number stored in the queue element.
	 */
	private int enqueueCount = 0;
	/**
	 * Holds distinct identStrings, so re-sending the same agent does not raise
	 * getNumberOfAllUniqueAgents.
	 */
	private Set<String> uniqueAgentList = new HashSet<String>();
	private Map<String, SessionInfo> sessionMap = new HashMap<String, SessionInfo>();
	/**
	 * Records the last session an identString was sent or addressed under; each later put
	 * overwrites it.
	 */
	private Map<String, String> agentToSessionMap = new HashMap<String, String>();
	/**
	 * Holds the agents of each session still in the queue; commitSession needs this set to be
	 * empty.
	 */
	private Map<String, Set<Agent>> sessionToAgentMap = new HashMap<String, Set<Agent>>();
	private Map<String, List<Object>> sessionToResultsMap = new HashMap<String, List<Object>>();
	/**
	 * Holds the ids of transactions that touched each session; while any remain, the session stays
	 * open.
	 */
	private Map<String, Set<Long>> sessionToTransactionMap = new HashMap<String, Set<Long>>();
	private Map<Long, TransactionDAC> transactionMap = new HashMap<Long, TransactionDAC>();

	/**
	 * Counts every session ever opened; activeSessionCounter counts only those without an end
	 * time.
	 */
	private int sessionCounter;
	private int activeSessionCounter;
	/**
	 * Equals results put minus results received or discarded by endSession.
	 */
	private int pendingResponses;
	private String brokerName;
	private BrokerInfo mBean = new BrokerInfo();
	/**
	 * Holds the last id issued. Ids start at 1, which leaves 0 free as the "no transaction" marker
	 * the overloads test for.
	 */
	private long transactionCounter;
	/**
	 * Lifetime in milliseconds, also used as the sweep period. With the default of 300000, a
	 * transaction created just after a sweep is 299999 ms old at the next one and survives until
	 * the sweep after that. A non-numeric property makes construction throw.
	 */
	private long transactionLifeTime = Long.parseLong(System.getProperty(TRANSACTION_LIFETIME_PROP, "300000")); // 5min default

	/**
	 * Registers the MBean at once under "AgentBroker"; the named constructor leaves registration
	 * to registerMBean().
	 */
	public AgentBrokerStub() {
		registerMBean("AgentBroker");
		startTransactionThread();
	}

	public AgentBrokerStub(String name) {
		brokerName = name;
		startTransactionThread();
	}

	/**
	 * Each broker starts its own daemon Timer, so it does not keep the JVM alive. The first sweep
	 * runs after 5 s, then once every transactionLifeTime.
	 */
	private void startTransactionThread() {
		Timer timer = new Timer(true);
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				// Holding the broker monitor stops the sweep from racing sends and receives;
				// rollback re-enters the same lock.
				synchronized (AgentBrokerStub.this) {
					// Ids are collected first because rollback removes entries from
					// transactionMap, and removing during the loop over its values would make the
					// HashMap iterator throw.
					List<Long> transactionIds = new ArrayList<Long>();
					for (TransactionDAC t : transactionMap.values()) {
						if (System.currentTimeMillis() - t.getCreationTime() > transactionLifeTime && t.isValidForRollback()) {
							transactionIds.add(t.getTransactionId());
						}
					}

					for (Long transactionId : transactionIds) {
						try {
							// The timer knows no session, so the id is dropped from every
							// session that recorded it; else commitSession never ends them.
							rollback(transactionId.longValue(), null);
							for (Set<Long> sessionTransactionIds : sessionToTransactionMap.values()) {
								sessionTransactionIds.remove(transactionId);
							}
						} catch (DACException e) {
							// A failed rollback is logged, and the sweep continues with the next
							// id.
							log.error("Exception during transaction rollback", e);
						}
					}
				}
			}
		}, 5000, transactionLifeTime);
	}

	void registerMBean() {
		registerMBean(brokerName);
	}

	/**
	 * If the name is already registered, the old instance is unregistered and replaced. Other
	 * failures are only logged, so the broker still works without JMX.
	 */
	private void registerMBean(String name) {
		MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
		ObjectName objectName = null;
		try {
			objectName = new ObjectName("org.garrorex.broker:name=" + name);
			mbs.registerMBean(mBean, objectName);
		} catch (InstanceAlreadyExistsException e) {
			try {
				mbs.unregisterMBean(objectName);
				mbs.registerMBean(mBean, objectName);
			} catch (Exception e1) {
				log.error("Exception during un/registring MBean", e1);
			}
		} catch (Exception e) {
			log.error("Exception during registring MBean", e);
		}
	}

	/**
	 * Has no effect here; transactional work goes through the id-based overloads.
	 */
	@Override
	public void commit() {
	}

	@Override
	public synchronized void commit(long transactionId, String sessionId) throws DACException {
		TransactionDAC transaction;
		if ((transaction = transactionMap.get(transactionId)) == null) {
			throw new DACException("Invalid transaction with id=" + transactionId);
		}

		transaction.commit();
		transactionMap.remove(transactionId);
		if (sessionId != null) {
			sessionToTransactionMap.get(sessionId).remove(transactionId);
		}
		commitSession(sessionId);
	}

	/**
	 * Ends a session only when it has no waiting agents, pending results or open transactions. The
	 * end-time test stops activeSessionCounter from dropping twice, for example after endSession.
	 * The lock is re-entered when the caller already holds it.
	 */
	private void commitSession(String sessionId) {
		if (sessionId != null) {
			synchronized (this) {
				SessionInfo session = sessionMap.get(sessionId);
				if (session != null && sessionToAgentMap.get(sessionId).size() == 0
						&& sessionToResultsMap.get(sessionId).size() == 0
						&& sessionToTransactionMap.get(sessionId).size() == 0
				 && session.getEndTime() == null) {
					session.setEndTime(new Date());
					activeSessionCounter--;
				}
			}
		}
	}

	@Override
	public synchronized void rollback(long transactionId, String sessionId) throws DACException {
		TransactionDAC transaction;
		if ((transaction = transactionMap.get(transactionId)) == null) {
			throw new DACException("Invalid transaction with id=" + transactionId);
		}
		transaction.rollback();
		transactionMap.remove(transactionId);
		if (sessionId != null && sessionToTransactionMap.get(sessionId) != null) {
			sessionToTransactionMap.get(sessionId).remove(transactionId);
		}

	}

	@Override
	public long createTransaction() {
		synchronized (this) {
			transactionCounter = transactionCounter + 1;
			transactionMap.put(transactionCounter, new TransactionDAC(transactionCounter, this));
			return transactionCounter;
		}
	}

	@Override
	public Agent receiveAgent() {
		QueueElem elem = takeAgent();
		return elem != null ? elem.agent : null;
	}

	/**
	 * Removes agent from broker's queue and returns element that has been removed
	 * @return the removed element, or null if the wait was interrupted
	 */
	QueueElem takeAgent() {
		try {
			QueueElem elem = queue.take();
			Agent agent = elem.agent;
			synchronized (this) { // agent's session updates should not run concurrently
				SessionInfo session = sessionMap.get(agent.getSession().getSessionId());
				session.setNumberOfWaitingAgents(session.getNumberOfWaitingAgents() - 1);
				sessionToAgentMap.get(session.getSessionId()).remove(agent);
				// The agent leaves carrying the same SessionInfo instance that the broker keeps
				// counting on.
				agent.setSession(session);
			}
			return elem;
		} catch (InterruptedException e) {
			// Restores the interrupt flag so callers can still see it after the null return.
			Thread.currentThread().interrupt();
			return null;
		}
	}

	@Override
	public void rollback() {
	}

	@Override
	public void startTransaction() {
	}

	@Override
	public synchronized void putResult(String addresseeIdentString, Object result) throws DACException {
		// create new entry in the resultsMap for particular agent's addressee (if none yet)
		List<Object> results = resultsMap.get(addresseeIdentString);
		if (results == null) {
			resultsMap.put(addresseeIdentString, new Vector<Object>());
		}
		// add the result to the given agent's addressee
		resultsMap.get(addresseeIdentString).add(result);
		pendingResponses++;
		// wake up receivers waiting for a required number of results
		notifyAll();
	}

	@Override
	public synchronized void putResult(String sessionId, String addresseeIdentString, Object result) throws DACException {
		putResult(addresseeIdentString, result);

		/*
		 * If sessionId is null, a new session is created
		 * whose id is equal to addresseeIdentString.
		 */
		if (sessionId == null) {
			sessionId = addresseeIdentString;
			SessionInfo session = new SessionInfo(sessionId);
			log.info("New session: " + session);
			if (sessionMap.containsKey(session.getSessionId())) throw new DACException("Session " + session + " already exist.");
			sessionCounter++;
			activeSessionCounter++;
			sessionMap.put(session.getSessionId(), session);
			sessionToAgentMap.put(sessionId, new HashSet<Agent>());
			sessionToResultsMap.put(sessionId, new ArrayList<Object>());
			sessionToTransactionMap.put(sessionId, new HashSet<Long>());
		}

		sessionToResultsMap.get(sessionId).add(result);
		agentToSessionMap.put(addresseeIdentString, sessionId);
		SessionInfo session = sessionMap.get(sessionId);
		session.setNumberOfPendingResults(session.getNumberOfPendingResults() + 1);
	}

	@Override
	public synchronized void putResult(long transactionId, String sessionId, String addresseeIdentString, Object result) throws DACException {
		if (transactionId == 0L) {
			putResult(sessionId, addresseeIdentString, result);
			return;
		}

		TransactionDAC transaction;
		if ((transaction = transactionMap.get(transactionId)) == null) {
			throw new DACException("Invalid transaction with id=" + transactionId);
		}
		if (sessionId != null && sessionToTransactionMap.get(sessionId) != null) {
			sessionToTransactionMap.get(sessionId).add(transactionId);
		}
		transaction.putResult(sessionId, addresseeIdentString, result);
	}

	@Override
	public synchronized List<Object> receiveAgentResults(long transactionId, String recipientIdentString) throws DACException {
		if (transactionId == 0L) {
			List<Object> results = receiveAgentResults(recipientIdentString);
			commitSession(agentToSessionMap.get(recipientIdentString));
			return results;
		}

		TransactionDAC transaction;
		if ((transaction = transactionMap.get(transactionId)) == null) {
			throw new DACException("Invalid transaction with id=" + transactionId);
		}
		return transaction.receiveAgentResults(agentToSessionMap.get(recipientIdentString), recipientIdentString);
	}

	@Override
	public synchronized List<Object> receiveAgentResults(long transactionId, String recipientIdentString, int requiredResults) throws DACException {
		if (transactionId == 0L) {
			List<Object> results = receiveAgentResults(recipientIdentString, requiredResults);
			commitSession(agentToSessionMap.get(recipientIdentString));
			return results;
		}

		TransactionDAC transaction;
		if ((transaction = transactionMap.get(transactionId)) == null) {
			throw new DACException("Invalid transaction with id=" + transactionId);
		}
		return transaction.receiveAgentResults(agentToSessionMap.get(recipientIdentString), recipientIdentString, requiredResults);
	}

	@Override
	public synchronized void sendAgent(long transactionId, Agent a, int priority) throws DACException {
		if (transactionId == 0L) {
			sendAgent(a, priority);
			return;
		}

		TransactionDAC transaction;
		if ((transaction = transactionMap.get(transactionId)) == null) {
			throw new DACException("Invalid transaction with id=" + transactionId);
		}
		if (a.getSession() != null && sessionToTransactionMap.get(a.getSession().getSessionId()) != null) {
			sessionToTransactionMap.get(a.getSession().getSessionId()).add(transactionId);
		}
		transaction.putAgent(a, priority);
	}

	@Override
	public void sendAgent(long transactionId, Agent a) throws DACException {
		sendAgent(transactionId, a, DEFAULT_PRIORITY);
	}

	@Override
	public Agent receiveAgent(long transactionId) throws DACException {
		if (transactionId == 0L) {
			Agent agent = receiveAgent();
			if (agent == null) {
				throw new DACException("Interrupted while waiting for an agent");
			}
			commitSession(agent.getSession() != null ? agent.getSession().getSessionId() : null);

			return agent;
		}

		TransactionDAC transaction;
		if ((transaction = transactionMap.get(transactionId)) == null) {
			throw new DACException("Invalid transaction with id=" + transactionId);
		}
		return transaction.receiveAgent();
	}

	@Override
	public synchronized List<Object> receiveAgentResults(String recipientIdentString) throws DACException {
		List<Object> res = resultsMap.remove(recipientIdentString);
		if (res != null) {
			updatePendingResults(recipientIdentString, res);
			return res;
		}
		// it can also be  null !
		return new Vector<Object>();
	}

	/**
	 * Receiving 3 results when 5 are pending leaves 2. removeAll drops every element of the
	 * session list that is equal to any received result.
	 */
	private void updatePendingResults(String identString, List<Object> res) throws DACException {
		int size = res.size();
		pendingResponses -= size;
		String sessionId = agentToSessionMap.get(identString);
		if (sessionId != null) {
			SessionInfo session = sessionMap.get(sessionId);
			session.setNumberOfPendingResults(session.getNumberOfPendingResults() - size);
			sessionToResultsMap.get(session.getSessionId()).removeAll(res);
		}
	}

	@Override
	public synchronized List<Object> receiveAgentResults(String recipientIdentString, int requiredResults)
			throws DACException {
		List<Object> res;
		// wait (releasing the broker lock) until enough results have been put
		while ((res = resultsMap.get(recipientIdentString)) == null || res.size() < requiredResults) {
			try {
				wait();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new DACException("Interrupted while waiting for results");
			}
		}
		resultsMap.remove(recipientIdentString);
		updatePendingResults(recipientIdentString, res);
		return res;
	}

	@Override
	public ExecutorService getExecutorService() throws DACException {
		// not implemented !!!
		throw new RuntimeException("NOT IMPLEMENTED!");
	}

	@Override
	public void sendAgent(Agent a, int priority) throws DACException {
		sendAgent(a, priority, -1);
	}

	/**
	 * Only -1 draws a new sequence number and advances the all-agents count; callers in the
	 * package may pass an earlier one. An agent that already has a session must name a session in
	 * sessionMap.
	 */
	synchronized void sendAgent(Agent a, int priority, int enqueueCount) throws DACException {
		// An agent sent without a session opens a new session whose id is the agent's identString;
		// sending a second sessionless agent with the same identString throws, because the id is
		// already in sessionMap, and that agent is not queued.
		if (a.getSession() == null) {
			SessionInfo session = new SessionInfo(a.getIdentString());
			log.info("New session: " + session);
			if (sessionMap.containsKey(session.getSessionId())) throw new DACException("Session " + session + " already exist.");
			sessionCounter++;
			activeSessionCounter++;
			sessionMap.put(session.getSessionId(), session);
			Set<Agent> agentsSet = new HashSet<Agent>();
			agentsSet.add(a);
			sessionToAgentMap.put(session.getSessionId(), agentsSet);
			sessionToResultsMap.put(session.getSessionId(), new ArrayList<Object>());
			sessionToTransactionMap.put(session.getSessionId(), new HashSet<Long>());
			a.setSession(session);
		}
		// For a session just opened, the agent is already in the set, so adding it again changes
		// nothing.
		agentToSessionMap.put(a.getIdentString(), a.getSession().getSessionId());
		sessionToAgentMap.get(a.getSession().getSessionId()).add(a);
		SessionInfo session = sessionMap.get(a.getSession().getSessionId());
		session.setNumberOfWaitingAgents(session.getNumberOfWaitingAgents() + 1);
		if (enqueueCount == -1) {
			enqueueCount = ++this.enqueueCount;
		}
		// priority is stored negated in the queue element
		queue.put(new QueueElem(a, -priority, enqueueCount));
		uniqueAgentList.add(a.getIdentString());
	}

	@Override
	public void sendAgent(Agent a) throws DACException {
		sendAgent(a, DEFAULT_PRIORITY);
	}

	@Override
	public org.garrorex.broker.BrokerInfo getBrokerInfo() {
		return new BrokerInfoSnapshot(mBean);
	}

	public synchronized Object getSessionId(long transactionId) throws DACException {
		TransactionDAC transaction;
		if ((transaction = transactionMap.get(transactionId)) == null) {
			throw new DACException("Invalid transaction with id=" + transactionId);
		}
		return transaction.getSessionId();
	}

	/**
	 * Registered as the JMX MBean; it reads broker fields under the outer broker's monitor and
	 * also serves the broker's per-session queries.
	 */
	public class BrokerInfo implements BrokerInfoMBean {

		@Override
		public int getNumberOfActiveSessions() {
			synchronized (AgentBrokerStub.this) {
				return activeSessionCounter;
			}
		}

		@Override
		public int getNumberOfAllSessions() {
			synchronized (AgentBrokerStub.this) {
				return sessionCounter;
			}
		}

		/**
		 * The size is read without the broker lock; the PriorityBlockingQueue is thread-safe on
		 * its own.
		 */
		@Override
		public int getNumberOfWaitingAgents() {
			return queue.size();
		}

		/**
		 * Also counts agents already taken, because the counter never goes down.
		 */
		@Override
		public int getNumberOfAllAgents() {
			synchronized (AgentBrokerStub.this) {
				return enqueueCount;
			}
		}

		@Override
		public int getNumberOfPendingResults() {
			synchronized (AgentBrokerStub.this) {
				return pendingResponses;
			}
		}

		@Override
		public int getNumberOfAllUniqueAgents() {
			synchronized (AgentBrokerStub.this) {
				return uniqueAgentList.size();
			}
		}

		@Override
		public int getNumberOfPendingResults(String sessionId) throws DACException {
			SessionInfo sessionInfo = sessionMap.get(sessionId);
			if (sessionInfo == null)
				throw new DACException("Unknown session");
			else
				return sessionInfo.getNumberOfPendingResults();
		}

		@Override
		public int getNumberOfWaitingAgents(String sessionId) throws DACException {
			SessionInfo sessionInfo = sessionMap.get(sessionId);
			if (sessionInfo == null)
				throw new DACException("Unknown session");
			else
				return sessionInfo.getNumberOfWaitingAgents();
		}

		@Override
		public List<String> listActiveSessions() {
			List<String> toReturn = new ArrayList<String>();
			synchronized (AgentBrokerStub.this) {
				for (String sessionId : sessionMap.keySet()) {
					if (sessionMap.get(sessionId).getEndTime() == null) {
						toReturn.add(sessionMap.get(sessionId).toString());
					}
				}
			}
			return toReturn;
		}

		@Override
		public List<String> listPendingResults(String sessionId) throws DACException {
			List<String> toReturn = new ArrayList<String>();
			SessionInfo sessionInfo = sessionMap.get(sessionId);
			if (sessionInfo == null)
				throw new DACException("Unknown session");
			else {
				synchronized (AgentBrokerStub.this) {
					for (Object pendingResult : sessionToResultsMap.get(sessionId))
						toReturn.add(pendingResult.toString());
				}
			}
			return toReturn;
		}

		@Override
		public List<String> listWaitingAgents(String sessionId) throws DACException {
			List<String> toReturn = new ArrayList<String>();
			SessionInfo sessionInfo = sessionMap.get(sessionId);
			if (sessionInfo == null)
				throw new DACException("Unknown session");
			else {
				synchronized (AgentBrokerStub.this) {
					for (Agent agent : sessionToAgentMap.get(sessionId))
						toReturn.add(agent.toString());
				}
			}
			return toReturn;
		}

		@Override
		public void endSession(String sessionId) throws DACException {
			SessionInfo sessionInfo = sessionMap.get(sessionId);
			if (sessionInfo == null)
				throw new DACException("Unknown session");
			else if (sessionInfo.getEndTime() != null)
				throw new DACException("Session has been already closed");
			else {
				synchronized (AgentBrokerStub.this) {
					sessionInfo.setEndTime(new Date());
					sessionInfo.setNumberOfWaitingAgents(0);
					// remove all waiting agents from the queue
					Set<Agent> agentsSet = sessionToAgentMap.get(sessionId);
					for (Iterator<QueueElem> i = queue.iterator(); i.hasNext();) {
						QueueElem elem = i.next();
						if (agentsSet.contains(elem.agent)) {
							// The queue's iterator walks a snapshot, so removing through the queue
							// inside the loop does not throw.
							queue.remove(elem);
						}
					}
					sessionToAgentMap.get(sessionId).clear();
					// remove all results
					for (Iterator<String> it = resultsMap.keySet().iterator(); it.hasNext();) {
						String agentId = it.next();
						// An addressee whose results were put without a session has no mapping
						// and keeps its results.
						if (sessionId.equals(agentToSessionMap.get(agentId))) {
							// An addressee with 2 undelivered results lowers pendingResponses by 2
							// before its entry goes.
							pendingResponses -= resultsMap.get(agentId).size();
							it.remove();
						}
					}
					sessionInfo.setNumberOfPendingResults(0);
					sessionToResultsMap.get(sessionId).clear();

					// The end time is already set, so a later commitSession does not decrement
					// again.
					activeSessionCounter--;
				}
			}
		}
	}

	/**
	 * JMX standard MBeans need an interface named after the implementing class plus "MBean", which
	 * BrokerInfo implements.
	 */
	public interface BrokerInfoMBean extends org.garrorex.broker.BrokerInfo {
	}

	/**
	 * Delegated to the MBean, so the broker API and JMX share one implementation.
	 */
	@Override
	public int getNumberOfPendingResults(String sessionId) throws DACException {
		return mBean.getNumberOfPendingResults(sessionId);
	}

	@Override
	public int getNumberOfWaitingAgents(String sessionId) throws DACException {
		return mBean.getNumberOfWaitingAgents(sessionId);
	}

	@Override
	public List<String> listPendingResults(String sessionId) throws DACException {
		return mBean.listPendingResults(sessionId);
	}

	@Override
	public List<String> listWaitingAgents(String sessionId) throws DACException {
		return mBean.listWaitingAgents(sessionId);
	}

	@Override
	public void endSession(String sessionId) throws DACException {
		mBean.endSession(sessionId);
	}

}
