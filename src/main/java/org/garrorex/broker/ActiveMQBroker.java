/*
 * AgentBroker over JMS queues on ActiveMQ. Agents travel as ObjectMessages on AB.AGENTS; results
 * travel as ObjectMessages on AB.RESULTS, tagged with the addressee's identString. Each of the
 * four connections owns one transacted session, so sends become visible and receives become final
 * only at commit(), and rollback() undoes both. Results for one agent are read through a selector
 * consumer that is built per call and closed afterwards. If no broker answers at construction, an
 * embedded one is started at the same URL, together with an in-process worker thread.
 */
package org.garrorex.broker;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.ExecutorService;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.QueueBrowser;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.command.ActiveMQQueue;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.garrorex.Agent;
import org.garrorex.AgentBroker;
import org.garrorex.DACException;
import org.garrorex.cs.CacheServiceHM;
import org.garrorex.worker.WorkerSingleThreaded;

public class ActiveMQBroker implements AgentBroker {

	private static Logger log = Logger.getLogger(ActiveMQBroker.class);
	private static final String AGENTS_QUEUE = "AB.AGENTS";
	private static final String RESULTS_QUEUE = "AB.RESULTS";
	/**
	 * Message property naming a result's addressee; the result selector filters on it.
	 */
	private static final String RECIPIENT_PROPERTY_NAME = "identString";
	
	private Connection agentProducerConnection;
	private Connection agentConsumerConnection;
	private Connection resultProducerConnection;
	private Connection resultConsumerConnection;
	private Session agentProducerSession;
	private Session agentConsumerSession;
	private Session resultProducerSession;
	private Session resultConsumerSession;
	private MessageProducer agentProducer;
	private MessageProducer resultProducer;
	private MessageConsumer agentConsumer;
	private MessageConsumer resultConsumer;
	private String brokerURL;

	public ActiveMQBroker(final String brokerURL) throws DACException {
		try {
			this.brokerURL = brokerURL;
			initJMS();
		} catch (JMSException e) {
			throw new DACException(e);
		}
	}

	/*
	 * Commits all operations with agents and results
	 */
	public void commit() throws DACException {
		// Results and agents sent before this point become visible to other consumers only now,
		// and received ones are removed from their queues for good.
		try {
			resultProducerSession.commit();
			resultConsumerSession.commit();
			agentProducerSession.commit();
			agentConsumerSession.commit();
		} catch (JMSException e) {
			throw new DACException(e);
		}
	}

	/*
	 * Receives agent to the worker equipped with this broker.
	 */
	public Agent receiveAgent() throws DACException {
		try {
			// Blocks with no timeout. A null return is not an ObjectMessage, so it ends in
			// DACException.
			Message msg = agentConsumer.receive();

			if (!(msg instanceof ObjectMessage)) {
				throw new DACException("Received bad agent message " + msg);
			}
			ObjectMessage omsg = (ObjectMessage) msg;
			// The agent is a deserialized copy whose transient services are null until the caller
			// sets them; the message counts as consumed only after commit().
			return (Agent) omsg.getObject();
		} catch (JMSException e) {
			throw new DACException(e);
		}
	}

	/*
	 * Rollbacks all operations with agents and results
	 */
	public void rollback() throws DACException {
		try {
			// Returns consumed agents and results to their queues and drops messages produced
			// since the last commit.
			resultProducerSession.rollback();
			resultConsumerSession.rollback();
			agentProducerSession.rollback();
			agentConsumerSession.rollback();
		} catch (JMSException e) {
			throw new DACException(e);
		}
	}

	/*
	 * In ActiveMQ Session is already started
	 */
	public void startTransaction() {
		// nothing to do
	}

	/*
	 * Puts result
	 */
	public void putResult(final String addresseeIdentString, Object result)
	    throws DACException {
		log.debug("Putting result for agent " + addresseeIdentString + "...");

		// A non-serializable result fails with the unchecked IllegalArgumentException, not
		// DACException.
		if (!(result instanceof Serializable)) {
			throw new IllegalArgumentException("Results must be serializable!");
		}

		try {
			ObjectMessage msg = resultProducerSession.createObjectMessage((Serializable) result);

			msg.setStringProperty(RECIPIENT_PROPERTY_NAME, addresseeIdentString);
			// String results are also copied into a result property, which receiveResultsImpl logs
			// at info level.
			if (result instanceof String) {
				msg.setStringProperty("result", (String) result);
			}
			resultProducer.send(msg);
			log.debug("Result put");
		} catch (JMSException e) {
			throw new DACException(e);
		}
	}

