/*
 * Stand-in for the cajo library, over the JDK's java.rmi: an object with the given interfaces
 * whose every call runs the method of the same name and parameter types on the item bound at
 * //host:port/name, in that item's JVM.
 */
package gnu.cajo.utils.extra;

import gnu.cajo.invoke.ItemInvoker;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;

public final class TransparentItemProxy {
	private TransparentItemProxy() {
	}

	/**
	 * @throws java.rmi.ConnectException when nothing listens at the URL
	 */
	public static Object getItem(String url, Class[] interfaces) throws RemoteException, NotBoundException {
		int colon = url.indexOf(':', 2);
		int slash = url.indexOf('/', colon);
		final ItemInvoker item = (ItemInvoker) LocateRegistry.getRegistry(url.substring(2, colon),
			Integer.parseInt(url.substring(colon + 1, slash))).lookup(url.substring(slash + 1));
		return Proxy.newProxyInstance(interfaces[0].getClassLoader(), interfaces, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
				if (method.getDeclaringClass() == Object.class) {
					return method.invoke(item, args);
				}
				return item.invoke(method.getName(), method.getParameterTypes(), args);
			}
		});
	}
}
