/*
 * Drives the DebugHost window, holding the task and queue tables, the way a user would. Each test
 * opens it on a target program, launches GDB, and pumps the SWT event loop until the tables show
 * what the test expects. The tests check headings, states, colours, sorting, the stack-checking
 * menu item, terminate and relaunch, the ROM build, and tasks leaving the lists. After each test,
 * the launch ends and the test waits until both tables are empty again.
 */
package rtos.safertos.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.eclipse.cdt.debug.mi.core.MIPlugin;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.junit.After;
import org.junit.Test;

import host.DebugHost;

/** Both views used as a user uses them: in the host's window, with GDB on the board stand-in. */
public class ViewerJobsTest {
	private final Display display = Display.getDefault();
	private DebugHost xHost;
	private Table xTasks;
	private Table xQueues;

	private void vOpen(String sBoard) throws Exception {
		xHost = new DebugHost(display, "target/" + sBoard);
		// This relies on DebugHost's creation order: child 0 is the button row and child 1 is the
		// sash, whose Groups each hold one Table.
		SashForm xViews = (SashForm) xHost.shell.getChildren()[1];
		xTasks = (Table) ((Group) xViews.getChildren()[0]).getChildren()[0];
		xQueues = (Table) ((Group) xViews.getChildren()[1]).getChildren()[0];
	}

	/** Opens the window, launches, and waits for the first stop to be shown. */
	private void vLaunch(String sBoard, int iTasks) throws Exception {
		vOpen(sBoard);
		xHost.vDebug();
		// Each board registers three queues, so a full first stop shows three queue rows.
		vWaitFor(() -> xQueues.getItemCount() == 3 && xTasks.getItemCount() == iTasks);
	}

	@After
	public void vClose() throws Exception {
		xHost.vTerminate();
		// The views remove their columns only once they handle TERMINATE, so this wait keeps the
		// next test from seeing stale tables. Disposing the shell calls vTerminate again, which
		// then does nothing because the session is already null.
		vWaitFor(() -> xTasks.getColumnCount() + xQueues.getColumnCount() == 0);
		xHost.shell.dispose();
	}

