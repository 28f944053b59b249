/*
 * Shows the task control blocks of a TaskStore in a sortable Eclipse table view, re-reading them
 * when the debugger suspends and dimming the display when it resumes. createPartControl builds the
 * viewer, a context menu with a stack-checking toggle, fetches the default store and registers for
 * debug events. On the first SUSPEND the store reads the target; if it throws
 * IncorrectKernelBuildException the view falls back from TaskStore to ROMTaskStore and finally to
 * no store at all. TERMINATE clears the columns and returns to TaskStore, so the fallback chain
 * starts over for the next session. Columns and rows are added through public methods run
 * synchronously on the UI thread.
 */
package rtos.safertos.viewer.views;

import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IDebugEventSetListener;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.part.ViewPart;

import rtos.safertos.viewer.controller.MIInterface;
import rtos.safertos.viewer.controller.ROMTaskStore;
import rtos.safertos.viewer.controller.TaskStore;
import rtos.safertos.viewer.model.TCB;

public class TaskTable extends ViewPart implements IDebugEventSetListener {
	/**
	 * Index the next added column receives and the count of columns made; reset to 0 when
	 * TERMINATE disposes the columns.
	 */
	private int iNextColumn = 0;
	private TableViewer viewer;
	private Action actionStackCheck = null;
	/**
	 * Null once both stores have failed the kernel build check, which disables the suspend path,
	 * the menu action and the RESUME refresh until cleanup restores TaskStore.
	 */
	public TaskStore xTaskStore = null;
	public TableItem xTempRow = null;
	private boolean bActive = false;
	private Table xTable = null;
	/**
	 * Stops repeated SUSPEND events from re-reading the store until a RESUME or TERMINATE clears
	 * it.
	 */
	private Boolean bIsSuspended = false;
	private static TaskTable xTaskTable = null;
	
	/**
	 * Rows always come from the store's current array regardless of the viewer input; disposing
	 * the provider runs the same cleanup as disposing the view.
	 */
	private class TaskTableContentProvider implements IStructuredContentProvider {
		@Override
		public void inputChanged(Viewer v, Object oldInput, Object newInput) {
		}
		public void dispose() {
			prvCleanUp(false);
		}
		public Object[] getElements(Object parent) {
			return xTaskStore.getTCBArray();
		}
	}
	
	/**
	 * Only the first instance is registered for getDefault; dispose resets the static so a later
	 * view can take its place.
	 */
	public TaskTable() {
		if (xTaskTable == null) {
			xTaskTable = this;
		}
	}

		
	/**
	 * bUpdate true (TERMINATE) keeps the listener and empties the widgets on the UI thread; false
	 * (dispose) removes the listener and leaves the widgets alone.
	 */
	private void prvCleanUp(boolean bUpdate) {
		bActive = false;
		if (this.xTaskStore != null) {
			this.xTaskStore.CleanUp();
		}
		// After cleanup the store reverts to TaskStore.getDefault(), even if the ROM store was
		// in use or no store was left.
		this.xTaskStore = this.prvGetTaskStore(0);
		if (bUpdate == true) {
			Display.getDefault().syncExec(new Runnable() {
				@Override
				public void run() {
					if( !viewer.getTable().isDisposed() ) {
						viewer.getTable().removeAll();
						TableColumn[] Columns = viewer.getTable().getColumns();
						for( int i = 0; i < Columns.length; i++) {
							Columns[i].dispose();
						}
						iNextColumn = 0;
					}
				}
			});
		}
		else {
			DebugPlugin.getDefault().removeDebugEventListener(this);
		}
		if (MIInterface.getDefault() != null ) {
			MIInterface.dispose();
		}
	}
	
	@Override
	public void dispose() {
		prvCleanUp(false);
		xTaskTable = null;
		xTable = null;
		super.dispose();
	}
	
	public static TaskTable getDefault() {
		return xTaskTable;
	}
	
	public void createPartControl(Composite parent) {
		viewer = new TableViewer(parent, SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL );
		viewer.setContentProvider(new TaskTableContentProvider() );
		if( actionStackCheck == null) {
			// After toggling, the store is re-read through the suspend path, so the table only
			// refreshes while the target is suspended and the view is active.
			actionStackCheck = new Action() {
				@Override
				public void run() {
					if (xTaskStore != null) {
						xTaskStore.vToggleStackChecking();
						vHandleSuspendThenUpdate();
					}
				}
			};		
			actionStackCheck.setText("Toggle Stack Checking");
			actionStackCheck.setToolTipText("Turns the stack high water mark checking feature on and off."); 
		}
		hookContextMenu();
		// The store is fetched and the listener added only once per instance.
		if( this.xTaskStore == null) {
			this.xTaskStore = this.prvGetTaskStore(0);
			DebugPlugin.getDefault().addDebugEventListener(this);
		}
		if( xTable== null) {
			xTable = viewer.getTable();
			xTable.setHeaderVisible(true);
			xTable.setLinesVisible(true);
		}
		this.bActive = true;
	}
	
