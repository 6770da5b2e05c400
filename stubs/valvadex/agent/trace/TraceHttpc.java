// Stand-in for the agent's outgoing-call tracing.
package valvadex.agent.trace;

import valvadex.util.KeyGen;

public class TraceHttpc {
	public static void setRatedMtraceKey(TraceContext ctx) {
		if (!ctx.mtid_build_checked) {
			ctx.mtid = KeyGen.next();
			ctx.mtid_build_checked = true;
		}
	}
}
