/*
 * Exercises the broker end to end: each test builds a CajoBrokerServer on localhost, connects a
 * CajoBroker client to it, and drives the client through startTransaction, sendAgent, putResult,
 * receiveAgent, receiveAgentResults, endSession, commit and rollback. The assertions then read the
 * broker's counters and listings, either the totals from getBrokerInfo() or the per-session
 * queries on the client, to pin down when sessions open, stay active and end. A session is keyed
 * by the ident string of the first agent sent in a transaction. It shows in the counters only
 * after commit. It ends once its only waiting agent or its pending results are received, or when
 * endSession is called.
 */
package org.garrorex.broker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

import org.apache.log4j.Logger;
import org.garrorex.Agent;
import org.garrorex.DACException;
import org.garrorex.agent.AgentStub;
import org.garrorex.session.SessionInfo;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class CajoBrokerTest {
    /**
     * Shared by all instances and by the server thread; it logs server construction failures and
     * per-item debug progress in the bulk tests.
     */
    private static Logger log = Logger.getLogger(CajoBrokerTest.class);

    /**
     * Client under test, rebuilt in setUp for every test, so an open transaction in one test never
     * reaches the next.
     */
    private CajoBroker ab;
    /**
     * Written by cajoServerThread and read by setUp and tearDown only after join(), which makes
     * that write visible to the test thread.
     */
    private CajoBrokerServer cajoServer;
    /**
     * Result payload whose round trip the result tests check, both as a returned value and as the
     * single entry of listPendingResults.
     */
    private String testValue = "abc";
    /** Why the server thread could not build the server; setUp throws it. */
    private Exception serverFailure;

    /**
     * This is an instance field, and JUnit 4 makes a fresh test instance per test method, so each
     * test gets a new, unstarted thread; a Thread can be started only once.
     */
    private Thread cajoServerThread = new Thread() {
        public void run() {
            try {
                // Each failure is recorded rather than thrown, because an exception leaving run()
                // would only end this thread and setUp would never learn of it.
                cajoServer = new CajoBrokerServer("localhost");
            } catch (UnknownHostException e) {
                log.error(e);
                serverFailure = e;
            } catch (RemoteException e) {
                log.error(e);
                serverFailure = e;
            }
        }
    };

    @Before
    public void setUp() throws Exception {
        cajoServerThread.start();
        // The server is built on another thread; the client connects once it is bound. If
        // construction fails, setUp throws its cause and tearDown has no server to release.
        cajoServerThread.join();
        if (serverFailure != null) {
            throw serverFailure;
        }
        // Every test except sessionJarHoldsShippedClass then works through this client alone.
        ab = new CajoBroker("//localhost:1198/broker");
    }

    @After
    public void tearDown() throws Exception {
        // Releases this test's server; the counting tests, such as emptyTransaction, expect a
        // broker with no earlier sessions, which the per-test server from setUp provides.
        if (cajoServer != null) {
            cajoServer.cleanup();
        }
    }

    /**
     * A result put in an open transaction does not yet show in the broker's counters (see
     * endSessionWithoutReceiveAgentResults), so the put is committed before a second transaction
     * receives it.
     */
    @Test
    public void sendReceiveResult() throws DACException {
        Agent agent = new AgentStub();
        Integer result = 222;
        ab.startTransaction();
        ab.putResult(agent.getIdentString(), result);
        ab.commit();
        ab.startTransaction();
        List<Object> results = ab.receiveAgentResults(agent.getIdentString());
        ab.commit();
        // The boxed Integer must come back as the one and only result, equal by value to 222.
        assertEquals(1, results.size());
        assertEquals(Integer.valueOf(222), results.get(0));
    }

    /**
     * Works on the server object directly, bypassing the client; the random UUID gives the session
     * a name no other test uses.
     */
    @Test
    public void sessionJarHoldsShippedClass() throws Exception {
        // A class sent for a session is kept for it and served to workers in the session jar.
        String session = UUID.randomUUID().toString();
        String className = AgentStub.class.getName();
        cajoServer.sendClassDef(session, className, SerializationUtils.loadClassDef(className, null));
        JarInputStream jar = new JarInputStream(new ByteArrayInputStream(cajoServer.getSessionJar(session)));
        List<String> entries = new ArrayList<String>();
        // getNextJarEntry returns null after the last entry, which ends the loop; JarInputStream
        // reads a leading manifest separately, so it would not appear among these names.
        for (JarEntry entry; (entry = jar.getNextJarEntry()) != null;) {
            entries.add(entry.getName());
        }
        // The entry name is the class name with dots turned into slashes plus ".class":
        // org.garrorex.agent.AgentStub becomes org/garrorex/agent/AgentStub.class, and it must be
        // the only entry.
        assertEquals(Arrays.asList("org/garrorex/agent/AgentStub.class"), entries);
    }

    /**
     * All 100 puts share one transaction and one commit, and the results must come back in put
     * order, since position i is compared with String.valueOf(i).
     */
    @Test
    public void sendReceiveManyResults() throws DACException {
        Agent agent = new AgentStub();
        ab.startTransaction();
        for (int i = 0; i < 100; i++) {
            ab.putResult(agent.getIdentString(), String.valueOf(i));
            log.debug("Puted result " + i);
        }
        ab.commit();
        ab.startTransaction();
        List<Object> res = ab.receiveAgentResults(agent.getIdentString());
        log.debug("Received " + res.size() + " results");
        ab.commit();
        // The size of res is not asserted; fewer than 100 results would surface as an
        // IndexOutOfBoundsException from res.get(i), per the List contract.
        for (int i = 0; i < 100; i++) {
            assertEquals(String.valueOf(i), res.get(i));
        }
    }

    /**
     * receiveAgent runs outside any transaction here, which the broker accepts; the agent read
     * back must equal the sent one by equals.
     */
    @Test
    public void sendReceiveAgent() throws DACException {
        Agent agent = new AgentStub();
        ab.startTransaction();
        ab.sendAgent(agent);
        ab.commit();
        Agent a2 = ab.receiveAgent();
        assertEquals(agent, a2);
    }

    /**
     * Checks only that each of the 100 receives after one committed batch of 100 sends returns
     * without throwing; the agents themselves are not compared.
     */
    @Test
    public void sendReceiveManyAgents() throws DACException {
        ab.startTransaction();
        for (int i = 0; i < 100; i++) {
            ab.sendAgent(new AgentStub());
        }
        ab.commit();
        for (int i = 0; i < 100; i++) {
            ab.receiveAgent();
        }
    }

    /**
     * A fresh AgentStub carries no session; sendAgent is what assigns one (see
     * newSessionAfterSend).
     */
    @Test
    public void emptySession() {
        Agent agent = new AgentStub();
        assertNull(agent.getSession());
    }

    /**
     * The copy read back from the broker keeps the session set at send time, whose id is the sent
     * agent's ident string.
     */
    @Test
    public void newSessionAfterReceive() throws DACException {
        Agent agent = new AgentStub();
        ab.startTransaction();
        ab.sendAgent(agent);
        ab.commit();
        ab.startTransaction();
        Agent a2 = ab.receiveAgent();
        assertEquals(agent.getIdentString(), a2.getSession().getSessionId());
        ab.commit();
    }

    /**
     * The session is set during sendAgent itself, before commit, so it is already visible on the
     * local agent object.
     */
    @Test
    public void newSessionAfterSend() throws DACException {
        Agent agent = new AgentStub();
        ab.startTransaction();
        ab.sendAgent(agent);
        assertEquals(agent.getIdentString(), agent.getSession().getSessionId());
        ab.commit();
    }

    /**
     * The first agent opens a session keyed by its own ident string, while the second already
     * carries a different one; mixing two sessions in one transaction must end in a DACException.
     */
    @Test(expected = DACException.class)
    public void invalidSession() throws DACException {
        Agent agent = new AgentStub();
        Agent secondAgent = new AgentStub();
        secondAgent.setSession(new SessionInfo(secondAgent.getIdentString()));
        ab.startTransaction();
        ab.sendAgent(agent);
        ab.sendAgent(secondAgent);
        ab.commit();
    }

    /**
     * Two transactions, each sending one fresh agent, must open two sessions with different ids.
     */
    @Test
    public void differentSessions() throws DACException {
        Agent agent = new AgentStub();
        ab.startTransaction();
        ab.sendAgent(agent);
        ab.commit();

        Agent secondAgent = new AgentStub();
        ab.startTransaction();
        ab.sendAgent(secondAgent);
        ab.commit();
        assertFalse(agent.getSession().getSessionId().equals(
                secondAgent.getSession().getSessionId()));
    }

    /**
     * Clearing the session and resending the same agent would open a second session with the same
     * id, the agent's ident string, as the one already committed; the broker rejects this with a
     * DACException.
     */
    @Test(expected = DACException.class)
    public void twoTheSameSessions() throws DACException {
        Agent agent = new AgentStub();
        ab.startTransaction();
        ab.sendAgent(agent);
        ab.commit();

        agent.setSession(null);
        ab.startTransaction();
        ab.sendAgent(agent);
        ab.commit();
    }

    /**
     * Receiving the session's only waiting agent ends the session: the active counts drop to zero,
     * while the all-time totals for sessions and agents stay at one.
     */
    @Test
    public void endSessionAfterReceiveAgent() throws DACException {
        ab.startTransaction();
        Agent agent = new AgentStub();
        ab.sendAgent(agent);
        ab.commit();

        assertEquals(1, ab.getBrokerInfo().getNumberOfActiveSessions());
        assertEquals(1, ab.getBrokerInfo().listActiveSessions().size());
        // Each entry of listActiveSessions is a string whose first space-separated token is the
        // session id; whatever follows the space is ignored here.
        assertEquals(agent.getIdentString(), ((String) ab.getBrokerInfo()
                .listActiveSessions().get(0)).split(" ")[0]);
        assertEquals(1, ab.getBrokerInfo().getNumberOfAllSessions());
        assertEquals(0, ab.getBrokerInfo().getNumberOfPendingResults());
        assertEquals(0, ab
                .getNumberOfPendingResults(agent.getIdentString()));
        assertEquals(0, ab.listPendingResults(agent.getIdentString()).size());
        assertEquals(1, ab.getBrokerInfo().getNumberOfWaitingAgents());
        assertEquals(1, ab.getNumberOfWaitingAgents(agent.getIdentString()));
        assertEquals(1, ab.listWaitingAgents(agent.getIdentString()).size());
        // listWaitingAgents yields each waiting agent's toString() form, so it is compared with
        // agent.toString() rather than with the agent.
        assertEquals(agent.toString(), ab.listWaitingAgents(
                agent.getIdentString()).get(0));
        assertEquals(1, ab.getBrokerInfo().getNumberOfAllAgents());

        // Runs without startTransaction, so the receive is committed at once and the counters
        // below already reflect it.
        ab.receiveAgent();

        assertEquals(0, ab.getBrokerInfo().getNumberOfActiveSessions());
        assertEquals(0, ab.getBrokerInfo().listActiveSessions().size());
        assertEquals(1, ab.getBrokerInfo().getNumberOfAllSessions());
        assertEquals(0, ab.getBrokerInfo().getNumberOfPendingResults());
        assertEquals(0, ab
                .getNumberOfPendingResults(agent.getIdentString()));
        assertEquals(0, ab.listPendingResults(agent.getIdentString()).size());
        assertEquals(0, ab.getBrokerInfo().getNumberOfWaitingAgents());
        assertEquals(0, ab.getNumberOfWaitingAgents(agent.getIdentString()));
        assertEquals(0, ab.listWaitingAgents(agent.getIdentString()).size());
        assertEquals(1, ab.getBrokerInfo().getNumberOfAllAgents());
    }

    /**
     * Nothing reaches the counters until commit: after sendAgent in an open transaction every
     * total is still zero, and only commit makes the session and its waiting agent appear.
     */
    @Test
    public void endSessionWithoutReceiveAgent() throws DACException {
        ab.startTransaction();
        Agent agent = new AgentStub();
        ab.sendAgent(agent);

        assertEquals(0, ab.getBrokerInfo().getNumberOfActiveSessions());
        assertEquals(0, ab.getBrokerInfo().listActiveSessions().size());
        assertEquals(0, ab.getBrokerInfo().getNumberOfAllSessions());
        assertEquals(0, ab.getBrokerInfo().getNumberOfPendingResults());
        assertEquals(0, ab.getBrokerInfo().getNumberOfWaitingAgents());
        assertEquals(0, ab.getBrokerInfo().getNumberOfAllAgents());

        ab.commit();

        assertEquals(1, ab.getBrokerInfo().getNumberOfActiveSessions());
        assertEquals(1, ab.getBrokerInfo().listActiveSessions().size());
        assertEquals(agent.getIdentString(), ((String) ab.getBrokerInfo()
                .listActiveSessions().get(0)).split(" ")[0]);
        assertEquals(1, ab.getBrokerInfo().getNumberOfAllSessions());
        assertEquals(0, ab.getBrokerInfo().getNumberOfPendingResults());
        assertEquals(0, ab
                .getNumberOfPendingResults(agent.getIdentString()));
        assertEquals(0, ab.listPendingResults(agent.getIdentString()).size());
        assertEquals(1, ab.getBrokerInfo().getNumberOfWaitingAgents());
        assertEquals(1, ab.getNumberOfWaitingAgents(agent.getIdentString()));
        assertEquals(1, ab.listWaitingAgents(agent.getIdentString()).size());
        assertEquals(agent.toString(), ab.listWaitingAgents(
                agent.getIdentString()).get(0));
        assertEquals(1, ab.getBrokerInfo().getNumberOfAllAgents());
    }

    /**
     * Results open a session just as agents do, but they never count as agents:
     * getNumberOfAllAgents stays at zero throughout.
     */
    @Test
    public void endSessionAfterReceiveAgentResults() throws DACException {
        Agent agent = new AgentStub();
        ab.startTransaction();
        ab.putResult(agent.getIdentString(), testValue);
        ab.commit();

        assertEquals(1, ab.getBrokerInfo().getNumberOfActiveSessions());
        assertEquals(1, ab.getBrokerInfo().listActiveSessions().size());
        assertEquals(agent.getIdentString(), ((String) ab.getBrokerInfo()
                .listActiveSessions().get(0)).split(" ")[0]);
        assertEquals(1, ab.getBrokerInfo().getNumberOfAllSessions());
        assertEquals(1, ab.getBrokerInfo().getNumberOfPendingResults());
        assertEquals(1, ab
                .getNumberOfPendingResults(agent.getIdentString()));
        assertEquals(1, ab.listPendingResults(agent.getIdentString()).size());
        assertEquals(testValue, ab.listPendingResults(agent.getIdentString())
                .get(0));
        assertEquals(0, ab.getBrokerInfo().getNumberOfWaitingAgents());
        assertEquals(0, ab.getNumberOfWaitingAgents(agent.getIdentString()));
        assertEquals(0, ab.listWaitingAgents(agent.getIdentString()).size());
        assertEquals(0, ab.getBrokerInfo().getNumberOfAllAgents());

        // Receiving the pending results outside a transaction returns them as a list and ends the
        // session, just as receiving its only agent does.
        assertEquals(Arrays.asList(testValue), ab.receiveAgentResults(agent
                .getIdentString()));

        assertEquals(0, ab.getBrokerInfo().getNumberOfActiveSessions());
        assertEquals(0, ab.getBrokerInfo().listActiveSessions().size());
        assertEquals(1, ab.getBrokerInfo().getNumberOfAllSessions());
        assertEquals(0, ab.getBrokerInfo().getNumberOfPendingResults());
        assertEquals(0, ab
                .getNumberOfPendingResults(agent.getIdentString()));
        assertEquals(0, ab.listPendingResults(agent.getIdentString()).size());
        assertEquals(0, ab.getBrokerInfo().getNumberOfWaitingAgents());
        assertEquals(0, ab.getNumberOfWaitingAgents(agent.getIdentString()));
        assertEquals(0, ab.listWaitingAgents(agent.getIdentString()).size());
        assertEquals(0, ab.getBrokerInfo().getNumberOfAllAgents());
    }

    /**
     * Same visibility rule for results: the put becomes one pending result under the agent's ident
     * string only after commit.
     */
    @Test
    public void endSessionWithoutReceiveAgentResults() throws DACException {
        Agent agent = new AgentStub();
        ab.startTransaction();
        ab.putResult(agent.getIdentString(), testValue);
        assertEquals(0, ab.getBrokerInfo().getNumberOfActiveSessions());
        assertEquals(0, ab.getBrokerInfo().listActiveSessions().size());
        assertEquals(0, ab.getBrokerInfo().getNumberOfAllSessions());
        assertEquals(0, ab.getBrokerInfo().getNumberOfPendingResults());
        assertEquals(0, ab.getBrokerInfo().getNumberOfWaitingAgents());
        assertEquals(0, ab.getBrokerInfo().getNumberOfAllAgents());

        ab.commit();

        assertEquals(1, ab.getBrokerInfo().getNumberOfActiveSessions());
        assertEquals(1, ab.getBrokerInfo().listActiveSessions().size());
        assertEquals(agent.getIdentString(), ((String) ab.getBrokerInfo()
                .listActiveSessions().get(0)).split(" ")[0]);
        assertEquals(1, ab.getBrokerInfo().getNumberOfAllSessions());
        assertEquals(1, ab.getBrokerInfo().getNumberOfPendingResults());
        assertEquals(1, ab
                .getNumberOfPendingResults(agent.getIdentString()));
        assertEquals(1, ab.listPendingResults(agent.getIdentString()).size());
        assertEquals(testValue, ab.listPendingResults(agent.getIdentString())
                .get(0));
        assertEquals(0, ab.getBrokerInfo().getNumberOfWaitingAgents());
        assertEquals(0, ab.getNumberOfWaitingAgents(agent.getIdentString()));
        assertEquals(0, ab.listWaitingAgents(agent.getIdentString()).size());
        assertEquals(0, ab.getBrokerInfo().getNumberOfAllAgents());
    }

    /**
     * A transaction that sends and receives nothing opens no session and leaves every total at
     * zero.
     */
    @Test
    public void emptyTransaction() throws DACException {
        ab.startTransaction();
        ab.commit();
        assertEquals(0, ab.getBrokerInfo().getNumberOfActiveSessions());
        assertEquals(0, ab.getBrokerInfo().listActiveSessions().size());
        assertEquals(0, ab.getBrokerInfo().getNumberOfAllSessions());
        assertEquals(0, ab.getBrokerInfo().getNumberOfPendingResults());
        assertEquals(0, ab.getBrokerInfo().getNumberOfWaitingAgents());
        assertEquals(0, ab.getBrokerInfo().getNumberOfAllAgents());
    }
    
    /**
     * The per-session queries on the object from getBrokerInfo() must throw a RuntimeException,
     * while the same queries on the client itself return counts and lists, as the other tests
     * show.
     */
    @Test(expected = RuntimeException.class)
    public void notImplementedGetNumberOfWaitingAgents() throws DACException {
        ab.getBrokerInfo().getNumberOfWaitingAgents("sessionID");
    }
    
    @Test(expected = RuntimeException.class)
    public void notImplementedGetNumberOfPendingResults() throws DACException {
        ab.getBrokerInfo().getNumberOfPendingResults("sessionID");
    }
    
    @Test(expected = RuntimeException.class)
    public void notImplementedListWaitingAgents() throws DACException {
        ab.getBrokerInfo().listWaitingAgents("sessionID");
    }
    
    @Test(expected = RuntimeException.class)
    public void notImplementedListPendingResults() throws DACException {
        ab.getBrokerInfo().listPendingResults("sessionID");
    }
    
    /**
     * endSession drops one session's waiting agent and removes it from the active list, but leaves
     * the other session untouched and both all-time totals at two.
     */
    @Test
    public void endOneOfTwoSessions() throws DACException {
        Agent agent = new AgentStub();
        ab.startTransaction();
        ab.sendAgent(agent);
        ab.commit();

        Agent secondAgent = new AgentStub();
        ab.startTransaction();
        ab.sendAgent(secondAgent);
        ab.commit();

        assertEquals(2, ab.getBrokerInfo().getNumberOfActiveSessions());
        assertEquals(2, ab.getBrokerInfo().listActiveSessions().size());

        // The test does not rely on the order of listActiveSessions: both id arrays are sorted
        // before being compared pair by pair.
        String[] expected =
            new String[] {agent.getIdentString(), secondAgent.getIdentString()};
        Arrays.sort(expected);
        String[] actual =
            new String[] {((String) ab.getBrokerInfo().listActiveSessions()
                    .get(0)).split(" ")[0],
                    ((String) ab.getBrokerInfo().listActiveSessions().get(1))
                            .split(" ")[0]};
        Arrays.sort(actual);
        assertEquals(expected[0], actual[0]);
        assertEquals(expected[1], actual[1]);
        
        assertEquals(2, ab.getBrokerInfo().getNumberOfAllSessions());
        assertEquals(0, ab.getBrokerInfo().getNumberOfPendingResults());
        assertEquals(0, ab
                .getNumberOfPendingResults(agent.getIdentString()));
        assertEquals(0, ab.listPendingResults(agent.getIdentString()).size());
        assertEquals(0, ab.getNumberOfPendingResults(secondAgent
                .getIdentString()));
        assertEquals(0, ab.listPendingResults(secondAgent.getIdentString())
                .size());
        assertEquals(2, ab.getBrokerInfo().getNumberOfWaitingAgents());
        assertEquals(1, ab.getNumberOfWaitingAgents(agent.getIdentString()));
        assertEquals(1, ab.listWaitingAgents(agent.getIdentString()).size());
        assertEquals(agent.toString(), ab.listWaitingAgents(agent.getIdentString()).get(0));
        assertEquals(1, ab.getNumberOfWaitingAgents(secondAgent
                .getIdentString()));
        assertEquals(1, ab.listWaitingAgents(secondAgent.getIdentString())
                .size());
        assertEquals(secondAgent.toString(), ab.listWaitingAgents(
                secondAgent.getIdentString()).get(0));
        assertEquals(2, ab.getBrokerInfo().getNumberOfAllAgents());
        
        // Called outside a transaction, and its effect shows in the very next counter reads.
        ab.endSession(agent.getIdentString());
        
        assertEquals(1, ab.getBrokerInfo().getNumberOfActiveSessions());
        assertEquals(1, ab.getBrokerInfo().listActiveSessions().size());
        assertEquals(secondAgent.getIdentString(), ((String) ab.getBrokerInfo()
                .listActiveSessions().get(0)).split(" ")[0]);
        assertEquals(2, ab.getBrokerInfo().getNumberOfAllSessions());
        assertEquals(0, ab.getBrokerInfo().getNumberOfPendingResults());
        assertEquals(0, ab
                .getNumberOfPendingResults(agent.getIdentString()));
        assertEquals(0, ab.listPendingResults(agent.getIdentString()).size());
        assertEquals(0, ab.getNumberOfPendingResults(secondAgent
                .getIdentString()));
        assertEquals(0, ab.listPendingResults(secondAgent.getIdentString())
                .size());
        assertEquals(1, ab.getBrokerInfo().getNumberOfWaitingAgents());
        assertEquals(0, ab.getNumberOfWaitingAgents(agent.getIdentString()));
        assertEquals(0, ab.listWaitingAgents(agent.getIdentString()).size());
        assertEquals(1, ab.getNumberOfWaitingAgents(secondAgent
                .getIdentString()));
        assertEquals(1, ab.listWaitingAgents(secondAgent.getIdentString())
                .size());
        assertEquals(secondAgent.toString(), ab.listWaitingAgents(
                secondAgent.getIdentString()).get(0));
        assertEquals(2, ab.getBrokerInfo().getNumberOfAllAgents());
    }

    /**
     * A session can be ended only once; the second endSession on the same id throws a
     * DACException.
     */
    @Test(expected = DACException.class)
    public void endSessionTwice() throws DACException {
        Agent agent = new AgentStub();
        ab.startTransaction();
        ab.sendAgent(agent);
        ab.commit();
        ab.endSession(agent.getIdentString());
        ab.endSession(agent.getIdentString());
    }

    /**
     * Ending an id that names no session throws, both here with no sessions at all and, in
     * endInvalidSession, with another session active.
     */
    @Test(expected = DACException.class)
    public void endSessionWhenNoSessionsAtAll() throws DACException {
        ab.endSession("SessionId");
    }

    @Test(expected = DACException.class)
    public void endInvalidSession() throws DACException {
        Agent agent = new AgentStub();
        ab.startTransaction();
        ab.sendAgent(agent);
        ab.commit();
        ab.endSession("SessionId");
    }

    /**
     * Receive and send in one transaction: agent2 joins the session of the agent just received
     * instead of opening a new one.
     */
    @Test
    public void endSessionAfterReceiveOneOfTwoAgents() throws DACException {
        ab.startTransaction();
        Agent agent = new AgentStub();
        ab.sendAgent(agent);
        ab.commit();

        assertEquals(1, ab.getBrokerInfo().getNumberOfActiveSessions());
        assertEquals(1, ab.getBrokerInfo().listActiveSessions().size());
        assertEquals(agent.getIdentString(), ((String) ab.getBrokerInfo()
                .listActiveSessions().get(0)).split(" ")[0]);
        assertEquals(1, ab.getBrokerInfo().getNumberOfAllSessions());
        assertEquals(0, ab.getBrokerInfo().getNumberOfPendingResults());
        assertEquals(0, ab
                .getNumberOfPendingResults(agent.getIdentString()));
        assertEquals(0, ab.listPendingResults(agent.getIdentString()).size());
        assertEquals(1, ab.getBrokerInfo().getNumberOfWaitingAgents());
        assertEquals(1, ab.getNumberOfWaitingAgents(agent.getIdentString()));
        assertEquals(1, ab.listWaitingAgents(agent.getIdentString()).size());
        assertEquals(agent.toString(), ab.listWaitingAgents(
                agent.getIdentString()).get(0));
        assertEquals(1, ab.getBrokerInfo().getNumberOfAllAgents());

        ab.startTransaction();

        ab.receiveAgent();

        Agent agent2 = new AgentStub();
        ab.sendAgent(agent2);

        ab.commit();

        // After commit: one active session, still keyed by agent's ident string; one waiting
        // agent, now agent2; the agent total is 2 (agent and agent2) while the session total stays
        // at 1.
        assertEquals(1, ab.getBrokerInfo().getNumberOfActiveSessions());
        assertEquals(1, ab.getBrokerInfo().listActiveSessions().size());
        assertEquals(agent.getIdentString(), ((String) ab.getBrokerInfo()
                .listActiveSessions().get(0)).split(" ")[0]);
        assertEquals(1, ab.getBrokerInfo().getNumberOfAllSessions());
        assertEquals(0, ab.getBrokerInfo().getNumberOfPendingResults());
        assertEquals(0, ab
                .getNumberOfPendingResults(agent.getIdentString()));
        assertEquals(0, ab.listPendingResults(agent.getIdentString()).size());
        assertEquals(1, ab.getBrokerInfo().getNumberOfWaitingAgents());
        assertEquals(1, ab.getNumberOfWaitingAgents(agent.getIdentString()));
        assertEquals(1, ab.listWaitingAgents(agent.getIdentString()).size());
        assertEquals(agent2.toString(), ab.listWaitingAgents(
                agent.getIdentString()).get(0));
        assertEquals(2, ab.getBrokerInfo().getNumberOfAllAgents());
    }

    /**
     * Transactions do not nest: a second startTransaction while one is open throws a DACException.
     */
    @Test(expected = DACException.class)
    public void startTwoTransactions() throws DACException {
        ab.startTransaction();
        ab.startTransaction();
    }

    /**
     * commit and rollback each need an open transaction; without one they throw a DACException.
     */
    @Test(expected = DACException.class)
    public void commitWithoutStartTransaction() throws DACException {
        ab.commit();
    }

    @Test(expected = DACException.class)
    public void rollbackWithoutStartTransaction() throws DACException {
        ab.rollback();
    }

    /**
     * A committed transaction is closed, so startTransaction succeeds again afterwards.
     */
    @Test
    public void twoNormalTransactions() throws DACException {
        ab.startTransaction();
        ab.commit();

        ab.startTransaction();
        ab.commit();
    }

    /**
     * rollback closes the transaction just as commit does, so the following startTransaction is
     * accepted.
     */
    @Test
    public void twoTransactionsWithRollback() throws DACException {
        ab.startTransaction();
        ab.rollback();
        ab.startTransaction();
        ab.commit();
    }

    @Test
    public void failedReceiveEndsLocalTransaction() throws DACException {
        // A receive outside a transaction runs in one of its own. When the server fails it (here,
        // for no recipient), that transaction is rolled back, so a new one can start.
        try {
            ab.receiveAgentResults(null);
            fail();
        } catch (RuntimeException e) {
            // thrown by the server
        }
        // This would throw a DACException, as in startTwoTransactions, had the failed receive left
        // its transaction open.
        ab.startTransaction();
        ab.commit();
    }

    /**
     * Rolled-back puts leave no trace: no session, no pending result, and every total at zero.
     */
    @Test
    public void putResultsWithRollback() throws DACException {
        Agent agent = new AgentStub();
        ab.startTransaction();
        ab.putResult(agent.getIdentString(), testValue);
        ab.rollback();

        assertEquals(0, ab.getBrokerInfo().getNumberOfActiveSessions());
        assertEquals(0, ab.getBrokerInfo().listActiveSessions().size());
        assertEquals(0, ab.getBrokerInfo().getNumberOfAllSessions());
        assertEquals(0, ab.getBrokerInfo().getNumberOfPendingResults());
        assertEquals(0, ab.getBrokerInfo().getNumberOfWaitingAgents());
        assertEquals(0, ab.getBrokerInfo().getNumberOfAllAgents());
    }

    /**
     * Rolling back a send likewise removes the session it would have opened, along with its agent.
     */
    @Test
    public void sendAgentWithRollback() throws DACException {
        ab.startTransaction();
        Agent agent = new AgentStub();
        ab.sendAgent(agent);
        ab.rollback();

        assertEquals(0, ab.getBrokerInfo().getNumberOfActiveSessions());
        assertEquals(0, ab.getBrokerInfo().listActiveSessions().size());
        assertEquals(0, ab.getBrokerInfo().getNumberOfAllSessions());
        assertEquals(0, ab.getBrokerInfo().getNumberOfPendingResults());
        assertEquals(0, ab.getBrokerInfo().getNumberOfWaitingAgents());
        assertEquals(0, ab.getBrokerInfo().getNumberOfAllAgents());
    }

    /**
     * Rolling back a receive restores the state read before it: the agent is waiting again, its
     * session is active again, and the totals are unchanged.
     */
    @Test
    public void receiveAgentWithRollback() throws DACException {
     // put first agent
        ab.startTransaction();
        Agent agent = new AgentStub();
        ab.sendAgent(agent);

        ab.commit();

        assertEquals(1, ab.getBrokerInfo().getNumberOfActiveSessions());
        assertEquals(1, ab.getBrokerInfo().listActiveSessions().size());
        assertEquals(agent.getIdentString(), ((String) ab.getBrokerInfo()
                .listActiveSessions().get(0)).split(" ")[0]);
        assertEquals(1, ab.getBrokerInfo().getNumberOfAllSessions());
        assertEquals(0, ab.getBrokerInfo().getNumberOfPendingResults());
        assertEquals(0, ab
                .getNumberOfPendingResults(agent.getIdentString()));
        assertEquals(0, ab.listPendingResults(agent.getIdentString()).size());
        assertEquals(1, ab.getBrokerInfo().getNumberOfWaitingAgents());
        assertEquals(1, ab.getNumberOfWaitingAgents(agent.getIdentString()));
        assertEquals(1, ab.listWaitingAgents(agent.getIdentString()).size());
        assertEquals(agent.toString(), ab.listWaitingAgents(
                agent.getIdentString()).get(0));
        assertEquals(1, ab.getBrokerInfo().getNumberOfAllAgents());

        // Unlike in endSessionAfterReceiveAgent, the receive runs inside an explicit transaction,
        // so it can be undone.
        ab.startTransaction();

        ab.receiveAgent();

        ab.rollback();

        assertEquals(1, ab.getBrokerInfo().getNumberOfActiveSessions());
        assertEquals(1, ab.getBrokerInfo().listActiveSessions().size());
        assertEquals(agent.getIdentString(), ((String) ab.getBrokerInfo()
                .listActiveSessions().get(0)).split(" ")[0]);
        assertEquals(1, ab.getBrokerInfo().getNumberOfAllSessions());
        assertEquals(0, ab.getBrokerInfo().getNumberOfPendingResults());
        assertEquals(0, ab
                .getNumberOfPendingResults(agent.getIdentString()));
        assertEquals(0, ab.listPendingResults(agent.getIdentString()).size());
        assertEquals(1, ab.getBrokerInfo().getNumberOfWaitingAgents());
        assertEquals(1, ab.getNumberOfWaitingAgents(agent.getIdentString()));
        assertEquals(1, ab.listWaitingAgents(agent.getIdentString()).size());
        assertEquals(agent.toString(), ab.listWaitingAgents(
                agent.getIdentString()).get(0));
        assertEquals(1, ab.getBrokerInfo().getNumberOfAllAgents());
    }

    /**
     * receiveAgentResults hands the results back inside the transaction, yet rollback returns them
     * to pending and keeps the session active.
     */
    @Test
    public void receiveAgentResultsWithRollback() throws DACException {
        Agent agent = new AgentStub();
        ab.startTransaction();
        ab.putResult(agent.getIdentString(), testValue);

        ab.commit();

        assertEquals(1, ab.getBrokerInfo().getNumberOfActiveSessions());
        assertEquals(1, ab.getBrokerInfo().listActiveSessions().size());
        assertEquals(agent.getIdentString(), ((String) ab.getBrokerInfo()
                .listActiveSessions().get(0)).split(" ")[0]);
        assertEquals(1, ab.getBrokerInfo().getNumberOfAllSessions());
        assertEquals(1, ab.getBrokerInfo().getNumberOfPendingResults());
        assertEquals(1, ab
                .getNumberOfPendingResults(agent.getIdentString()));
        assertEquals(1, ab.listPendingResults(agent.getIdentString()).size());
        assertEquals(testValue, ab.listPendingResults(agent.getIdentString())
                .get(0));
        assertEquals(0, ab.getBrokerInfo().getNumberOfWaitingAgents());
        assertEquals(0, ab.getNumberOfWaitingAgents(agent.getIdentString()));
        assertEquals(0, ab.listWaitingAgents(agent.getIdentString()).size());
        assertEquals(0, ab.getBrokerInfo().getNumberOfAllAgents());

        ab.startTransaction();

        // The caller has already seen testValue at this point; the assertions after rollback show
        // that the broker still holds it as one pending result.
        assertEquals(Arrays.asList(testValue), ab.receiveAgentResults(agent
                .getIdentString()));

        ab.rollback();
        
        assertEquals(1, ab.getBrokerInfo().getNumberOfActiveSessions());
        assertEquals(1, ab.getBrokerInfo().listActiveSessions().size());
        assertEquals(agent.getIdentString(), ((String) ab.getBrokerInfo()
                .listActiveSessions().get(0)).split(" ")[0]);
        assertEquals(1, ab.getBrokerInfo().getNumberOfAllSessions());
        assertEquals(1, ab.getBrokerInfo().getNumberOfPendingResults());
        assertEquals(1, ab
                .getNumberOfPendingResults(agent.getIdentString()));
        assertEquals(1, ab.listPendingResults(agent.getIdentString()).size());
        assertEquals(testValue, ab.listPendingResults(agent.getIdentString())
                .get(0));
        assertEquals(0, ab.getBrokerInfo().getNumberOfWaitingAgents());
        assertEquals(0, ab.getNumberOfWaitingAgents(agent.getIdentString()));
        assertEquals(0, ab.listWaitingAgents(agent.getIdentString()).size());
        assertEquals(0, ab.getBrokerInfo().getNumberOfAllAgents());
    }
}
