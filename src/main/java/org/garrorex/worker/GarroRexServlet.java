/*
 * HTTP endpoint that receives a Java-serialized list, runs the agent it carries and writes back a
 * serialized map of outputs. Classes the agent needs are looked up through a GClassLoader backed
 * by a shared cache. When deserialization hits an unknown class, the reply asks the sender for it;
 * the sender can then post a two-element list whose first item is a jar, and its classes are put
 * in that cache for the next request.
 */
package org.garrorex.worker;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.jsr107cache.Cache;
import net.sf.jsr107cache.CacheException;
import net.sf.jsr107cache.CacheManager;

import org.garrorex.Agent;
import org.garrorex.broker.SerializationUtils;
import org.garrorex.cs.CacheServiceHM;

public class GarroRexServlet extends HttpServlet {

    private static Logger log = Logger.getLogger(GarroRexServlet.class
            .getName());
    /**
     * Name under which the class-byte cache is registered with the CacheManager, so later requests
     * reuse the same cache.
     */
    public final static String registerCache = "DACCache";
    private Cache cache;

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        

        log.info("Request Content Type "+req.getContentType());
        // The cache is created only on the first request that finds nothing registered; later
        // requests take the registered one and so see classes stored earlier.
        if (CacheManager.getInstance().getCache(registerCache) == null) {
            try {
                cache = CacheManager.getInstance().getCacheFactory()
                        .createCache(Collections.emptyMap());
                CacheManager.getInstance().registerCache(registerCache, cache);

            } catch (CacheException e) {
                throw new ServletException("Could not initialize cache:", e);
            }
        } else {
            cache = CacheManager.getInstance().getCache(registerCache);

        }
        // The whole body is buffered first because deserialization needs the complete byte array;
        // read returns -1 at end of stream, which ends the loop.
        ServletInputStream inputStream = req.getInputStream();

        ByteArrayOutputStream buf = new ByteArrayOutputStream();

        byte[] buffer = new byte[3000];
        int read;
        do {
            read = inputStream.read(buffer, 0, buffer.length);
            if (read > 0) {
                buf.write(buffer, 0, read);
            }
        } while (read >= 0);
        inputStream.close();

        try {
            GoogleAgentBroker gab = new GoogleAgentBroker();
            ClassLoader classLoader = new GClassLoader(cache);

            // Deserializing through the cache-backed loader lets agent classes arrive in an
            // earlier jar request rather than be present on the server.
            List reqList = (List) SerializationUtils.byteArrayToObject(buf
                    .toByteArray(), classLoader);

            //If list size is 2 - we received jar with missing classes
            if(reqList.size()==2){
                log.info("Received missing classes.");
                // Only the first element is read here; it must be the jar bytes.
                doJar((byte[])reqList.get(0));
                
                Map<String, List<Object>> responseMap = new Hashtable<String, List<Object>>();
                responseMap.put(WorkerGAE.classLoadedKey, new Vector<Object>());
                send(responseMap, resp);
                
                
            }else{

            Agent agent = (Agent) reqList.get(0);
            log.info("Received agent: " + agent.getIdentString());
            GWorker worker = new GWorker(agent);

            // A three-element list also carries earlier results at index 1 and the agent's
            // identity string at index 2; these are preloaded so the agent's receive calls can
            // return them.
            if (reqList.size() == 3) {
                gab.setRequestedResults((List) reqList.get(1), (String) reqList
                        .get(2));
            }
        
            worker.setCacheService(new CacheServiceHM());
            worker.setAgentBroker(gab);
            worker.run();
            log.info("Sending response");
            // The map holds whatever the agent sent, put or asked to receive during execute.
            send(gab.getResponseMap(), resp);
            }

        } catch (ClassNotFoundException cnfe) {
            // Any class missing during deserialization gets the same reply, a map with only the
            // load-class key and an empty list.
            log.info(cnfe.getMessage() + "\n      Asking to send missing class");
            Map<String, List<Object>> responseMap = new Hashtable<String, List<Object>>();
            responseMap.put(WorkerGAE.loadClassKey, new Vector<Object>());
            send(responseMap, resp);
            
        }

    }

    /**
     * Serializes the response fully before writing so the exact Content-Length can be set.
     */
    private void send(Object response, HttpServletResponse resp)
            throws IOException {

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(bos);
        oos.writeObject(response);
        oos.flush();
        oos.close();
        bos.close();

        byte[] responseBytes = bos.toByteArray();
        resp.setContentLength(responseBytes.length);

        ServletOutputStream servletOut = resp.getOutputStream();

        servletOut.write(responseBytes);
        servletOut.close();

    }

    /**
     * Every entry ending in .class is cached; other entries are skipped. Any exception stops
     * processing of the remaining entries and is only logged.
     */
    private void doJar(byte[] data) {
        try{
            JarInputStream jarFile = new JarInputStream(new ByteArrayInputStream(data));
            JarEntry jarEntry;
            while ((jarEntry = jarFile.getNextJarEntry()) != null) {
                if (jarEntry.getName()
                        .endsWith(".class")) {
                    log.info("Found "+jarEntry.getName().replaceAll("/", "\\."));
                    // The name is converted to dotted form, so a/b/C.class becomes a.b.C.class
                    // here; loadClassBytes then strips the suffix.
                    loadClassBytes(jarFile,jarEntry.getName().replaceAll("/", "\\."));
                    jarFile.closeEntry();

                }
            }
        } catch (Exception e) {
                log.severe("Badly formatted jar file");
                e.printStackTrace();
            
           
        }
    }
    
    /**
     * Reads the current jar entry to its end, which JarInputStream reports as -1, and caches the
     * bytes.
     */
    private void loadClassBytes(JarInputStream jis, String entryName) {
        
        
        BufferedInputStream jarBuf = new BufferedInputStream(jis);
        ByteArrayOutputStream jarOut = new ByteArrayOutputStream();
        int byteRead;
        
        try{
            while ((byteRead = jarBuf.read()) != -1) {
                jarOut.write(byteRead);
                
            }
            // key is the class name without the ".class" suffix
            cache.put(entryName.substring(0, entryName.length()-6), jarOut.toByteArray());
        }catch(IOException e){
            log.severe("Error reading entry "+entryName);
            e.printStackTrace();
        }
        
        
    }
}
