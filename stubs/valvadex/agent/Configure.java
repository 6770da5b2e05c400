// Stand-in for the agent's options: system properties.
package valvadex.agent;

public class Configure {
	public static Configure getInstance() {
		return new Configure();
	}

	public boolean getBoolean(String name, boolean def) {
		return Boolean.parseBoolean(System.getProperty(name, String.valueOf(def)));
	}
}
