/*
 * Serializable Callable for tests that blocks for ten seconds, then returns the value it was built
 * with.
 */
package org.garrorex.broker;

import java.io.Serializable;
import java.util.concurrent.Callable;

class TestCallableLong<T> implements Callable<T>,Serializable {
    TestCallableLong(final T value) {
        this.value = value;
    }

    public T call() throws InterruptedException {
        Thread.sleep(10000);
        return value;
    }

    private T value;

}
