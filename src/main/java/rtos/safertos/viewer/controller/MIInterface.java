package rtos.safertos.viewer.controller;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.cdt.debug.mi.core.MIException;
import org.eclipse.cdt.debug.mi.core.MIPlugin;
import org.eclipse.cdt.debug.mi.core.MISession;

/** Reads expressions and memory of the target through the MI session of the current debug launch.
 * The last instance created is the default.
 */
public class MIInterface {
	/** The value in GDB's answer: the first hex number, else the leading decimal. */
	private static final Pattern xValuePattern = Pattern.compile("0x[0-9a-fA-F]+|^\\d+");
	private static final int iBytesPerWord = 4;

	private static MIInterface xDefault = null;
	/** Little-endian until a task name read in big-endian order says otherwise. */
	private boolean bLittleEndian = true;

	public MIInterface() {
		xDefault = this;
	}

	public static MIInterface getDefault() {
		return xDefault;
	}

	/** Drops the default interface. */
	public static void dispose() {
		xDefault = null;
	}

	private Map<String, Object> prvPostCommand(String sCommand) throws MIException {
		MISession xSession = MIPlugin.getDefault().getSession();
		if (xSession == null)
			throw new MIException("No debug session");
		return xSession.postCommand(sCommand);
	}

	/**
	 * @param sExpression C expression in the terms of the target's program.
	 * @return the value GDB gives for the expression.
	 * @throws MIException if GDB rejects the expression or its value is not a number.
	 */
	public long lEvaluateExpression(String sExpression) throws MIException {
		String sValue = (String) prvPostCommand("-data-evaluate-expression \""
				+ sExpression.replace("\\", "\\\\").replace("\"", "\\\"") + "\"").get("value");
		Matcher xMatch = xValuePattern.matcher(sValue);
		if (!xMatch.find())
			throw new MIException("Not a number: " + sValue);
		return Long.decode(xMatch.group());
	}

	public int iEvaluateExpression(String sExpression) throws MIException {
		return (int) lEvaluateExpression(sExpression);
	}

	/**
	 * @param lAddress Start of the memory to read.
	 * @param iBytes Number of bytes, rounded up to whole 4-byte words.
	 * @return each word as "0x" and eight hex digits, the words joined by ",".
	 */
	public String sGetMemory(long lAddress, int iBytes) throws MIException {
		int iWords = (iBytes + iBytesPerWord - 1) / iBytesPerWord;
		Map<String, Object> xResults = prvPostCommand("-data-read-memory " + lAddress + " x " + iBytesPerWord + " 1 " + iWords);
		StringBuilder sMemory = new StringBuilder();
		for (Object xRow : (List<?>) xResults.get("memory")) {
			for (Object sWord : (List<?>) ((Map<?, ?>) xRow).get("data")) {
				if (sMemory.length() > 0)
					sMemory.append(',');
				sMemory.append(String.format("0x%08x", Long.decode((String) sWord)));
			}
		}
		return sMemory.toString();
	}

	public void setLittleEndian(boolean bValue) {
		bLittleEndian = bValue;
	}

	public boolean isLittleEndian() {
		return bLittleEndian;
	}
}
