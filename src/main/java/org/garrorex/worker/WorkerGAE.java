/*
 * Pulls agents from an AgentBroker, one transaction per agent, and instead of running each one
 * locally, serializes it and POSTs it to an HTTP endpoint, then acts on the map that comes back.
 * run receives agents, sendGoogle does the round trip, and doResults dispatches on the map's keys.
 * Depending on the key, it forwards agents, gathers results and resubmits them, uploads the
 * session jar, or stores named results, recursing on every new reply. Replies are deserialized
 * through a per-session class loader chosen by the sessionId field, which run sets before each
 * request. The broker, endpoint URL and broker URL must be set before run.
 */
package org.garrorex.worker;

import gnu.cajo.utils.extra.TransparentItemProxy;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.rmi.NotBoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.helpers.LogLog;
import org.garrorex.Agent;
import org.garrorex.AgentBroker;
import org.garrorex.DACException;
import org.garrorex.broker.AgentBrokerCajo;
import org.garrorex.broker.CajoBroker;
import org.garrorex.broker.SerializationUtils;
import org.garrorex.spring.GaspsApplicationContext;

/**
 * google app engine worker 
 *
 */
public class  WorkerGAE implements Runnable{

	/**
	 * Number of threads started only by main's two-argument path; it comes from the system
	 * property no_workers_gae and defaults to 6.
	 */
	private static int NUMBER_OF_WORKERS = Integer.parseInt(System.getProperty("no_workers_gae", "6"));
	
	static {
		LogLog.setQuietMode(true);
	}
	private static Logger logger = Logger.getLogger(WorkerGAE.class);

	private AgentBroker ab;
	
	final String workerId = UUID.randomUUID().toString();

	private String urlGAE;
	
	/**
	 * Checked at the top of each loop iteration, so a stop takes effect only once the current
	 * agent's transaction has ended; run also sets it itself on a DACException.
	 */
	private boolean stopWorking;

	private String brokerURL;

	/**
	 * Session of the agent currently being processed; readObject and the loadClass branch read it,
	 * so it must match the agent whose reply is being decoded.
	 */
	private String sessionId;

	/**
	 * Holds one class loader per session, created lazily in readObject and kept for the worker's
	 * lifetime.
	 */
	private Map<String, URLClassLoader> sessionToClassLoaderMap = new HashMap<String, URLClassLoader>();

	/**
	 * Reserved keys in the reply map; any other key is treated as the name of a result.
	 */
	public static final String sendKey = "<send>";
	public static final String receiveKey = "<receive>";
	public static final String loadClassKey = "<loadClass>";
	public static final String classLoadedKey = "<classLoaded>";

