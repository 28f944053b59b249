/* Stand-in for the CDT's GDB/MI layer (not served by any registry): hands out the MI session that
 * it created for the running launch. */
package org.eclipse.cdt.debug.mi.core;

public class MIPlugin {
	private static final MIPlugin xPlugin = new MIPlugin();
	private MISession xSession = null;

	public static MIPlugin getDefault() {
		return xPlugin;
	}

	/** Starts GDB on the program and makes its session the one of the running launch. */
	public MISession createSession(String sProgram) throws MIException {
		xSession = new MISession(sProgram);
		return xSession;
	}

	/** The session of the running launch, or null when there is none. */
	public MISession getSession() {
		return xSession;
	}
}
