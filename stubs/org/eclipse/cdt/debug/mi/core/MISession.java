/* Stand-in for the CDT's GDB/MI layer (not served by any registry): runs GDB with "-i mi" on a
 * program, posts MI commands one at a time, parses their result records, and reports *stopped. */
package org.eclipse.cdt.debug.mi.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class MISession {
	/** Result record queued when GDB's output ends. */
	private static final String sGdbGone = "^error,msg=\"GDB has exited\"";
	private final Process xGdb;
	private final PrintWriter xCommands;
	private final BlockingQueue<String> xResultRecords = new LinkedBlockingQueue<String>();
	private final BlockingQueue<String> xStopRecords = new LinkedBlockingQueue<String>();

	public MISession(String sProgram) throws MIException {
		try {
			xGdb = new ProcessBuilder("gdb", "-q", "-nx", "-i", "mi", sProgram).redirectErrorStream(true).start();
		} catch (IOException e) {
			throw new MIException(e.getMessage());
		}
		xCommands = new PrintWriter(xGdb.getOutputStream(), true);
		Thread xReader = new Thread(() -> {
			try (BufferedReader xOut = new BufferedReader(new InputStreamReader(xGdb.getInputStream()))) {
				for (String sLine; (sLine = xOut.readLine()) != null; ) {
					if (sLine.startsWith("^"))
						xResultRecords.add(sLine);
					else if (sLine.startsWith("*stopped"))
						xStopRecords.add(sLine);
				}
			} catch (IOException e) {
				// The output ends as GDB does.
			}
			xResultRecords.add(sGdbGone);
			xStopRecords.add(sGdbGone);
		}, "GDB/MI reader");
		xReader.setDaemon(true);
		xReader.start();
	}

	/** Posts one MI command and waits for its result record.
	 * @return the results of a ^done or ^running record, by name.
	 * @throws MIException carrying GDB's message on ^error.
	 */
	public synchronized Map<String, Object> postCommand(String sCommand) throws MIException {
		String sRecord;
		xCommands.println(sCommand);
		try {
			sRecord = xResultRecords.poll(30, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			sRecord = null;
		}
		if (sRecord == null)
			throw new MIException("No answer from GDB to " + sCommand);
		if (sRecord == sGdbGone)
			xResultRecords.add(sRecord); // for every later command too
		Map<String, Object> xResults = parseRecord(sRecord);
		if (sRecord.startsWith("^error"))
			throw new MIException((String) xResults.get("msg"));
		return xResults;
	}

	/** Blocks until the target stops.
	 * @return the reason GDB gives for the stop.
	 */
	public String waitForStop() throws MIException {
		try {
			String sRecord = xStopRecords.take();
			if (sRecord == sGdbGone) {
				xStopRecords.add(sRecord);
				throw new MIException("GDB has exited");
			}
			return (String) parseRecord(sRecord).get("reason");
		} catch (InterruptedException e) {
			throw new MIException(e.getMessage());
		}
	}

	/** Ends GDB, and with it the program it runs. */
	public void terminate() {
		xGdb.destroy();
	}

	/** Parses the results that follow the record's class, e.g. ^done,value="20". */
	static Map<String, Object> parseRecord(String sRecord) {
		int[] iPos = { sRecord.indexOf(',') };
		if (iPos[0] < 0)
			return new LinkedHashMap<String, Object>();
		iPos[0]++;
		return parseResults(sRecord, iPos, '\n');
	}

	private static Map<String, Object> parseResults(String s, int[] iPos, char cEnd) {
		Map<String, Object> xResults = new LinkedHashMap<String, Object>();
		while (iPos[0] < s.length() && s.charAt(iPos[0]) != cEnd) {
			int iEquals = s.indexOf('=', iPos[0]);
			String sName = s.substring(iPos[0], iEquals);
			iPos[0] = iEquals + 1;
			xResults.put(sName, parseValue(s, iPos));
			if (iPos[0] < s.length() && s.charAt(iPos[0]) == ',')
				iPos[0]++;
		}
		iPos[0]++;
		return xResults;
	}

	private static Object parseValue(String s, int[] iPos) {
		char c = s.charAt(iPos[0]++);
		if (c == '{')
			return parseResults(s, iPos, '}');
		if (c == '[') {
			List<Object> xList = new ArrayList<Object>();
			while (s.charAt(iPos[0]) != ']') {
				if (Character.isLetter(s.charAt(iPos[0])))
					iPos[0] = s.indexOf('=', iPos[0]) + 1;
				xList.add(parseValue(s, iPos));
				if (s.charAt(iPos[0]) == ',')
					iPos[0]++;
			}
			iPos[0]++;
			return xList;
		}
		StringBuilder sValue = new StringBuilder();
		for (c = s.charAt(iPos[0]++); c != '"'; c = s.charAt(iPos[0]++)) {
			if (c == '\\') {
				c = s.charAt(iPos[0]++);
				c = (c == 'n') ? '\n' : (c == 't') ? '\t' : c;
			}
			sValue.append(c);
		}
		return sValue.toString();
	}
}
