// Stand-in for the agent's consume suppression.
package valvadex.agent.trace;

public class KafkaConsumeSuppress {
	public static boolean isSuppressed() {
		return TraceContextManager.getLocalContext() != null;
	}
}
