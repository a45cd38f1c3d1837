// Starts the stand-in hosts on loopback for the tests and the start command: the stand-in web
// services (standin.web.WebServer) and the stand-in TV (standin.tv.TvServer). They stand in for
// servers and a TV that this machine does not have.
package standin;

public final class StandIns {

	private StandIns() {
	}

	/** Starts every stand-in host once per JVM; later calls do nothing. */
	public static synchronized void start() {
		standin.web.WebServer.start();
		standin.tv.TvServer.start();
	}
}
