// Stand-in for the agent's message step.
package valvadex.lang.step;

public class MessageStep {
	public int hash, start_time;
	public String desc;
}