	/**
	 * Maps a retry count to a store: 0 gives TaskStore, 1 gives ROMTaskStore and any other count,
	 * such as 2, gives null.
	 */
	protected TaskStore prvGetTaskStore(int iRetries) {
		TaskStore xNew = null;
		
		switch(iRetries)
		{
		case 0:
			xNew = TaskStore.getDefault();
			break;
		case 1:
			xNew = ROMTaskStore.getDefault();
			break;
		}
		return xNew;
	}
	
	private void hookContextMenu() {
		MenuManager menuMgr = new MenuManager("#PopupMenu");
		// The menu is emptied before each showing, so fillContextMenu rebuilds it every time; the
		// "additions" separator is where contributions registered through the site are placed.
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(new IMenuListener() {
			@Override
			public void menuAboutToShow(IMenuManager manager) {
				TaskTable.this.fillContextMenu(manager);
			}
		});
		Menu menu = menuMgr.createContextMenu(viewer.getControl());
		viewer.getControl().setMenu(menu);
		getSite().registerContextMenu(menuMgr, viewer);
	}

	private void fillContextMenu(IMenuManager manager) {
		manager.add(actionStackCheck);
		manager.add(new Separator("additions"));
	}
		
	/**
	 * Passing the focus request to the viewer's control.
	 */
	public void setFocus() {
		this.viewer.getControl().setFocus();
	}
	
	private void vHandleSuspendThenUpdate() {
		// Does nothing unless an MIInterface exists, the view is active, a store is set and the
		// target is marked suspended.
		if(MIInterface.getDefault() != null && this.bActive && xTaskStore != null)
		{
			if (this.bIsSuspended == true) 
			{
				// On a kernel build mismatch, the current store is cleaned up and replaced by
				// prvGetTaskStore(iRetries), the switch is reported on stderr and the new store is
				// read. After the ROM store, no store is left.
				for( int iRetries = 1; iRetries < 3; iRetries++)
				{
					try
					{
						if (this.xTaskStore != null)
						{
							this.xTaskStore.vHandleSuspendEvent();
						}
						break;						
					}
					catch( IncorrectKernelBuildException e)
					{
						// Trace: with iRetries 1 a failing TaskStore is cleaned up and replaced by
						// ROMTaskStore; with iRetries 2 a failing ROMTaskStore is replaced by
						// null, and the loop ends.
						this.xTaskStore.CleanUp();
						this.xTaskStore = this.prvGetTaskStore(iRetries);
						System.err.println("TaskTable: Switched TaskStore type to " + xTaskStore + " because " +  e.getMessage());
					}
				}
				// When every store failed there is nothing to show, so the viewer is left without
				// a refresh.
				if (this.xTaskStore != null) {
					Display.getDefault().syncExec(new Runnable() {
						@Override
						public void run() {
							if( !viewer.getTable().isDisposed() ) {
								viewer.refresh();
							}
						} 
					});
				}				
			}
		}
	}
	
	public void handleDebugEvents(DebugEvent[] events)
	{  
		// Constructed whenever none exists, including after a cleanup disposed it.
		if(MIInterface.getDefault() == null) {
			new MIInterface();
		}
		for (int i=0;i<events.length;i++)
		{
			// Events whose source prints as "0" are ignored entirely.
			if (!events[i].getSource().toString().equals("0")) 
			{          			
				if (events[i].getKind()==DebugEvent.SUSPEND)
				{					
					// Only the first SUSPEND is handled, so several SUSPEND events in one batch
					// cause one store read.
					if (bIsSuspended == false) {
						bIsSuspended = true;
						this.vHandleSuspendThenUpdate();
					}
				}
				else if (events[i].getKind()==DebugEvent.TERMINATE)
				{
					this.prvCleanUp(true);
					bIsSuspended = false;
				}
				else if (events[i].getKind()==DebugEvent.RESUME)
				{
					// On RESUME every TCB is invalidated and the rows redrawn while the target
					// runs; invalid rows are drawn gray by the label provider.
					bIsSuspended = false;
					if (bActive && xTaskStore != null && bIsSuspended == false)
					{
						this.xTaskStore.vInvalidateAll();
						Display.getDefault().syncExec(new Runnable() {
							public void run() {
								if( !viewer.getTable().isDisposed() ) {
									viewer.refresh();
								}
							}
						});
					}
				}
				else if( events[i].getKind()==DebugEvent.CREATE)
				{
					if (this.xTable != null)
					{
						this.bActive = true;						
					}
					// Marked suspended here, so a SUSPEND arriving before any RESUME does not read
					// the store.
					this.bIsSuspended = true;
				}
			} 
		}
	}
	
