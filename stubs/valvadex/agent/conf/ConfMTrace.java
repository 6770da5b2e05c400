// Stand-in for the agent's multi-transaction options.
package valvadex.agent.conf;

import valvadex.agent.Configure;

public class ConfMTrace {
	private static final Configure conf = Configure.getInstance();
	public static final String _trace_mtrace_poid_key = "mtrace_poid";
	public static final String _trace_mtrace_caller_key = "mtrace_caller";
	public static final String _trace_mtrace_spec_key1 = "mtrace_spec1";
	public static boolean mtrace_enabled = conf.getBoolean("mtrace_enabled", false);
	public static boolean mtid_mtrace_enabled = conf.getBoolean("mtid_mtrace_enabled", true);
	public static boolean stat_mtrace_enabled = conf.getBoolean("stat_mtrace_enabled", true);
	public static boolean mtrace_alltx_enabled = conf.getBoolean("mtrace_alltx_enabled", false);
	public static int mtrace_rate = Integer.getInteger("mtrace_rate", 100);
	public static String custom_trace_header_key = System.getProperty("custom_trace_header_key", "");
	public static boolean _custom_trace_header_enabled = custom_trace_header_key.length() > 0;
}
