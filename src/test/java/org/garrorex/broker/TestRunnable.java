package org.garrorex.broker;

import java.io.Serializable;

/**
 * It's used like a Runnable agent for testing
 * 
 *
 */
class TestRunnable implements Runnable,Serializable {

    TestRunnable(final int value) {
        this.value = value;
    }

    /**
     * The change affects only this instance, so a serialized copy changes independently.
     */
    public void run() {
        value++;
    }

    private int value;
}
