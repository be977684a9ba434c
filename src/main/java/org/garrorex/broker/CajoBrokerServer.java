/*
 * Exposes an agent broker over the cajo remoting library and forwards each call to a local
 * AgentBrokerStub, converting between byte arrays and objects where the remote methods carry
 * serialized data. Incoming agents and results are deserialized with a URLClassLoader that is
 * cached per session id in sessionToClassLoaderMap, and sendClassDef replaces that loader after
 * storing new class bytes. Outgoing agents and result lists are serialized and paired with their
 * session id, so the receiver knows which session's classes apply. getSessionJar packs the class
 * files stored for a session into a jar on first request and returns its bytes.
 */
package org.garrorex.broker;

import gnu.cajo.invoke.Remote;
import gnu.cajo.utils.ItemServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLClassLoader;
import java.net.UnknownHostException;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.helpers.LogLog;
import org.garrorex.Agent;
import org.garrorex.AgentReceiver;
import org.garrorex.DACException;
import org.garrorex.MissingClassException;

public class CajoBrokerServer implements AgentBrokerCajo {

	private static final Logger log;

	/**
	 * Handle returned by ItemServer.bind; cleanup needs it to unexport the server.
	 */
	private Remote rmt;

	/**
	 * Receives every broker operation; it is named after host, port and bind name joined with
	 * slashes.
	 */
	private final AgentBrokerStub localBroker;

	static {
		LogLog.setQuietMode(true);
		log = Logger.getLogger(CajoBrokerServer.class);
	}

	/**
	 * Per-session class loaders, filled lazily by sendAgent and putResult and replaced by
	 * sendClassDef.
	 */
	private Map<String, URLClassLoader> sessionToClassLoaderMap = new HashMap<String, URLClassLoader>();

	public CajoBrokerServer(String hostName) throws UnknownHostException, RemoteException {
		// Uses port 1198 and bind name "broker".
		this(hostName, 1198, "broker");
	}

	public CajoBrokerServer(String hostName, int portNo, String bindName) throws UnknownHostException, RemoteException {
		localBroker = new AgentBrokerStub(hostName + "/" + portNo + "/" + bindName);

		log.info("Starting server.. (hostName=" + hostName + ", port=" + portNo + ", name=" + bindName + ")");
		// Configures the host and port before binding, so the bound object is exported on them.
		Remote.config(hostName, portNo, null, 0);
		rmt = ItemServer.bind(this, bindName);
		log.info("..Done");

		// The appender is attached only around the next log call, so the listening address reaches
		// the console with a plain layout and later messages do not.
		ConsoleAppender appender = new ConsoleAppender(new PatternLayout());
		log.addAppender(appender);
		log.info("Listening at: //" + Remote.getClientHost() + ":" + Remote.getClientPort() + "/broker");
		log.removeAppender(appender);
	}

	public static void main(String[] args) throws UnknownHostException, RemoteException {
		CajoBrokerServer broker;
		// The first argument, if any, is the host name; otherwise null is passed as the host.
		if (args.length > 0) {
			broker = new CajoBrokerServer(args[0]);
		} else {
			broker = new CajoBrokerServer(null);
		}

		broker.localBroker.registerMBean();
	}

	/**
	* Unregister the remote object
	*/
	public void cleanup() {
		try {
			Remote.unexportObject(rmt, true);
			log.info("unregistered!");
		} catch (NoSuchObjectException e) {
			log.error(e);
		}
	}

	@Override
	public void commit(long transactionId, String sessionId) throws DACException {
		localBroker.commit(transactionId, sessionId);

	}

	@Override
	public void rollback(long transactionId, String sessionId) throws DACException {
		localBroker.rollback(transactionId, sessionId);
	}

	@Override
	public long createTransaction() {
		return localBroker.createTransaction();
	}

	@Override
	public void putResult(String sessionId, String addresseeIdentString, Object result) throws DACException {
		localBroker.putResult(sessionId, addresseeIdentString, result);
	}

	@Override
	public void putResult(long transactionId, String sessionId, String addresseeIdentString, Object result)
		throws DACException {
		localBroker.putResult(transactionId, sessionId, addresseeIdentString, result);
	}

	@Override
	public List<Object> receiveAgentResults(long transactionId, String recipientIdentString) throws DACException {
		return localBroker.receiveAgentResults(transactionId, recipientIdentString);
	}

	@Override
	public List<Object> receiveAgentResults(long transactionId, String recipientIdentString,
		int requiredResults) throws DACException {
		return localBroker.receiveAgentResults(transactionId, recipientIdentString, requiredResults);
	}

