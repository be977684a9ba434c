/*
 * Stand-in for the cajo library (not served by the Maven registry), over the JDK's java.rmi.
 * Remote serves one item: each call names a method and its parameter types, and runs that method
 * of the item in this JVM. Only what GarroRex calls is here.
 */
package gnu.cajo.invoke;

import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

public final class Remote extends UnicastRemoteObject implements ItemInvoker {
	private static final long serialVersionUID = 1L;

	private static String serverHost;
	private static int serverPort;
	private static String clientHost;
	private static int clientPort;

	private final transient Object item;

	/**
	 * Sets where the next bound item listens (a null host: this machine's default) and where
	 * clients reach it (a null host or port 0: the same as the server's).
	 */
	public static synchronized void config(String serverHost, int serverPort, String clientHost,
			int clientPort) {
		Remote.serverHost = serverHost;
		Remote.serverPort = serverPort;
		Remote.clientHost = clientHost;
		Remote.clientPort = clientPort;
		String host = getClientHost();
		if (host != null) {
			// the host that the stubs handed to clients connect to
			System.setProperty("java.rmi.server.hostname", host);
		}
	}

	public static synchronized int getServerPort() {
		return serverPort;
	}

	public static synchronized String getClientHost() {
		if (clientHost != null) {
			return clientHost;
		}
		if (serverHost != null) {
			return serverHost;
		}
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			return null;
		}
	}

	public static synchronized int getClientPort() {
		return clientPort != 0 ? clientPort : serverPort;
	}

	public Remote(Object item) throws RemoteException {
		super(getServerPort());
		this.item = item;
	}

	public Object invoke(String method, Class<?>[] parameterTypes, Object[] args) throws Exception {
		try {
			return item.getClass().getMethod(method, parameterTypes).invoke(item, args);
		} catch (InvocationTargetException e) {
			// the item's own exception reaches the caller as itself
			if (e.getCause() instanceof Error) {
				throw (Error) e.getCause();
			}
			throw (Exception) e.getCause();
		}
	}
}