	public void run(){
		Thread.currentThread().setName(workerId);
		// The appender is attached only around the startup message.
		ConsoleAppender appender = new ConsoleAppender(new PatternLayout());
		logger.addAppender(appender);
		logger.info("Google App Engine worker " + workerId + " started");
		logger.removeAppender(appender);

		do{
			if(stopWorking){
				logger.info("Worker " + workerId + " stops working...");
				return;
			}

			try {
				// Each agent is handled in its own transaction: commit after the reply is fully
				// processed, rollback on any exception other than DACException.
				ab.startTransaction();
				Agent agent = ab.receiveAgent();
				logger.info("Worker " + workerId + " is receiving agent...");
				if(agent != null){
					logger.info("Worker " + workerId + " is executing agent: " + agent);
					//create request to server
					List<Object> request = new ArrayList<Object>();
					request.add(agent);	
					// Must be set before sendGoogle, because readObject picks the reply's class
					// loader by this id.
					sessionId = agent.getSession().getSessionId();
					//send request
					Map googleResult = sendGoogle(request);
					//process results
					doResults(googleResult, agent); 			
				} else {
					logger.warn("Worker " + workerId + " received null agent!");
				}
				ab.commit();
			}catch(DACException de){
				logger.error("DACException - stop working\n" + de, de);
				// No rollback is attempted here; the loop ends at the next check of stopWorking.
				stopWorking = true;
			}catch(Exception e){
				logger.error("Exception thrown in worker " + workerId + " rollbacking last transaction\n" + e, e);
				try {
					ab.rollback();
				} catch (DACException e1) {
					logger.error("Exception thrown in worker " + workerId + " during rollback!\n" + e);
				}
			}
		}while(true);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void doResults(Map googleResult, Agent agent) throws DACException {


	if(googleResult.size() > 0 ){
		
		for(Object key: googleResult.keySet()){
			if(key.equals(sendKey)){
				Vector data = (Vector) googleResult.get(key);

				//pairs of (Integer, Agent)
				if(data.size() % 2 == 0 && data.get(0).getClass().getSimpleName().equalsIgnoreCase("Integer")){
					// Pair layout applies when the size is even and the first element is an
					// Integer, e.g. [2, a, 5, b] sends agent a with 2 and agent b with 5;
					// otherwise every element is sent as an agent on its own.
					for(int x=0; x< data.size(); x+=2)
					   ab.sendAgent((Agent) data.get(x+1), ((Integer) data.get(x)) );
				}
				else
				for(Object value : data)
					ab.sendAgent((Agent)value);

				}

			else if (key.equals(receiveKey)){

				Vector data = (Vector) googleResult.get(key);
				// The first element names the results passed to receiveAgentResults; an optional
				// second element gives the exact count required.
				String receiveString = (String) data.get(0);


				List<Object> request = new ArrayList<Object>();
				//get data && check condition 
				List<Object> results= ab.receiveAgentResults(receiveString);
				
				// With one element, proceed when any result exists; with two, only when the count
				// matches, e.g. ["x", 3] needs exactly 3 results. On success, the agent, the
				// results and the name go back as a three-element request; otherwise the agent is
				// handed back to the broker.
				if (data.size()==1 && results.size()>0 || data.size()==2 && results.size() == ((Integer)data.get(1))){
					//send agent with collected results to server
					request.add(agent);
					request.add(results);
					request.add(receiveString);
					Map finalResult = sendGoogle(request);
					//process results
					doResults(finalResult, agent); 
				}else
					ab.sendAgent(agent);
			}
			else if (key.equals(loadClassKey)){
				List<Object> request = new ArrayList<Object>();
			      // A failed lookup is only logged, and broker stays null.
			      AgentBrokerCajo broker = null;
				  try {
				    broker = ((AgentBrokerCajo) TransparentItemProxy.
				         getItem(brokerURL, new Class[] { AgentBrokerCajo.class}));
				  } catch(Exception e) {
					  logger.error("Could not run Agent Broker " + e, e);
				  }

				// The request is [session jar bytes, 0].
				request.add(broker.getSessionJar(sessionId));
				request.add(0);
				Map finalResult = sendGoogle(request);
				doResults(finalResult, agent); 

			}else if (key.equals(classLoadedKey)){
				//resend agent to server
				List<Object> request = new ArrayList<Object>();
				// Once the endpoint reports the class as loaded, the original agent is sent again
				// as a single-element request, the same way run sends it.
				request.add(agent);	
				Map finalResult = sendGoogle(request);
				//process results
				doResults(finalResult, agent); 
						
			} else {
				// Each element of this key's Vector is stored under the key through putResult.
				Vector data = (Vector) googleResult.get(key);
				for(Object value : data)
					ab.putResult((String) key, value);
			}
		}
	}
	}

	//send pojo to google
	private Map sendGoogle(Object request) {

		// Stays null if any step fails, since exceptions are logged and swallowed.
		Map map = null;
		try{
			URL url = new URL(urlGAE);

			URLConnection urlConnection = url.openConnection();

			urlConnection.setDoOutput(true);
			OutputStream out = urlConnection.getOutputStream();

			// The request is serialized fully into memory first, then written to the connection's
			// output stream.
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(bos);

			oos.writeObject(request);
			oos.flush();
			oos.close();
			bos.close();

			byte[] requestBytes = bos.toByteArray();

			out.write(requestBytes);
			out.flush();
			out.close();

			
		logger.info( " Sent agent to server");

		// The body is copied in 3000-byte chunks until read returns -1.
		InputStream is = urlConnection.getInputStream();
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		int read;
		byte[] buffer = new byte[3000];
		do {
			read = is.read(buffer, 0, buffer.length);
			if (read > 0) {
				buf.write(buffer, 0, read);
			}
		} while (read >= 0);
		is.close();
		map = readObject(buf.toByteArray());


		logger.info( " Received results from server");

		}catch(Exception e){
			logger.error("Exception: " + e, e);
		}
		return map;
	}

	private Map readObject(byte[] byteArray) throws DACException {

		Map map = new HashMap();
		// Keyed by the current sessionId; the first use for a session fetches its jar from the
		// broker at brokerURL.
		URLClassLoader classLoader = sessionToClassLoaderMap.get(sessionId);
		try{

		if (classLoader == null) {
				AgentBrokerCajo broker = ((AgentBrokerCajo) TransparentItemProxy.getItem(
						brokerURL, new Class[] { AgentBrokerCajo.class }));
				byte[] jarDef = broker.getSessionJar(sessionId);
				if (jarDef != null) {
					classLoader = SerializationUtils
							.createNewJarClassLoader(SerializationUtils.storeSessionJar(sessionId,jarDef));
				} else {
					// With no jar, an empty URLClassLoader is used, so only classes its parent can
					// see will resolve.
					classLoader = new URLClassLoader(new URL[0]);
				}
				// Cached whether or not a jar existed, so each session is looked up from the
				// broker only once per worker.
				sessionToClassLoaderMap.put(sessionId, classLoader);
			}

			map = (Map<String, Object>) SerializationUtils.byteArrayToObject(
					byteArray,classLoader);


		}catch(Exception e){
			// On failure an empty map is returned rather than null.
			logger.error("Exception: " + e, e);
		}
		return map;
	}

	public void setAgentBroker(AgentBroker ab) {
		this.ab = ab;
	}

	public void setUrlGAE(String urlGAE) {
		this.urlGAE = urlGAE;
	}

	public void setBrokerURL(String rmiUrl) {
		this.brokerURL = rmiUrl;
		
	}


	public void setStopWorking(boolean stopWorking) {
		this.stopWorking = stopWorking;
	}


	public static void main(String[] args) throws ClassNotFoundException, IOException, NotBoundException, InterruptedException, IllegalAccessException, InstantiationException{

		// Two arguments (endpoint URL, broker URL) start NUMBER_OF_WORKERS threads, each with its
		// own CajoBroker; otherwise a single Spring bean "workerGAE" runs on the calling thread.
		if (args.length == 2) {
			for(int i = 0; i < NUMBER_OF_WORKERS; i++){
				WorkerGAE worker = new WorkerGAE();
				worker.setUrlGAE(args[0]);
				worker.setAgentBroker(new CajoBroker(args[1]));
				worker.setBrokerURL(args[1]);
				new Thread(worker).start();
			}
		} else{
			WorkerGAE worker = (WorkerGAE) GaspsApplicationContext.getContext().getBean("workerGAE");	
			worker.run();
		}
	}


}
