/*
 * Shows the queues held by a QueueStore in a sortable Eclipse table view and re-reads them when
 * the debugger suspends. createPartControl builds the viewer, fetches the store once and registers
 * the view for debug events. handleDebugEvents tracks the suspend state: the first SUSPEND asks
 * the store to handle the suspend and then refreshes the viewer, and TERMINATE clears the table
 * and disposes MIInterface. Public methods add a column per heading and hand the store's array to
 * the viewer, each blocking until the UI thread has done it. The first instance built is kept in a
 * static for getDefault until dispose clears it.
 */
package rtos.safertos.viewer.views;

import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IDebugEventSetListener;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.part.ViewPart;

import rtos.safertos.viewer.controller.MIInterface;
import rtos.safertos.viewer.controller.QueueStore;
import rtos.safertos.viewer.model.RTOSQueue;

public class QueueTable extends ViewPart implements IDebugEventSetListener {
	/**
	 * Index the next added column receives, which is also the number of columns made so far; each
	 * label provider and sorter captures the value current at its creation.
	 */
	private int iNextColumn = 0;
	private TableViewer viewer;
	public QueueStore xQueueStore = null;
	/**
	 * Gate for the suspend path: cleared by cleanup, set again by createPartControl or by a CREATE
	 * event once the table exists.
	 */
	private boolean bActive = false;
	private Table xTable = null;
	/**
	 * Keeps repeated SUSPEND events from re-reading the store until a RESUME or TERMINATE clears
	 * it.
	 */
	private Boolean bIsSuspended = false;
	private static QueueTable xQueueTable = null;
	
	/**
	 * Rows always come from the store's current array, whatever input the viewer holds; disposing
	 * the provider runs the same cleanup as disposing the view.
	 */
	private class QueueTableContentProvider implements IStructuredContentProvider {
		@Override
		public void inputChanged(Viewer v, Object oldInput, Object newInput) {
		}
		@Override
		public void dispose() {
			prvCleanUp(false);
		}
		@Override
		public Object[] getElements(Object parent) {
			return xQueueStore.getQueueArray();
		}
	}
	
	/**
	 * A later instance does not replace the registered one until dispose resets the static to
	 * null.
	 */
	public QueueTable() {
		if (xQueueTable == null) {
			xQueueTable = this;
		}
	}
	
	public int iGetColumnCount() {
		return this.iNextColumn;
	}
	
	/**
	 * With bUpdate true (TERMINATE) the listener stays registered and only the widgets are
	 * emptied; with false (dispose) the listener is removed and no widget is touched.
	 */
	private void prvCleanUp(boolean bUpdate) {
		bActive = false;
		if (this.xQueueStore != null) {
			this.xQueueStore.CleanUp();
		}
		if (bUpdate == true) {
			Display.getDefault().syncExec(new Runnable() {
				public void run() {
					if( !viewer.getTable().isDisposed() ) {
						viewer.getTable().removeAll();
						TableColumn[] Columns = viewer.getTable().getColumns();
						for( int iIndex = 0; iIndex < Columns.length; iIndex++) {
							Columns[iIndex].dispose();
						}
						// Reset so the next column added becomes column 0 again, left-aligned and
						// initially sorted.
						iNextColumn = 0;
					}
				}
			});
		}
		else {
			DebugPlugin.getDefault().removeDebugEventListener(this);
		}
		// MIInterface is disposed in both cases; handleDebugEvents constructs a new one on the
		// next event batch.
		if (MIInterface.getDefault() != null ) {
			MIInterface.dispose();
		}
	}
	
	public static QueueTable getDefault() {
		return xQueueTable;
	}

	@Override
	public void dispose() {
		prvCleanUp(false);
		xQueueTable = null;
		xTable = null;
		super.dispose();
	}
	
	public void createPartControl(Composite parent) {
		viewer = new TableViewer(parent, SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL );
		viewer.setContentProvider(new QueueTableContentProvider() );
		// The store is fetched and the listener registered only once per instance, even if the
		// control is created again.
		if( this.xQueueStore == null) {
			this.xQueueStore = QueueStore.getDefault();
			DebugPlugin.getDefault().addDebugEventListener(this);
		}
		if( xTable == null) {
			xTable = viewer.getTable();
			xTable.setHeaderVisible(true);
			xTable.setLinesVisible(true);
		}
		this.bActive = true;
	}