	/**
	 * Collects the results addressed to recipientIdentString. With requiredResults -1, it drains
	 * what is available now and returns, possibly an empty list. With a positive count, it keeps
	 * calling receiveNoWait without pausing until that many have arrived. Example: with 5
	 * committed results, -1 returns 5, while 7 keeps polling until two more are committed
	 * elsewhere.
	 */
	private List<Object> receiveResultsImpl(final String recipientIdentString,
		int requiredResults) throws DACException {
		if (recipientIdentString == null)
			throw new IllegalArgumentException("recipientIdentString cannot be null");
		
		log.debug("Receiving agent results for agent " + recipientIdentString + "...");
		List<Object> res = new ArrayList<Object>();

		// Replaces any earlier result consumer with one whose selector matches only this
		// recipient.
		initResultConsumer(recipientIdentString);
		
		try {
			while (true) {
				Message msg = resultConsumer.receiveNoWait();

				if (msg == null) {
					if (requiredResults == -1) {
						log.debug("No message received, returning what I've collected so far");
						break;
					}
				} else {
					ObjectMessage omsg = (ObjectMessage) msg;
					log.debug("Consumed result message " + msg);
					if (msg.propertyExists("result")) {
						log.info("result: " + msg.getStringProperty("result"));
					}
					res.add(omsg.getObject());
					// The count is checked after each add, so the list never grows past
					// requiredResults.
					if (requiredResults > 0 && res.size() == requiredResults) {
						log.debug("Consumed all needed results, returning");
						break;
					}
				}
			}
		} catch (JMSException e) {
			throw new DACException(e);
		}

		// Consumed messages stay pending until commit(); only the consumer is released here.
		closeResultConsumer();
		
		return res;
	}
	
	/*
	 * Returns all available results
	 */
	public List<Object> receiveAgentResults(final String recipientIdentString)
		throws DACException {
		return receiveResultsImpl(recipientIdentString, -1);
	}

	/*
	 * Blocks until all <code>requiredResults</code> are available
	 */
	public List<Object> receiveAgentResults(final String recipientIdentString,
	                                        int requiredResults) throws DACException {
		return receiveResultsImpl(recipientIdentString, requiredResults);
	}
	
	public ExecutorService getExecutorService() throws DACException {
		throw new RuntimeException("NOT IMPLEMENTED!");
	}
	/*
	 * Puts the agent into some blackbox and returns immediately
	 */
	public void sendAgent(final Agent a, int priority) throws DACException {
		// TODO: use priority
		sendAgent(a);
	}

	/*
	 * See {@link #sendAgent(Agent, int)}
	 */
	public void sendAgent(final Agent a) throws DACException {
		log.debug("Sending agent " + a + "...");
		try {
			// The agent travels serialized, so its transient services are not sent, and receivers
			// see it only after commit().
			ObjectMessage msg = agentProducerSession.createObjectMessage(a);

			agentProducer.send(msg);
			log.debug("Agent sent");
		} catch (JMSException e) {
			throw new DACException(e);
		}
	}

	/**
	 * Closes producers and consumers first, then their sessions, then their connections, so each
	 * child is released before its owner.
	 */
	public void cleanup() throws DACException {
		try {
			agentProducer.close();
			agentConsumer.close();
			resultProducer.close();
			// Uses the null-checked helper because no result consumer exists until results are
			// first received.
			closeResultConsumer();
			
			resultProducerSession.close();
			resultConsumerSession.close();
			agentProducerSession.close();
			agentConsumerSession.close();

			resultProducerConnection.close();
			resultConsumerConnection.close();
			agentProducerConnection.close();
			agentConsumerConnection.close();
		} catch (JMSException e) {
			throw new DACException(e);
		}
	}
	
	/**
	 * Lists every message now on the results queue, for any recipient, without consuming it, since
	 * a QueueBrowser only peeks.
	 */
	public List<ObjectMessage> browseAllResults() throws DACException {
		try {
			List<ObjectMessage> ret = new ArrayList<ObjectMessage>();
			QueueBrowser qb = resultProducerSession.createBrowser(
				new ActiveMQQueue(RESULTS_QUEUE));
		    Enumeration e = qb.getEnumeration();
		    while (e.hasMoreElements()) {
		        ret.add((ObjectMessage)e.nextElement());
		    }
		    qb.close();
		    return ret;
		} catch (JMSException ex) {
			throw new DACException(ex);
		}
	}

