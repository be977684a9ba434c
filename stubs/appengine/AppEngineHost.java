/*
 * Stand-in for Google App Engine's servlet host, which cannot be had here: it serves
 * GarroRexServlet at /garrorex on the port given as the argument (default 8080) with embedded
 * Jetty, and does nothing more. Start it with the project's classes on the system class path, as
 * App Engine has the application's classes on the class path that GClassLoader's parent sees.
 */
package appengine;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.garrorex.worker.GarroRexServlet;

public final class AppEngineHost {
	private AppEngineHost() {
	}

	public static Server start(int port) throws Exception {
		Server server = new Server(port);
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(GarroRexServlet.class, "/garrorex");
		server.setHandler(context);
		server.start();
		return server;
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		Server server = start(port);
		System.out.println("Serving GarroRexServlet at http://localhost:" + port + "/garrorex");
		server.join();
	}
}
