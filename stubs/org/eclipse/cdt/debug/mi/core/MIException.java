/* Stand-in for the CDT's GDB/MI layer (not served by any registry): the error of an MI command,
 * carrying GDB's message. */
package org.eclipse.cdt.debug.mi.core;

public class MIException extends Exception {
	private static final long serialVersionUID = 1L;

	public MIException(String sMessage) {
		super(sMessage);
	}
}
