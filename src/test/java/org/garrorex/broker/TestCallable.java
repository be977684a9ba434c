package org.garrorex.broker;

import java.io.Serializable;
import java.util.concurrent.Callable;

/**
 * It's used like a Callable agent for testing
 * 
 *
 */

class TestCallable<T> implements Callable<T>, Serializable {
    TestCallable(final T value) {
        this.value = value;
    }

    /**
     * The 80 ms delay lets tests observe a task that is still running before it returns.
     */
    public T call() throws Exception {
        Thread.sleep(80);
        return value;
    }

    private T value;

}
