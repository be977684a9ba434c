/*
 * Stand-in for the cajo library, over the JDK's java.rmi: binds an item under a name in the RMI
 * registry on the port set by Remote.config, so that it is reached at //host:port/name.
 */
package gnu.cajo.utils;

import gnu.cajo.invoke.Remote;

import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.HashMap;
import java.util.Map;

public final class ItemServer {
	// a registry, once created, stays for this JVM: a later bind on its port reuses it
	private static final Map<Integer, Registry> registries = new HashMap<Integer, Registry>();

	private ItemServer() {
	}

	public static synchronized Remote bind(Object item, String name) throws RemoteException {
		int port = Remote.getServerPort();
		Registry registry = registries.get(port);
		if (registry == null) {
			registry = LocateRegistry.createRegistry(port);
			registries.put(port, registry);
		}
		Remote remote = new Remote(item);
		registry.rebind(name, remote);
		return remote;
	}
}
