/*
 * Holds one process-wide Spring application context, created from the classpath when the class
 * loads and returned by getContext.
 */
package org.garrorex.spring;

import org.springframework.beans.factory.BeanDefinitionStoreException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class GaspsApplicationContext {

    private static ApplicationContext ctx;
    static {
        getContext();
        
    }

    public static synchronized ApplicationContext getContext() {
        if (ctx == null) {
            try {
                // The local bean file is tried first; when it cannot be loaded as a bean
                // definition, the shared beans.xml is used instead.
                ctx = new ClassPathXmlApplicationContext("beans_local.xml");
            } catch (BeanDefinitionStoreException ex) {
                ctx = new ClassPathXmlApplicationContext("beans.xml");
            }

        }
        return ctx;
    }

}
