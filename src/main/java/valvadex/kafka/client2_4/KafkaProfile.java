/*
 * Turns Kafka record headers into trace data on the consume side and writes trace ids into
 * outgoing headers on the produce side. recvKafkaHeader copies the headers into a map, optionally
 * records them as a KAFKA-HEADERS message step, and, when multi-transaction tracing is on, loads
 * caller ids from configured header keys into the context and assigns its mtid once via createId.
 * sendKafkaHeader adds the POID, spec and caller keys from the thread's current context.
 * KAFKA_GROUP_ID is a per-thread slot that the consumer weaving reads when group id tracing is
 * enabled.
 */
package valvadex.kafka.client2_4;

import java.util.HashMap;
import java.util.Map;

import org.apache.kafka.common.header.Headers;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.agent.trace.TraceHttpc;
import valvadex.lang.step.MessageStep;
import valvadex.util.HashUtil;
import valvadex.util.KeyGen;
import valvadex.util.StringUtil;

public class KafkaProfile {

	public static final ThreadLocal<String> KAFKA_GROUP_ID = new ThreadLocal<String>();

	public static void recvKafkaHeader(TraceContext ctx, String topic, Headers headers) {
		if (ctx == null)
			return;

		Configure conf = Configure.getInstance();
		boolean trace_kafka_header_enabled = conf.getBoolean("trace_kafka_header_enabled", false);

		// Headers are parsed only when at least one of the two uses of the map below is enabled.
		if (!trace_kafka_header_enabled && !ConfMTrace.mtrace_enabled)
			return;

		final Map<String, String> mapHeader = new HashMap<String, String>();
		if (headers != null) {
			// A later header with an already seen key overwrites the earlier value; null values
			// become the text "null", and values over 1024 bytes keep only their first 1024 bytes,
			// decoded with the platform default charset.
			headers.forEach((h) -> {
				int len = 0;
				try {
					byte[] b = h.value();
					if (b == null) {
						mapHeader.put(h.key(), "null");
						return;
					}
					len = b.length;
					if (len > 1024) {
						mapHeader.put(h.key(), new String(b, 0, 1024));
					} else {
						mapHeader.put(h.key(), new String(b));
					}
				} catch (Exception e) {
					// If reading or decoding fails, the value becomes its byte length, or
					// "byte[0]" when value() itself threw before len was set.
					mapHeader.put(h.key(), "byte[" + len + "]");
				}
			});
		}

		if (trace_kafka_header_enabled) {
			final int start_time = ctx.getElapsedTime();
			final int hash = HashUtil.hash("KAFKA-HEADERS");

			DataTextAgent.MESSAGE.add(hash, "KAFKA-HEADERS");
			final MessageStep step = new MessageStep();
			step.hash = hash;
			step.start_time = start_time;
			StringBuilder vb = new StringBuilder();

			// The map is a HashMap, so lines come out in no fixed order; keys in the ignore list
			// are written with "#" instead of their value.
			for (String key : mapHeader.keySet()) {
				vb.append(key).append("=");
				if (!ConfTrace.trace_http_header_ignore_keys.hasKey(key)) {
					vb.append(StringUtil.limiting(mapHeader.get(key), 1024)).append("\n");
				} else {
					vb.append("#\n");
				}
			}
			step.desc = vb.toString();
			ctx.profile.add(step);
		}

		if (ConfMTrace.mtrace_enabled) {
			String poid = mapHeader.get(ConfMTrace._trace_mtrace_poid_key);
			if (poid != null) {
				ctx.setCallerPOID(poid);
				if (ConfMTrace.mtid_mtrace_enabled) {
					String caller = mapHeader.get(ConfMTrace._trace_mtrace_caller_key);
					if (caller != null) {
						ctx.setTransferMTID_CALLERTX(caller);
					}
				}
				if (ConfMTrace.stat_mtrace_enabled) {
					String spec = mapHeader.get(ConfMTrace._trace_mtrace_spec_key1);
					if (spec != null && spec.length() > 0) {
						ctx.setTransferSPEC_URL1(spec);
					}
				}
			}
			if (ConfMTrace._custom_trace_header_enabled) {
				String custid = mapHeader.get(ConfMTrace.custom_trace_header_key);
				if(custid != null) {
					ctx.customTrace(custid);
				}
			}

			// The flag makes mtid get built only once per context, even if more headers are
			// received later.
			if (!ctx.mtid_build_checked) {
				ctx.mtid = createId();
				ctx.mtid_build_checked = true;
			}
		}
	}

	static long createId() {
		if (ConfMTrace.mtrace_rate <= 0)
			return 0L;
		if (ConfMTrace.mtrace_alltx_enabled) {
			return KeyGen.next();
		}
		long next = KeyGen.next();
		// sample by rate (percent) using two digits of the generated key
		if (Math.abs(next / 100 % 100) < ConfMTrace.mtrace_rate)
			return next;
		else
			return 0L;
	}

	/**
	 * inject trace context into the kafka headers for multi-transaction tracing
	 * 
	 * @param headers the outgoing record headers
	 * @return the caller step id, or 0 if none was issued.
	 */
	public static long sendKafkaHeader(Headers headers) {

		long stepId = 0L;
		try {
			if (ConfMTrace.mtrace_enabled) {
				final TraceContext ctx = TraceContextManager.getLocalContext();
				if (ctx != null) {

					TraceHttpc.setRatedMtraceKey(ctx);
					// The POID key is added for every context found, while the spec and caller
					// keys depend on their own flags, and the caller key also needs a nonzero
					// mtid.
					headers.add(ConfMTrace._trace_mtrace_poid_key, TraceContext.transferPOID().getBytes());

					if (ConfMTrace.stat_mtrace_enabled) {
						headers.add(ConfMTrace._trace_mtrace_spec_key1, ctx.transferSPEC_URL1().getBytes());
					}
					if (ConfMTrace.mtid_mtrace_enabled && ctx.mtid != 0) {
						stepId = TraceContext.getNextCallerStepId();
						headers.add(ConfMTrace._trace_mtrace_caller_key, ctx.transferMTID_CALLERTX(stepId).getBytes());
					}
				}
			}
		} catch (Throwable e) {
			// Any failure is logged and swallowed so the send can proceed; stepId keeps whatever
			// was assigned, so it is 0 if the failure came first.
			Logger.println("A134", 10, e);
		}
		return stepId;
	}

}
