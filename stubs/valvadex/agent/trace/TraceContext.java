// Stand-in for the agent's transaction.
package valvadex.agent.trace;

import java.util.ArrayList;
import java.util.List;

import valvadex.lang.step.MessageStep;
import valvadex.util.KeyGen;

public class TraceContext {
	private static final String POID = Long.toString(KeyGen.next());
	public final long txid = KeyGen.next(), startTime = System.currentTimeMillis();
	public final String name;
	public final List<MessageStep> profile = new ArrayList<MessageStep>();
	public long mtid, caller_txid, caller_step;
	public boolean mtid_build_checked;
	public String caller_poid, spec, custom_id;
	public Throwable error;

	public TraceContext(String name) {
		this.name = name;
	}

	public int getElapsedTime() {
		return (int) (System.currentTimeMillis() - startTime);
	}

	public void setCallerPOID(String poid) {
		caller_poid = poid;
	}

	public String transferMTID_CALLERTX(long step) {
		return mtid + "," + txid + "," + step;
	}

	public void setTransferMTID_CALLERTX(String value) {
		String[] v = value.split(",");
		mtid = Long.parseLong(v[0]);
		caller_txid = Long.parseLong(v[1]);
		caller_step = Long.parseLong(v[2]);
		mtid_build_checked = true;
	}

	public String transferSPEC_URL1() {
		return name;
	}

	public void setTransferSPEC_URL1(String value) {
		spec = value;
	}

	public void customTrace(String id) {
		custom_id = id;
	}

	public static String transferPOID() {
		return POID;
	}

	public static long getNextCallerStepId() {
		return KeyGen.next();
	}
}
