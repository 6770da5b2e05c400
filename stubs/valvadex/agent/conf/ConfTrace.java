// Stand-in for the agent's trace options.
package valvadex.agent.conf;

import java.util.Arrays;
import java.util.HashSet;

import valvadex.agent.Configure;

public class ConfTrace {
	public static boolean trace_kafka_group_id_enabled = Configure.getInstance().getBoolean("trace_kafka_group_id_enabled", false);
	public static String trace_kafka_name_consumer = System.getProperty("trace_kafka_name_consumer", "kafka-consumer");
	public static Keys trace_http_header_ignore_keys = new Keys(System.getProperty("trace_http_header_ignore_keys", "").split(","));

	public static class Keys extends HashSet<String> {
		public Keys(String... keys) {
			super(Arrays.asList(keys));
		}

		public boolean hasKey(String key) {
			return contains(key);
		}
	}
}
