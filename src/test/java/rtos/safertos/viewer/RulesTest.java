/*
 * Checks DataItem's string readers and MIInterface's reading of GDB. One test turns words into
 * names in each byte order, one shows that reading a big-endian name changes the byte order held
 * by the default interface, and one runs GDB on target/board to check expression values, errors
 * and memory layout.
 */
package rtos.safertos.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import org.eclipse.cdt.debug.mi.core.MIException;
import org.eclipse.cdt.debug.mi.core.MIPlugin;
import org.eclipse.cdt.debug.mi.core.MISession;
import org.junit.After;
import org.junit.Test;

import rtos.safertos.viewer.controller.MIInterface;
import rtos.safertos.viewer.model.DataItem;

/** DataItem's string readers and MIInterface's reading of GDB. */
public class RulesTest {
	@After
	public void vDropInterface() {
		// new MIInterface() becomes the default, so dropping it keeps one test's interface and
		// byte order from leaking into the next.
		MIInterface.dispose();
	}

	@Test
	public void stringReadersReadWholeWordsInEitherByteOrder() {
		assertEquals("Task1", DataItem.sReadStringFromBuffer("0x6b736154,0x00000031").trim());
		assertEquals("Task1", DataItem.sReadStringFromBufferBigEndian("0x5461736b,0x31000000"));
	}

	@Test
	public void idleReadInBigEndianOrderSwitchesStringsToBigEndian() {
		MIInterface xInterface = new MIInterface();
		DataItem xName = new DataItem("pcTaskName", "Task Name", DataItem.TYPE_STRING);
		xName.setOffset(0);
		xName.setValue("0x49444c45,0x00000000", 100);
		assertFalse(xInterface.isLittleEndian());
		assertEquals("IDLE", xName.getValueToDisplay(false, false));
	}

	@Test
	public void interfaceParsesGdbValuesAndMemoryAndRaisesItsErrors() throws Exception {
		MISession xSession = MIPlugin.getDefault().createSession("target/board");
		try {
			MIInterface xInterface = new MIInterface();
			assertEquals(28, xInterface.iEvaluateExpression("sizeof(xList)"));
			long lTasks = xInterface.lEvaluateExpression("&xTasks[0]");
			// Consecutive array elements differ by the element size, so this fixes the board's TCB
			// size at 76 bytes.
			assertEquals(lTasks + 76, xInterface.lEvaluateExpression("&xTasks[1]"));
			assertEquals(lTasks + 52, xInterface.lEvaluateExpression("&(((tskTCB *)" + lTasks + ")->pcTaskName)"));
			assertThrows(MIException.class, () -> xInterface.lEvaluateExpression("xNoSuchSymbol"));
			assertThrows(MIException.class, () -> xInterface.lEvaluateExpression("xTasks[0].pcTaskName"));
			xSession.postCommand("-break-insert vTaskTick");
			xSession.postCommand("-exec-run");
			xSession.waitForStop();
			// Five bytes round up to two words, since (5 + 3) / 4 = 2, and each word is printed as
			// "0x" and eight hex digits.
			assertEquals("0x454c4449,0x00000000", xInterface.sGetMemory(lTasks + 52, 5));
		} finally {
			// Ends GDB even when an assertion fails.
			xSession.terminate();
		}
	}
}