	/**
	 * Passing the focus request to the viewer's control.
	 */
	public void setFocus() {
		this.viewer.getControl().setFocus();
	}
	
	/**
	 * Does nothing unless an MIInterface exists, the view is active, a store is set and the target
	 * is marked suspended.
	 */
	private void vHandleSuspendThenUpdate() {
		if(MIInterface.getDefault() != null && this.bActive && xQueueStore != null)
		{
			if (this.bIsSuspended == true) 
			{				
				this.xQueueStore.vHandleSuspendEvent();
				// syncExec blocks this debug thread until the UI thread has refreshed, so the
				// viewer re-reads getElements after the store has handled the suspend.
				Display.getDefault().syncExec(new Runnable() {
					public void run() {
						if( !viewer.getTable().isDisposed() ) {
							viewer.refresh();
						}
					} 
				});
			}
		}
	}
	
	public void handleDebugEvents(DebugEvent[] events)
	{  
		if(MIInterface.getDefault() == null) {
			// Constructed whenever none exists, including after a cleanup disposed it.
			new MIInterface();
		}
		for (int i=0;i<events.length;i++)
		{
			// Events whose source prints as "0" are ignored entirely.
			if (!events[i].getSource().toString().equals("0")) 
			{          			
				if (events[i].getKind()==DebugEvent.SUSPEND)
				{				
					// Only the first SUSPEND counts: two SUSPEND events in one batch give one
					// store read and one refresh.
					if (this.bIsSuspended == false) {
						this.bIsSuspended = true;
						this.vHandleSuspendThenUpdate();
					}
				}
				else if (events[i].getKind()==DebugEvent.TERMINATE)
				{
					prvCleanUp(true);
					bIsSuspended = false;
				}  
				else if (events[i].getKind()==DebugEvent.RESUME)
				{
					this.bIsSuspended = false;
				}
				else if( events[i].getKind()==DebugEvent.CREATE)
				{
					if( xTable != null)
					{
						this.bActive = true;						
					}
	                // Marked suspended here, so a SUSPEND that arrives before any RESUME does not
	                // refresh the table.
	                bIsSuspended = true;
				}
			} 
		}
	}
	
	public void vAddQueueTableColumn(String sHeading) {
		
		// An empty heading, or a view whose control was never created, adds no column.
		if( !"".equals(sHeading) && xTable != null)
		{
			Display.getDefault().syncExec(new QueueDisplayCreateColumn(sHeading));
		}
	}
	
	public void xQueueTableCreateRows() {
		if( this.xTable != null)
		{
			Display.getDefault().syncExec(new QueueDisplayCreateRows());
		}
	}
	
	private class QueueDisplayCreateRows implements Runnable {
		@Override
		public void run() {
			if( !viewer.getTable().isDisposed() ) {				
				viewer.setInput(xQueueStore.getQueueArray());
			}
		}
	}
	
	private class QueueDisplayCreateColumn implements Runnable {
		String sHeading;
		
		public QueueDisplayCreateColumn(String sHdr){
			this.sHeading = sHdr;
		}
		public void run() {
			TableColumn col = null;
			TableViewerColumn xViewerColumn = null;						
			if( !viewer.getTable().isDisposed() ) {
				// Column 0 is left-aligned; every later column is centred.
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
							return ((RTOSQueue) element).getColumnText(iColumn);
						}

						public Color getForeground(Object element) {
							if (((RTOSQueue) element).isModified()) {
								return Display.getCurrent().getSystemColor(SWT.COLOR_RED);
							}
							return Display.getCurrent().getSystemColor(SWT.COLOR_BLACK);
						}
				});
				// Values containing ">" anywhere lose their first character, then both are
				// compared with Integer.decode, so decimal, hex and octal forms compare
				// numerically: ">12" against "9" gives 12 > 9, result 1. If either value fails to
				// decode, the stripped strings are compared lexically instead.
				ColumnViewerSorter cSorter = new ColumnViewerSorter(viewer, xViewerColumn) {
					final int iColumn = iNextColumn;
					@Override
					protected int doCompare(Viewer viewer, Object e1, Object e2) {
						RTOSQueue x1 = (RTOSQueue) e1;
		            	RTOSQueue x2 = (RTOSQueue) e2;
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
				// pack sizes the column to its heading before the index moves on.
				col.pack();
				iNextColumn++;			
			}
		}
	};
}