	public void vAddTaskTableColumn(String sHeading) {
		
		// An empty heading, or a view whose control was never created, adds no column.
		if( !"".equals(sHeading) && xTable != null)
		{
			Display.getDefault().syncExec(new TaskDisplayCreateColumn(sHeading));
		}
	}
	
	public void xTaskTableCreateRows() {
		if( this.xTable != null)
		{
			Display.getDefault().syncExec(new TaskDisplayCreateRows());
		}
	}
	
	private class TaskDisplayCreateRows implements Runnable {
		@Override
		public void run() {
			if( !viewer.getTable().isDisposed() ) {				
				viewer.setInput(xTaskStore.getTCBArray());
			}
		}
	}
	
	private class TaskDisplayCreateColumn implements Runnable {
		String sHeading;
		
		public TaskDisplayCreateColumn(String sHdr){
			this.sHeading = sHdr;
		}
		public void run() {
			TableColumn col = null;
			TableViewerColumn xViewerColumn = null;						
			if( !viewer.getTable().isDisposed() ) {
				// Column 0 is left-aligned and every later column centred.
				if( iNextColumn == 0) {
					xViewerColumn = new TableViewerColumn(viewer,SWT.LEFT);
				}
				else {
					xViewerColumn = new TableViewerColumn(viewer,SWT.CENTER);
				}
				xViewerColumn.setLabelProvider(new ColumnLabelProvider() {
						final int iColumn = iNextColumn;
						@Override
						public String getText(Object element) {
							return ((TCB) element).getColumnText(iColumn);
						}
						
						@Override
		    			public Color getBackground(Object element) {
		    				if (((TCB) element).isCurrentTCB()) {
		    					return Display.getCurrent().getSystemColor(SWT.COLOR_GREEN);
		    				}
		    				return Display.getCurrent().getSystemColor(SWT.COLOR_WHITE);
		    			} 
		    			
		    			@Override
		    			public Color getForeground(Object element) {
		    				// Invalid wins over modified: a TCB that is both is drawn gray, not
		    				// red.
		    				if (((TCB) element).getIsValid() == false) {
		    					return Display.getCurrent().getSystemColor(SWT.COLOR_GRAY);
		    				}
		    				if (((TCB) element).isModified()) {
		    					return Display.getCurrent().getSystemColor(SWT.COLOR_RED);
		    				}
		    				return Display.getCurrent().getSystemColor(SWT.COLOR_BLACK);
		    			} 
				});
				// Values containing ">" drop their first character, then compare numerically with
				// Integer.decode: ">3" against "0x10" gives 3 < 16, result -1. If either value
				// fails to decode, the stripped strings are compared lexically.
				ColumnViewerSorter cSorter = new ColumnViewerSorter(viewer, xViewerColumn) {
					final int iColumn = iNextColumn;
					@Override
					protected int doCompare(Viewer viewer, Object e1, Object e2) {
		            	TCB x1 = (TCB) e1;
		            	TCB x2 = (TCB) e2;
		            	String x1Value = x1.getColumnText(this.iColumn);
		            	String x2Value = x2.getColumnText(this.iColumn);
		            	int iResult = 0;
		            	if (x1Value.contains(">")) {
		      				x1Value = x1Value.substring(1);
		      			}
		      			if (x2Value.contains(">")) {
		      				x2Value = x2Value.substring(1);
		      			}					    		
						try {
							if (Integer.decode(x1Value) < Integer.decode(x2Value)) {
								iResult = -1;
							}
							else if (Integer.decode(x1Value) > Integer.decode(x2Value)) {					    			
								iResult = 1;
							}
							else {
								iResult = 0;
							}
						}
						catch(NumberFormatException e) {
							iResult = x1Value.compareTo(x2Value);
						}
						return iResult;
					}
				};
				// Only the first column gets an initial sort, ascending.
				if (iNextColumn == 0) {
					cSorter.setSorter(cSorter, ColumnViewerSorter.ASC);
				}
				col = xViewerColumn.getColumn();
				col.setText(sHeading);
				// The column is sized to its heading before the index advances for the next
				// column.
				col.pack();
				iNextColumn++;			
			}
		}
	};
}
