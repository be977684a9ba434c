package org.garrorex.broker;

import java.util.concurrent.Callable;

import org.garrorex.Agent;
import org.garrorex.DACException;

/**
 * This class is a wrapper for a Callable or a Runnable Object.
 * This object will sent to the agent broker.
 * It will execute the Callable or Runnable Object.
 * After execution, the object return the result to the agent broker.
 *
 */
public class AgentExecutor extends Agent {

    private Callable tCallable;
    private Runnable runnable;

    /**
     * Constructor to set the callable object
     *
     * @param tCallable callable object
     */
    public AgentExecutor(Callable tCallable) {
        super(null);
        // Exactly one of tCallable and runnable is set. execute chooses between them by checking
        // tCallable for null.
        this.tCallable = tCallable;
    }

    /**
     * Construktor to set a Runnable object
     *
     * @param runnable runnable object
     */
    public AgentExecutor(Runnable runnable) {
        super(null);
        this.runnable = runnable;
    }

    /**
     * Execute the Callable or Runnable object and store the result to the agent
     * broker
     *
     * @throws DACException DACException
     */
    public void execute() throws DACException {
        // On the Runnable path nothing replaces this, so the stored result is the boxed Integer 0.
        Object result = 0;
        try {
            if (tCallable != null) {
                result = tCallable.call();
            } else {
                runnable.run();
            }

        } catch (Exception e) {
            // Any exception becomes the result itself. The receiver gets the exception object, and
            // execute does not throw for it.
            result = e;
        }
        // The result is keyed by this agent's ident string, the same key each FutureDAC is built
        // with.
        getAgentManager().putResult(getIdentString(), result);
    }
}