	@Override
	public void sendAgent(String sessionId, long transactionId, byte[] agentBytes, int priority) throws DACException {
		// Reuses the session's loader or creates one, so classes uploaded earlier through
		// sendClassDef can be resolved.
		URLClassLoader classLoader = sessionToClassLoaderMap.get(sessionId);
		if (classLoader == null) {
			classLoader = SerializationUtils.createNewUrlClassLoader(sessionId);
			sessionToClassLoaderMap.put(sessionId, classLoader);
		}

		Agent agent = null;
		try {
			agent = (Agent) SerializationUtils.byteArrayToObject(agentBytes, classLoader);
		} catch (IOException e) {
			throw new DACException(e);
		} catch (ClassNotFoundException e) {
			// Both a missing class and a missing class definition become MissingClassException,
			// carrying the class name extracted from the message, so the caller learns which class
			// could not be resolved.
			throw new MissingClassException(SerializationUtils.extractClassName(e.getMessage()));
		} catch (NoClassDefFoundError e) {
			throw new MissingClassException(SerializationUtils.extractClassName(e.getMessage()));
		}

		localBroker.sendAgent(transactionId, agent, priority);
	}

	@Override
	public void sendClassDef(String sessionId, String className, byte[] classDef) throws DACException {
		// Stores the bytes first; the returned set names the classes the stored definition
		// introduced.
		Set<String> newClasses = SerializationUtils.storeClassDefinition(sessionId, className, classDef);
		List<String> missingClasses = new ArrayList<String>();

		// Always builds a fresh loader after storing and replaces the cached one, so later
		// deserializations for the session use a loader created after the new files exist.
		URLClassLoader classLoader = SerializationUtils.createNewUrlClassLoader(sessionId);
		sessionToClassLoaderMap.put(sessionId, classLoader);

		// Loads each new class as a check; every class that cannot be found is collected so all of
		// them are reported in one exception.
		for (String newClassName: newClasses) {
			try {
				classLoader.loadClass(newClassName);
			} catch (ClassNotFoundException e) {
				missingClasses.add(newClassName);
			}
		}

		if (missingClasses.size() > 0) {
			throw new MissingClassException(missingClasses);
		}
	}

	@Override
	public byte[] getClassDef(String sessionId, String className) throws DACException {
		try {
			return SerializationUtils.loadClassDef(className, sessionToClassLoaderMap.get(sessionId));
		} catch (IOException e) {
			throw new DACException(e);
		}
	}

