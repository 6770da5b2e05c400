// Stand-in for the agent's transaction start and end.
package valvadex.agent.api.trace;

import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.step.MessageStep;

public class TxTrace {
	public static TraceContext startTx(String name) {
		TraceContext ctx = new TraceContext(name);
		TraceContextManager.LOCAL.set(ctx);
		return ctx;
	}

	public static void endTx(TraceContext ctx, Throwable error) {
		if (ctx == null)
			return;
		ctx.error = error;
		TraceContextManager.LOCAL.remove();
		String tx = "tx " + ctx.name + " elapsed=" + ctx.getElapsedTime() + " error=" + error + " txid=" + ctx.txid + " mtid=" + ctx.mtid
				+ " caller=" + ctx.caller_poid + "/" + ctx.caller_txid + "/" + ctx.caller_step + " spec=" + ctx.spec + " custom=" + ctx.custom_id;
		for (MessageStep step : ctx.profile)
			tx += "\n" + DataTextAgent.MESSAGE.get(step.hash) + ":\n" + step.desc;
		System.out.println(tx);
	}
}
