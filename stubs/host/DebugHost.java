/* Stand-in for the Eclipse workbench and the CDT debug launch, which cannot be had here: opens one
 * window holding both views, runs GDB on the program named on the command line through the MI
 * stand-in, breaks at the board's tick function, and sends the debug events that the CDT debugger
 * sends. Usage: DebugHost <program> */
package host;

import java.lang.reflect.Proxy;

import org.eclipse.cdt.debug.mi.core.MIException;
import org.eclipse.cdt.debug.mi.core.MIPlugin;
import org.eclipse.cdt.debug.mi.core.MISession;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.ViewPart;

import rtos.safertos.viewer.views.QueueTable;
import rtos.safertos.viewer.views.TaskTable;

public class DebugHost {
	/** The board's function that the launch breaks at. */
	private static final String sBreakFunction = "vTaskTick";
	private final String sProgram;
	private MISession xSession = null;
	public final Shell shell;
	public final TaskTable xTaskTable = new TaskTable();
	public final QueueTable xQueueTable = new QueueTable();

	public DebugHost(Display display, String sProgram) throws PartInitException {
		this.sProgram = sProgram;
		if (DebugPlugin.getDefault() == null) {
			new DebugPlugin();
		}
		shell = new Shell(display);
		shell.setText("Debug: " + sProgram);
		shell.setLayout(new GridLayout());
		Composite xButtons = new Composite(shell, SWT.NONE);
		xButtons.setLayout(new FillLayout());
		vAddButton(xButtons, "Resume", this::vResume);
		vAddButton(xButtons, "Terminate", this::vTerminate);
		vAddButton(xButtons, "Debug", this::vDebug);
		SashForm xViews = new SashForm(shell, SWT.VERTICAL);
		xViews.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		vOpenView(xViews, "Task Table", xTaskTable);
		vOpenView(xViews, "Queue Table", xQueueTable);
		shell.addDisposeListener(e -> {
			vTerminate();
			xTaskTable.dispose();
			xQueueTable.dispose();
		});
		shell.setSize(1000, 600);
		shell.open();
	}

	private interface HostAction {
		void run() throws MIException;
	}

	private static void vAddButton(Composite xParent, String sText, HostAction xAction) {
		Button xButton = new Button(xParent, SWT.PUSH);
		xButton.setText(sText);
		xButton.addListener(SWT.Selection, e -> {
			try {
				xAction.run();
			} catch (MIException x) {
				System.err.println("DebugHost: " + x.getMessage());
			}
		});
	}

	/** Does the workbench's part in opening a view: a site for it, then its controls. */
	private static void vOpenView(Composite xParent, String sTitle, ViewPart xView) throws PartInitException {
		xView.init((IViewSite) Proxy.newProxyInstance(IViewSite.class.getClassLoader(), new Class<?>[] { IViewSite.class },
				(xProxy, xMethod, aArgs) -> xMethod.getName().equals("toString") ? sTitle : null));
		Group xGroup = new Group(xParent, SWT.NONE);
		xGroup.setText(sTitle);
		xGroup.setLayout(new FillLayout());
		xView.createPartControl(xGroup);
	}

	private void vFire(int iKind) {
		DebugPlugin.getDefault().fireDebugEventSet(new DebugEvent[] { new DebugEvent(xSession, iKind) });
	}

	/** A new launch: GDB on the program, a breakpoint at the tick function, and the run to it. */
	public void vDebug() throws MIException {
		vTerminate();
		xSession = MIPlugin.getDefault().createSession(sProgram);
		xSession.postCommand("-break-insert " + sBreakFunction);
		vFire(DebugEvent.CREATE);
		vRun("-exec-run");
	}

	public void vResume() throws MIException {
		if (xSession != null) {
			vRun("-exec-continue");
		}
	}

	/** Starts the target and reports its next stop. */
	private void vRun(String sCommand) throws MIException {
		MISession xRunning = xSession;
		xRunning.postCommand(sCommand);
		vFire(DebugEvent.RESUME);
		new Thread(() -> {
			try {
				xRunning.waitForStop();
				vFire(DebugEvent.SUSPEND);
			} catch (MIException e) {
				// The launch ended before the target stopped.
			}
		}, "Wait for stop").start();
	}

	public void vTerminate() {
		if (xSession != null) {
			xSession.terminate();
			vFire(DebugEvent.TERMINATE);
			xSession = null;
		}
	}

	public static void main(String[] args) throws Exception {
		Display display = new Display();
		DebugHost xHost = new DebugHost(display, args[0]);
		xHost.vDebug();
		while (!xHost.shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		display.dispose();
		System.exit(0);
	}
}
