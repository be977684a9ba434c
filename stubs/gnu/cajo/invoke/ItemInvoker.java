/*
 * Stand-in for the cajo library: the remote interface through which Remote serves its item.
 */
package gnu.cajo.invoke;

public interface ItemInvoker extends java.rmi.Remote {
	Object invoke(String method, Class<?>[] parameterTypes, Object[] args) throws Exception;
}
