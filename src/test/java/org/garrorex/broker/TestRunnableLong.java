package org.garrorex.broker;

import java.io.Serializable;

/**
 * A Runnable agent for testing that runs for 10 s
 */
class TestRunnableLong implements Runnable,Serializable {

    TestRunnableLong(final int value) {
        this.value = value;
    }

    public void run() {
        try {
            // The interrupt flag is restored, but value is still incremented even if the sleep
            // ends early.
            Thread.sleep(10000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        value++;
    }

    private int value;
}
