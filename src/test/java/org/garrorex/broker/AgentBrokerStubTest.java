package org.garrorex.broker;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Arrays;

import javax.management.ObjectName;

import org.garrorex.Agent;
import org.garrorex.DACException;
import org.garrorex.agent.AgentStub;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * test methods of the reference implementation of the broker
 */
public class AgentBrokerStubTest {

    private String abcValue = "abc";
    private String xyzValue = "xyz";
    AgentBrokerStub ab;

    /**
     * Setup of the objects used in the tests.
     *
     * After this initialization a new empty broker (AgentBrokerStub) will be
     * created in the ab field.
     */
    @Before
    public void setUp() throws Exception {
        // Each test gets a new, empty broker, so queues, results and session counters all start at
        // zero; the counting tests depend on that.
        ab = new AgentBrokerStub();
    }

    /**
     * test of the sendAgent/receiveAgent mechanism
     *
     * @throws DACException
     */
    @Test
    public void sendReceiveAgent() throws DACException {
        Agent a = new AgentStub();
        ab.sendAgent(a);
        // assertSame requires the very instance that was sent to come back, not an equal copy.
        Assert.assertSame(a, ab.receiveAgent());
    }

    /**
     * test of the priorisation of the agents
     *
     * @throws DACException
     */
    @Test
    public void agentsWithDifferentPriorities() throws DACException {
        Agent a1 = new AgentStub();
        Agent a2 = new AgentStub();
        // The higher number wins: priority 2 is received before priority 1. The next test sends in
        // the opposite order, so plain arrival order cannot make both tests pass.
        ab.sendAgent(a1, 1);
        ab.sendAgent(a2, 2);
        // agent a2 has higher priority
        Assert.assertSame(a2, ab.receiveAgent());
        // agent a1 must be next because it is still in the waiting queue
        Assert.assertSame(a1, ab.receiveAgent());
    }

    /**
     * test of the priorisation of the agents
     *
     * @throws DACException
     */
    @Test
    public void agentsWithDifferentPriorities2() throws DACException {
        Agent a1 = new AgentStub();
        Agent a2 = new AgentStub();
        ab.sendAgent(a1, 2);
        ab.sendAgent(a2, 1);
        // agent a1 has higher priority
        Assert.assertSame(a1, ab.receiveAgent());
        // agent a2 must be next because it is still in the waiting queue
        Assert.assertSame(a2, ab.receiveAgent());
    }

    /**
     * this test make sure that <code>receiveAgentResults</code> returns an
     * empty list if no results are available.
     *
     * @throws DACException
     */
    @Test
    public void receiveEmptyResults() throws DACException {
        // An addressee that has no results gets an empty list, not null and not an exception.
        Assert.assertEquals(new ArrayList(), ab.receiveAgentResults(new AgentStub().getIdentString()));
    }

    /**
     * this test make sure that <code>receiveAgentResults</code> is keeping
     * result order.
     *
     * @throws DACException
     */
    @Test
    public void receiveSomeResults() throws DACException {
        Agent addressee = new AgentStub();
        // Results for one addressee must come back in the order they were put.
        ab.putResult(addressee.getIdentString(), abcValue);
        ab.putResult(addressee.getIdentString(), xyzValue);
        // getting all the result should not fail and be in the right order
        Assert.assertEquals(Arrays.asList(abcValue, xyzValue), ab.receiveAgentResults(addressee.getIdentString()));
    }

    /**
     * this test make sure that <code>receiveAgentResults</code> will consume
     * the result.
     *
     * @throws DACException
     */
    @Test
    public void consumingResults() throws DACException {
        // Receiving results removes them, so a second receive for the same addressee returns an
        // empty list.
        Agent addressee = new AgentStub();
        ab.putResult(addressee.getIdentString(), abcValue);
        ab.putResult(addressee.getIdentString(), xyzValue);
        // get all notifications for agent a
        ab.receiveAgentResults(addressee.getIdentString());
        // now there should be no notification
        Assert.assertEquals(new ArrayList(), ab.receiveAgentResults(addressee.getIdentString()));
    }

    /**
     * this test make sure that <code>receiveAgentResults</code> will always
     * return only results of one agent.
     *
     * @throws DACException
     */
    @Test
    public void gettingDifferentResults() throws DACException {
        // Results are keyed by ident string. The test expects a new AgentStub to have a different
        // ident, so it sees none of these results.
        Agent addressee = new AgentStub();
        ab.putResult(addressee.getIdentString(), abcValue);
        ab.putResult(addressee.getIdentString(), xyzValue);
        // get all notifications for agent a2
        Assert.assertEquals(new ArrayList(), ab.receiveAgentResults(new AgentStub().getIdentString()));
    }

    /**
     * test that the broker's counters are served over JMX
     *
     * @throws Exception
     */
    @Test
    public void brokerInfoOverJmx() throws Exception {
        ab.sendAgent(new AgentStub());
        Assert.assertEquals(1, ManagementFactory.getPlatformMBeanServer().getAttribute(
                new ObjectName("org.garrorex.broker:name=AgentBroker"), "NumberOfWaitingAgents"));
    }

    /**
     * test that a sessionless agent whose session id is taken is refused and not queued
     *
     * @throws DACException
     */
    @Test
    public void sessionlessAgentWithTakenIdIsNotQueued() throws DACException {
        Agent agent = new AgentStub();
        ab.sendAgent(agent);
        try {
            ab.sendAgent(new AgentStub(agent.getIdentString(), null));
            Assert.fail();
        } catch (DACException e) {
            // the session already exists
        }
        Assert.assertEquals(1, ab.getBrokerInfo().getNumberOfWaitingAgents());
        Assert.assertEquals(1, ab.getBrokerInfo().getNumberOfAllAgents());
    }

