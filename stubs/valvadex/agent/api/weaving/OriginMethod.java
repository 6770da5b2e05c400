// Stand-in for the agent's call of the woven method's body.
package valvadex.agent.api.weaving;

import java.util.function.Supplier;

public class OriginMethod {
	public static final ThreadLocal<Supplier<?>> BODY = new ThreadLocal<Supplier<?>>();

	public static Object call() {
		return BODY.get().get();
	}
}
