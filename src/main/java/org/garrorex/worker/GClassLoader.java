/*
 * Class loader that asks its parent first and, if that fails, defines the class from bytes held in
 * a cache under the class's dotted name.
 */
package org.garrorex.worker;

import net.sf.jsr107cache.Cache;

public class GClassLoader extends ClassLoader {

    Cache cache;

    public GClassLoader(Cache cache) {
        this.cache = cache;
    }

    protected Class loadClass(String name, boolean resolve)
            throws ClassNotFoundException
    
    {

        Class c = null;

        try {
            // Any failure from the parent lookup is swallowed so that a null result falls through
            // to the cache.
            c = super.loadClass(name, true);
        } catch (Exception e) {
        }
        if (c == null) {

            // A cache miss gives null here, which leads to the ClassNotFoundException below.
            byte data[] = loadClassData(name);

            if (data != null)
                c = defineClass(name, data, 0, data.length);

            if (c == null)
                throw new ClassNotFoundException("Class " + name
                        + " was not found");

            if (resolve)
                resolveClass(c);
            return c;
        }
        return c;

    }

    private byte[] loadClassData(String className) {
        return (byte[]) cache.get(className);
    }

}
