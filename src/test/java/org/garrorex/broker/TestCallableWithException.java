/*
 * Callable for tests that sleeps like TestCallable, then always throws a RuntimeException instead
 * of returning.
 */
package org.garrorex.broker;

class TestCallableWithException<T> extends TestCallable<T> {
    TestCallableWithException(final T value) {
        super(value);
    }

    public T call() throws Exception {
        super.call();
        throw new RuntimeException("Exception from TestCallable.");
    }

}
