/*
 * Checks only that getting the Spring context does not throw.
 */
package org.garrorex.spring;

import org.junit.Test;

public class GaspsApplicationContextTest {
    
    @Test
    public void simpleGet() {
        GaspsApplicationContext.getContext();
    }
    

}