    /**
     * test that a receive interrupted while it waits for an agent, with or without a
     * transaction, ends in a DACException
     *
     * @throws Exception
     */
    @Test
    public void interruptedReceiveAgent() throws Exception {
        for (final long transactionId : new long[] { 0L, ab.createTransaction() }) {
            final Exception[] thrown = new Exception[1];
            Thread receiver = new Thread() {
                @Override
                public void run() {
                    try {
                        ab.receiveAgent(transactionId);
                    } catch (Exception e) {
                        thrown[0] = e;
                    }
                }
            };
            receiver.start();
            Thread.sleep(200);
            receiver.interrupt();
            receiver.join(5000);
            Assert.assertTrue(String.valueOf(thrown[0]), thrown[0] instanceof DACException);
        }
    }

    /**
     * test that ending a session leaves the results put without a session
     *
     * @throws DACException
     */
    @Test
    public void endSessionKeepsSessionlessResults() throws DACException {
        Agent agent = new AgentStub();
        ab.sendAgent(agent);
        ab.putResult(abcValue, xyzValue);
        ab.endSession(agent.getIdentString());
        Assert.assertEquals(Arrays.asList(xyzValue), ab.receiveAgentResults(abcValue));
    }

    /**
     * test the BrokerInfo with no session available
     *
     * @throws DACException
     */
    @Test
    public void noSessions() throws DACException {
        // Every counter and the session list are zero on a broker that has never been used.
        Assert.assertEquals(0, ab.getBrokerInfo().getNumberOfActiveSessions());
        Assert.assertEquals(0, ab.getBrokerInfo().getNumberOfAllSessions());
        Assert.assertEquals(0, ab.getBrokerInfo().getNumberOfPendingResults());
        Assert.assertEquals(0, ab.getBrokerInfo().getNumberOfWaitingAgents());
        Assert.assertEquals(0, ab.getBrokerInfo().getNumberOfAllAgents());
        Assert.assertEquals(0, ab.getBrokerInfo().listActiveSessions().size());
    }

    /**
     * test the BrokerInfo with one session available after sendAgent.
     *
     * @throws DACException
     */
    @Test
    public void newSessionAfterSendAgent() throws DACException {
        Agent agent = new AgentStub();
        ab.sendAgent(agent);

        // check the BrokerInfo
        Assert.assertEquals(1, ab.getBrokerInfo().getNumberOfActiveSessions());
        Assert.assertEquals(1, ab.getBrokerInfo().listActiveSessions().size());
        // Each session-list entry begins with the agent's ident followed by a space. Only that
        // first token is compared.
        Assert.assertEquals(agent.getIdentString(), ab.getBrokerInfo().listActiveSessions().get(0).split(" ")[0]);

        Assert.assertEquals(1, ab.getBrokerInfo().getNumberOfAllSessions());

        Assert.assertEquals(0, ab.getBrokerInfo().getNumberOfPendingResults());
        // Per-session queries are keyed by the agent's ident string, so sendAgent opens a session
        // under that ident.
        Assert.assertEquals(0, ab.getNumberOfPendingResults(agent.getIdentString()));
        Assert.assertEquals(0, ab.listPendingResults(agent.getIdentString()).size());

        Assert.assertEquals(1, ab.getBrokerInfo().getNumberOfWaitingAgents());
        Assert.assertEquals(1, ab.getNumberOfWaitingAgents(agent.getIdentString()));
        Assert.assertEquals(1, ab.listWaitingAgents(agent.getIdentString()).size());
        // Waiting agents are listed by their toString value.
        Assert.assertEquals(agent.toString(), ab.listWaitingAgents(agent.getIdentString()).get(0));

        Assert.assertEquals(1, ab.getBrokerInfo().getNumberOfAllAgents());
    }

    /**
     * test the BrokerInfo with one session available after putResult.
     *
     * @throws DACException
     */
    @Test
    public void newSessionAfterPutResult() throws DACException {
        Agent agent = new AgentStub();
        // A result alone opens a session for its addressee, even with null as the first argument.
        // It counts as pending, but no agent counts as waiting.
        ab.putResult(null, agent.getIdentString(), abcValue);

        // check the BrokerInfo
        Assert.assertEquals(1, ab.getBrokerInfo().getNumberOfActiveSessions());
        Assert.assertEquals(1, ab.getBrokerInfo().listActiveSessions().size());
        Assert.assertEquals(agent.getIdentString(), ab.getBrokerInfo().listActiveSessions().get(0).split(" ")[0]);

        Assert.assertEquals(1, ab.getBrokerInfo().getNumberOfAllSessions());

        Assert.assertEquals(1, ab.getBrokerInfo().getNumberOfPendingResults());
        Assert.assertEquals(1, ab.getNumberOfPendingResults(agent.getIdentString()));
        Assert.assertEquals(1, ab.listPendingResults(agent.getIdentString()).size());
        Assert.assertEquals(abcValue, ab.listPendingResults(agent.getIdentString()).get(0));

        Assert.assertEquals(0, ab.getBrokerInfo().getNumberOfWaitingAgents());
        Assert.assertEquals(0, ab.getNumberOfWaitingAgents(agent.getIdentString()));
        Assert.assertEquals(0, ab.listWaitingAgents(agent.getIdentString()).size());

        // The all-agents count includes only sent agents, never results.
        Assert.assertEquals(0, ab.getBrokerInfo().getNumberOfAllAgents());
    }

}