	@Override
	public byte[] getSessionJar(String sessionId) throws DACException {
		File jarFile;

		// Locks the existence check and jar creation together, so two concurrent calls do not both
		// write the same jar file; the read below runs outside the lock.
		synchronized (this) {
			// The jar sits beside the session directory under the class repository, which defaults
			// to ".sessions", as sessionId + ".jar".
			jarFile = new File(System.getProperty(
				AgentReceiver.CLASS_REPOSITORY_PROP,
				".sessions") + File.separator + sessionId + ".jar");

			if (!jarFile.exists()) {

				try {
					List<File> files = listSessionFiles(sessionId);

					// in case of Agent has been sent only
					if (files.size() == 0) {
						// Returns null rather than an empty jar when no class files were stored
						// for the session.
						return null;
					}

					// The offset trims the repository path from each entry name; for a jar at
					// "/r/s.jar" (length 8) the offset is 5, so the file "/r/s/a/B.class" becomes
					// the entry "a/B.class".
					createJarArchive(jarFile, files, jarFile.getAbsolutePath().length() - 3);
				} catch (IOException e) {
					throw new DACException(e);
				}
			}
		}

		try {
			InputStream is = jarFile.toURI().toURL().openStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] buffer = new byte[3000];
			int read;
			// Copies the file in 3000-byte chunks until read returns -1; a read of 0 writes
			// nothing and loops again.
			do {
				read = is.read(buffer, 0, buffer.length);
				if (read > 0) {
					buf.write(buffer, 0, read);
				}

			} while (read >= 0);

			is.close();
			return buf.toByteArray();
		} catch (IOException e) {
			throw new DACException(e);
		}
	}

	@Override
	public Object[] receiveAgent(long transactionId) throws DACException {
		// The agent is serialized and returned with its session id, so the caller can pick that
		// session's class loader when deserializing.
		Agent agent = localBroker.receiveAgent(transactionId);

		byte[] byteArray = null;
		try {
			byteArray = SerializationUtils.objectToByteArray(agent);
		} catch (IOException e) {
			throw new DACException(e);
		}

		return new Object[] {agent.getSession().getSessionId(), byteArray};
	}

	@Override
	public void putResult(String sessionId, long transactionId, String addresseeIdentString, byte[] resultBytes)
		throws DACException {
		// Same per-session loader lookup and error mapping as sendAgent, applied to a serialized
		// result.
		URLClassLoader classLoader = sessionToClassLoaderMap.get(sessionId);
		if (classLoader == null) {
			classLoader = SerializationUtils.createNewUrlClassLoader(sessionId);
			sessionToClassLoaderMap.put(sessionId, classLoader);
		}

		Object result = null;
		try {
			result = SerializationUtils.byteArrayToObject(resultBytes, classLoader);
		} catch (IOException e) {
			throw new DACException(e);
		} catch (ClassNotFoundException e) {
			throw new MissingClassException(SerializationUtils.extractClassName(e.getMessage()));
		} catch (NoClassDefFoundError e) {
			throw new MissingClassException(SerializationUtils.extractClassName(e.getMessage()));
		}

		localBroker.putResult(transactionId, sessionId, addresseeIdentString, result);
	}

	@Override
	public Object[] receiveAgentByteResults(long transactionId, String recipientIdentString) throws DACException {
		// Serializes the whole result list as one object and pairs it with the transaction's
		// session id.
		Object result = localBroker.receiveAgentResults(transactionId, recipientIdentString);
		byte[] byteArray = null;
		try {
			byteArray = SerializationUtils.objectToByteArray(result);
		} catch (IOException e) {
			throw new DACException(e);
		}

		return new Object[] {localBroker.getSessionId(transactionId), byteArray};
	}

	@Override
	public Object[] receiveAgentByteResults(long transactionId, String recipientIdentString,
		int requiredResults) throws DACException {
		Object result = localBroker.receiveAgentResults(transactionId, recipientIdentString, requiredResults);
		byte[] byteArray = null;
		try {
			byteArray = SerializationUtils.objectToByteArray(result);
		} catch (IOException e) {
			throw new DACException(e);
		}

		return new Object[] {localBroker.getSessionId(transactionId), byteArray};
	}

	@Override
	public BrokerInfo getBrokerInfo() {
		return localBroker.getBrokerInfo();
	}

	@Override
	public int getNumberOfPendingResults(String sessionId) throws DACException {
		return localBroker.getNumberOfPendingResults(sessionId);
	}

	@Override
	public int getNumberOfWaitingAgents(String sessionId) throws DACException {
		return localBroker.getNumberOfWaitingAgents(sessionId);
	}

	@Override
	public List<String> listPendingResults(String sessionId) throws DACException {
		return localBroker.listPendingResults(sessionId);
	}

	@Override
	public List<String> listWaitingAgents(String sessionId) throws DACException {
		return localBroker.listWaitingAgents(sessionId);
	}

	@Override
	public void endSession(String sessionId) throws DACException {
		localBroker.endSession(sessionId);
	}

	public void registerMBean() {
		localBroker.registerMBean();
	}

	/**
	 * Writes each regular file in tobeJared as an entry named by its absolute path from offset on,
	 * with backslashes turned into slashes so entry names are the same on every platform; null,
	 * missing and directory entries are skipped.
	 */
	protected void createJarArchive(File archiveFile, List<File> tobeJared, int offset) throws IOException {
		byte[] buffer = new byte[10240];
		FileOutputStream stream = new FileOutputStream(archiveFile);
		JarOutputStream out = new JarOutputStream(stream, new Manifest());
		for (File aTobeJared : tobeJared) {
			if (aTobeJared == null || !aTobeJared.exists() || aTobeJared.isDirectory()) {
				continue; //just in case...
			}
			JarEntry jarAdd = new JarEntry(aTobeJared.getAbsolutePath().substring(offset).replace('\\', '/'));
			jarAdd.setTime(aTobeJared.lastModified());
			out.putNextEntry(jarAdd);
			FileInputStream in = new FileInputStream(aTobeJared);
			while (true) {
				// Copies through a 10 KB buffer until read returns 0 or -1.
				int nRead = in.read(buffer, 0, buffer.length);
				if (nRead <= 0) {
					break;
				}
				out.write(buffer, 0, nRead);
			}
			in.close();
		}
		// Closes the jar stream before the file stream so the jar's trailing data is written
		// first.
		out.close();
		stream.close();
	}

	private List<File> listSessionFiles(String sessionId) {
		List<File> toReturn = new ArrayList<File>();
		// Collects every file under the session's directory in the class repository, recursing
		// into subdirectories.
		File dir = new File(System.getProperty(
			AgentReceiver.CLASS_REPOSITORY_PROP,
			".sessions") + File.separator + sessionId);
		addFilesToReturn(dir, toReturn);
		return toReturn;
	}

	private void addFilesToReturn(File dir, List<File> toReturn) {
		// listFiles returns null for a missing directory, which leaves the list empty.
		if (dir.listFiles() != null) {
			for (File file: dir.listFiles()) {
				if (file.isDirectory()) {
					addFilesToReturn(file, toReturn);
				} else {
					toReturn.add(file);
				}
			}
		}
	}
}
