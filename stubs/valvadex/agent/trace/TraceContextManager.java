// Stand-in for the agent's running transactions.
package valvadex.agent.trace;

public class TraceContextManager {
	public static final ThreadLocal<TraceContext> LOCAL = new ThreadLocal<TraceContext>();

	public static TraceContext getLocalContext() {
		return LOCAL.get();
	}
}
