/*
 * Tests the worker path from end to end. It starts a Cajo broker server on localhost, the servlet
 * host on a free port, and a WorkerGAE thread pointed at both. An agent is then sent through a
 * separate client broker, and the test expects exactly one result, the agent's ident string, put
 * for its parent.
 */
package org.garrorex.worker;

import java.util.Arrays;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.garrorex.Agent;
import org.garrorex.agent.AgentStub;
import org.garrorex.broker.CajoBroker;
import org.garrorex.broker.CajoBrokerServer;
import org.junit.Assert;
import org.junit.Test;

import appengine.AppEngineHost;

public class WorkerGAETest {

	/**
	 * An agent taken from the broker by WorkerGAE runs in GarroRexServlet, and the result it puts
	 * for its parent reaches the broker.
	 */
	@Test(timeout = 60000)
	public void agentRunsInServletAndItsResultReachesBroker() throws Exception {
		String url = "//localhost:1198/broker";
		new CajoBrokerServer("localhost");
		// Port 0 lets Jetty choose a free port, which is read back from the first connector below.
		Server host = AppEngineHost.start(0);
		WorkerGAE worker = new WorkerGAE();
		worker.setUrlGAE("http://localhost:" + ((ServerConnector) host.getConnectors()[0]).getLocalPort()
			+ "/garrorex");
		worker.setAgentBroker(new CajoBroker(url));
		worker.setBrokerURL(url);
		// The worker runs on its own thread so the test can go on to send the agent.
		new Thread(worker).start();

		CajoBroker broker = new CajoBroker(url);
		Agent parent = new AgentStub();
		Agent agent = new AgentStub(null, parent);
		// The send has its own transaction, committed before a second one waits for the results.
		broker.startTransaction();
		broker.sendAgent(agent);
		broker.commit();
		broker.startTransaction();
		Assert.assertEquals(Arrays.asList((Object) agent.getIdentString()),
			broker.receiveAgentResults(parent.getIdentString(), 1));
		broker.commit();
	}
}