	/**
	 * Polls the condition and dispatches one pending UI event per pass. It sleeps 10 ms only when
	 * no event was waiting, and fails the test after 20 seconds.
	 */
	private void vWaitFor(BooleanSupplier xCondition) throws InterruptedException {
		long lEnd = System.currentTimeMillis() + 20000;
		while (!xCondition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < lEnd);
			if (!display.readAndDispatch())
				Thread.sleep(10);
		}
	}

	/**
	 * Waits a fixed time while still dispatching events; vPump(300) keeps the loop running for 300
	 * ms.
	 */
	private void vPump(long lMillis) throws InterruptedException {
		long lEnd = System.currentTimeMillis() + lMillis;
		vWaitFor(() -> System.currentTimeMillis() > lEnd);
	}

	private static TableItem xRow(Table xTable, String sName) {
		for (TableItem xItem : xTable.getItems())
			if (xItem.getText(0).trim().equals(sName))
				return xItem;
		// fail throws, so the return below only satisfies the compiler.
		fail("no row " + sName);
		return null;
	}

	private static int iColumn(Table xTable, String sHeading) {
		for (int i = 0; i < xTable.getColumnCount(); i++)
			if (xTable.getColumn(i).getText().trim().equals(sHeading))
				return i;
		fail("no column " + sHeading);
		return -1;
	}

	private static String sCell(Table xTable, String sName, String sHeading) {
		return xRow(xTable, sName).getText(iColumn(xTable, sHeading)).trim();
	}

	private static List<String> listNames(Table xTable) {
		List<String> listNames = new ArrayList<String>();
		for (TableItem xItem : xTable.getItems())
			listNames.add(xItem.getText(0).trim());
		return listNames;
	}

	private Color xColour(int iColour) {
		return display.getSystemColor(iColour);
	}

	private void vClickHeader(Table xTable, String sHeading) {
		// A Selection event on a TableColumn runs ColumnViewerSorter's listener, just as a header
		// click does.
		xTable.getColumn(iColumn(xTable, sHeading)).notifyListeners(SWT.Selection, new Event());
	}

	private void vResumeToNextStop() throws Exception {
		// The first wait sees the resume shown as a grey IDLE row, and the second sees the next
		// stop repaint it. Without both, the check could pass on the old stop.
		xHost.vResume();
		vWaitFor(() -> xRow(xTasks, "IDLE").getForeground(0).equals(xColour(SWT.COLOR_GRAY)));
		vWaitFor(() -> !xRow(xTasks, "IDLE").getForeground(0).equals(xColour(SWT.COLOR_GRAY)));
	}

	@Test
	public void viewsStayEmptyUntilTheTargetStops() throws Exception {
		vOpen("board");
		assertEquals(0, xTasks.getColumnCount());
		// Launch fires CREATE and RESUME, but the tables fill only when the stop sends SUSPEND.
		xHost.vDebug();
		vPump(300);
		// Columns and rows alike stay absent until that stop.
		assertEquals(0, xTasks.getItemCount() + xTasks.getColumnCount() + xQueues.getItemCount() + xQueues.getColumnCount());
		vWaitFor(() -> xTasks.getItemCount() == 7);
	}

	@Test
	public void taskTableShowsEveryTaskWithItsState() throws Exception {
		vLaunch("board", 7);
		List<String> listHeadings = new ArrayList<String>();
		for (TableColumn xColumn : xTasks.getColumns())
			listHeadings.add(xColumn.getText().trim());
		assertEquals(List.of("Task Name", "Priority", "Stack Limit", "Top of Stack", "State", "Event Object", "~Free Stack"), listHeadings);
		assertEquals("RUNNING", sCell(xTasks, "Task1", "State"));
		// Only the running task's row is green; the others stay white.
		assertEquals(xColour(SWT.COLOR_GREEN), xRow(xTasks, "Task1").getBackground(0));
		assertEquals("READY", sCell(xTasks, "IDLE", "State"));
		assertEquals("0", sCell(xTasks, "IDLE", "Priority"));
		assertEquals("BLOCKED", sCell(xTasks, "Rx", "State"));
		assertEquals("DELAYING", sCell(xTasks, "Delay", "State"));
		assertEquals("SUSPENDED", sCell(xTasks, "Susp", "State"));
		assertEquals("BLOCKED", sCell(xTasks, "TxWait", "State"));
		// Free stack reads "Off" until stack checking is turned on from the menu.
		assertEquals("Off", sCell(xTasks, "IDLE", "~Free Stack"));
		assertTrue(sCell(xTasks, "IDLE", "Stack Limit").matches("0x[0-9a-f]{8}"));
		assertEquals(xColour(SWT.COLOR_WHITE), xRow(xTasks, "IDLE").getBackground(0));
	}

	@Test
	public void eventObjectNamesTheQueueOnTheFirstStop() throws Exception {
		vLaunch("board", 7);
		// The event object is named on the very first stop because QueueStore reads the registry
		// itself when it holds no queues yet.
		assertEquals("RxQueue", sCell(xTasks, "Rx", "Event Object"));
		assertEquals("TxQueue", sCell(xTasks, "TxWait", "Event Object"));
		assertEquals("None", sCell(xTasks, "Delay", "Event Object"));
	}

	@Test
	public void toggleStackCheckingShowsFreeStackThenOff() throws Exception {
		vLaunch("board", 7);
		Menu xMenu = xTasks.getMenu();
		// Show is sent first, as opening the menu would, before its first item is read.
		xMenu.notifyListeners(SWT.Show, new Event());
		assertEquals("Toggle Stack Checking", xMenu.getItem(0).getText());
		xMenu.getItem(0).notifyListeners(SWT.Selection, new Event());
		assertEquals("184", sCell(xTasks, "Task2", "~Free Stack"));
		assertEquals(">256", sCell(xTasks, "IDLE", "~Free Stack"));
		xMenu.notifyListeners(SWT.Show, new Event());
		// A second selection turns stack checking back off.
		xMenu.getItem(0).notifyListeners(SWT.Selection, new Event());
		assertEquals("Off", sCell(xTasks, "Task2", "~Free Stack"));
	}

	@Test
	public void resumeGraysRowsAndTheNextStopShowsChangesInRed() throws Exception {
		vLaunch("board", 7);
		vResumeToNextStop();
		// The queue table can update after the task table, so the test waits for the new queue
		// length.
		vWaitFor(() -> sCell(xQueues, "TxQueue", "Current Length").equals("1"));
		assertEquals("RUNNING", sCell(xTasks, "Task2", "State"));
		assertEquals("READY", sCell(xTasks, "Task1", "State"));
		// A row whose values changed since the last stop is red, and an unchanged row is black.
		assertEquals(xColour(SWT.COLOR_RED), xRow(xTasks, "Task2").getForeground(0));
		assertEquals(xColour(SWT.COLOR_BLACK), xRow(xTasks, "IDLE").getForeground(0));
		assertEquals(xColour(SWT.COLOR_RED), xRow(xQueues, "TxQueue").getForeground(0));
		assertEquals(xColour(SWT.COLOR_BLACK), xRow(xQueues, "RxQueue").getForeground(0));
	}

	@Test
	public void terminateClearsBothTablesAndANewLaunchFillsThem() throws Exception {
		vLaunch("board", 7);
		xHost.vTerminate();
		vWaitFor(() -> xTasks.getColumnCount() + xQueues.getColumnCount() == 0);
		assertEquals(0, xTasks.getItemCount() + xQueues.getItemCount());
		xHost.vDebug();
		vWaitFor(() -> xTasks.getItemCount() == 7 && xQueues.getItemCount() == 3);
		assertEquals("RxQueue", sCell(xTasks, "Rx", "Event Object"));
	}

	@Test
	public void headerClicksSortByColumnAndReverse() throws Exception {
		vLaunch("board", 7);
		// Before any header click, rows are in name order.
		assertEquals(List.of("Delay", "IDLE", "Rx", "Susp", "Task1", "Task2", "TxWait"), listNames(xTasks));
		vClickHeader(xTasks, "Priority");
		// Ascending priority puts IDLE, at priority 0, first and Rx last; a second click on the
		// same header reverses the order.
		assertEquals("IDLE", listNames(xTasks).get(0));
		assertEquals("Rx", listNames(xTasks).get(6));
		vClickHeader(xTasks, "Priority");
		assertEquals("Rx", listNames(xTasks).get(0));
		vClickHeader(xQueues, "Max Length");
		assertEquals(List.of("Mutex", "RxQueue", "TxQueue"), listNames(xQueues));
		vClickHeader(xQueues, "Max Length");
		assertEquals(List.of("TxQueue", "RxQueue", "Mutex"), listNames(xQueues));
	}

	@Test
	public void queueTableShowsEachRegisteredQueue() throws Exception {
		vLaunch("board", 7);
		assertEquals("4", sCell(xQueues, "RxQueue", "Max Length"));
		assertEquals("8", sCell(xQueues, "RxQueue", "Item Size"));
		assertEquals("1", sCell(xQueues, "RxQueue", "# Waiting Rx"));
		assertEquals("1", sCell(xQueues, "TxQueue", "# Waiting Tx"));
		assertEquals("0", sCell(xQueues, "TxQueue", "Current Length"));
		assertEquals(xColour(SWT.COLOR_RED), xRow(xQueues, "Mutex").getForeground(0));
	}

	@Test
	public void romKernelIsReadThroughTheRomLayouts() throws Exception {
		// board-rom is read through the ROM task store and layouts, with its own queue lengths.
		vLaunch("board-rom", 7);
		assertEquals("10", sCell(xQueues, "TxQueue", "Max Length"));
		assertEquals("1", sCell(xQueues, "RxQueue", "# Waiting Rx"));
		assertEquals("RUNNING", sCell(xTasks, "Task1", "State"));
		assertEquals("RxQueue", sCell(xTasks, "Rx", "Event Object"));
		assertEquals("3", sCell(xTasks, "Rx", "Priority"));
	}

	@Test
	public void tasksThatLeaveTheListsGoAndAnUnknownObjectShowsItsAddress() throws Exception {
		vLaunch("board", 7);
		// These writes change the target's memory through GDB before the next stop, shortening the
		// suspended list and pointing Delay's event item at 4096.
		MIPlugin.getDefault().getSession().postCommand("-data-evaluate-expression xSuspendedTaskList.uxNumberOfItems=1");
		MIPlugin.getDefault().getSession().postCommand("-data-evaluate-expression xTasks[4].xEventListItem.pvContainer=4096");
		vResumeToNextStop();
		// TxWait is no longer reached through the lists, so its row goes.
		assertEquals(List.of("Delay", "IDLE", "Rx", "Susp", "Task1", "Task2"), listNames(xTasks));
		// 4096 is 0x1000, and no queue holds that list, so the cell shows the address itself.
		assertEquals("0x00001000", sCell(xTasks, "Delay", "Event Object"));
		assertEquals("BLOCKED", sCell(xTasks, "Delay", "State"));
	}
}