	/**
	 * Builds the connections, transacted sessions, producers and agent consumer, then starts all
	 * four connections, which consumers need before they can receive.
	 */
	private void initJMS() throws JMSException {
		ActiveMQConnectionFactory connectionFactory = new ActiveMQConnectionFactory(
			ActiveMQConnection.DEFAULT_USER,
		    ActiveMQConnection.DEFAULT_PASSWORD, brokerURL);
		// agents and results are ObjectMessages of the project's and the users' own classes
		connectionFactory.setTrustAllPackages(true);

		// Non-null only when the first connection failed and an embedded broker was started here;
		// later it triggers the in-process worker.
		String urlForLazyInitialization = null;
		try {
			agentProducerConnection = connectionFactory.createConnection();
		} catch (JMSException jmsException) {
			// launch embedded AMQ broker
			urlForLazyInitialization = brokerURL;

			ConsoleAppender app = new ConsoleAppender(new PatternLayout());
			log.addAppender(app);
			log.info("Unable to connect to JMS broker - schedule lazy initialization");
			log.removeAppender(app);
			try {
				new ActiveMQEmbeddedBroker(brokerURL).start();
			} catch (Exception e) {
				log.error("Unable to start Default Environment.", e);
				throw new JMSException("Unable to start Default Environment.");
			}
		}
		
		// After an embedded broker has been started, the first connection is retried here; a
		// second failure propagates as JMSException.
		if (agentProducerConnection == null)
			agentProducerConnection = connectionFactory.createConnection();

		agentConsumerConnection = connectionFactory.createConnection();
		resultProducerConnection = connectionFactory.createConnection();
		resultConsumerConnection = connectionFactory.createConnection();

		// all sessions are transacted
		agentProducerSession = agentProducerConnection.createSession(true, Session.SESSION_TRANSACTED);
		agentConsumerSession = agentConsumerConnection.createSession(true, Session.SESSION_TRANSACTED);
		resultProducerSession = resultProducerConnection.createSession(true, Session.SESSION_TRANSACTED);
		resultConsumerSession = resultConsumerConnection.createSession(true, Session.SESSION_TRANSACTED);
		agentProducer = agentProducerSession.createProducer(new ActiveMQQueue(AGENTS_QUEUE));
		resultProducer = resultProducerSession.createProducer(new ActiveMQQueue(RESULTS_QUEUE));
		agentConsumer = agentConsumerSession.createConsumer(
			new ActiveMQQueue(AGENTS_QUEUE + "?consumer.prefetchSize=0")); // prevent consumer from taking too many items

		agentProducerConnection.start();
		agentConsumerConnection.start();
		resultProducerConnection.start();
		resultConsumerConnection.start();
		
		// When the embedded broker was started, a WorkerSingleThreaded is run on a new thread in
		// this process, with its own ActiveMQBroker and a CacheServiceHM. A failure to build it is
		// logged, not thrown.
		if (urlForLazyInitialization != null) {
			WorkerSingleThreaded w = new WorkerSingleThreaded();
			try {
				w.setAgentBroker(new ActiveMQBroker(brokerURL));
				w.setCacheService(new CacheServiceHM());
				new Thread(w).start();
			} catch (DACException e) {
				log.error("Error while creating Worker for Default Environment: ", e);
			}
		}
	}

	/**
	 * Errors on close are logged, not thrown, so cleanup and the receive path carry on.
	 */
	private void closeResultConsumer() {
		if (resultConsumer != null) {
			try {
				resultConsumer.close();
			} catch (JMSException e) {
				log.error(e);
			}
		}
	}
	
	/**
	 * Example: the addressee a'b gives the selector identString = 'a''b'. The previous consumer is
	 * closed first, so at most one result consumer is open.
	 */
	private void initResultConsumer(final String addresseeIdentString) throws DACException {
		// quotes inside the selector literal are doubled
		String selector = String.format("%s = '%s'", RECIPIENT_PROPERTY_NAME,
			addresseeIdentString.replace("'", "''"));

		log.debug("Using message selector: " + selector);

		closeResultConsumer();

		try {
			resultConsumer = resultConsumerSession.createConsumer(
				new ActiveMQQueue(RESULTS_QUEUE + "?consumer.prefetchSize=0"), selector);
		} catch (JMSException e) {
			throw new DACException(e);
		}
	}
}
