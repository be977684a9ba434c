package org.garrorex.broker;

/**
 * A Runnable that puts the result 246 (twice 123) under the given ident string through the broker
 * at //localhost:1198/broker.
 */
class TestRunnableX extends AgentTest implements Runnable {

    TestRunnableX(final String identString) {
        super(identString, 123);
    }

    public void run() {
        try {
            setAgentManager(new CajoBroker("//localhost:1198/broker"));
            execute();
        } catch (Exception e) {
            // run cannot declare checked exceptions, so any failure ends the thread as an
            // unchecked exception.
            throw new RuntimeException(e);
        }
    }
}
