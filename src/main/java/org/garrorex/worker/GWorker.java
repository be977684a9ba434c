/*
 * Runs one received agent: it hands the agent the cache service, the broker and a logger, then
 * calls execute. Both setters must be called before run, or the agent receives null services.
 */
package org.garrorex.worker;

import java.util.logging.Logger;

import org.garrorex.Agent;
import org.garrorex.AgentBroker;
import org.garrorex.CacheService;
import org.garrorex.DACException;

public class GWorker {
    private static Logger log = Logger.getLogger(GWorker.class.getName());
    Agent agent;
    private CacheService cs;
    private AgentBroker ab;

    public GWorker(Agent agent) {
        this.agent = agent;
    }

    public void run() {

        try {
            injectServices(agent);
            log.info("Executing Agent " + agent.getIdentString());
            // A DACException ends the run with only a log line, so an agent that throws one to
            // wait for results still lets the caller send its response; other runtime exceptions
            // propagate to the caller.
            agent.execute();
        } catch (DACException e) {
            log.info(" " + e);
        }
    }

    private void injectServices(Agent agent) {
        agent.setCacheService(cs);
        agent.setAgentManager(ab);
        agent.setLogger(org.apache.log4j.Logger.getLogger(GWorker.class));
    }

    public void setCacheService(CacheService cs) {
        this.cs = cs;
    }

    public void setAgentBroker(AgentBroker ab) {
        this.ab = ab;
    }

}
