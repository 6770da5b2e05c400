// Stand-in for the agent's log.
package valvadex.agent;

public class Logger {
	public static void println(String id, int interval, Throwable t) {
		System.err.println("[" + id + "] " + t);
	}
}
