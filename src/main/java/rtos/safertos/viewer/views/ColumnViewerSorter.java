package rtos.safertos.viewer.views;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/** Sorts a table by one of its columns; a click on the column's header sorts by it, a second
 * click reverses the order.
 */
public abstract class ColumnViewerSorter extends ViewerComparator {
	/** Direction of an ascending sort; -1 is descending. */
	public static final int ASC = 1;
	private int iDirection = ASC;
	private final TableViewer viewer;
	private final TableViewerColumn xColumn;

	public ColumnViewerSorter(TableViewer viewer, TableViewerColumn xColumn) {
		this.viewer = viewer;
		this.xColumn = xColumn;
		xColumn.getColumn().addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				if (ColumnViewerSorter.this.viewer.getComparator() == ColumnViewerSorter.this) {
					setSorter(ColumnViewerSorter.this, -iDirection);
				} else {
					setSorter(ColumnViewerSorter.this, ASC);
				}
			}
		});
	}

	/** Sorts the table by the sorter's column in the given direction (1 ascending, -1 descending). */
	public void setSorter(ColumnViewerSorter xSorter, int iDirection) {
		xSorter.iDirection = iDirection;
		viewer.getTable().setSortColumn(xSorter.xColumn.getColumn());
		viewer.getTable().setSortDirection(iDirection == ASC ? SWT.UP : SWT.DOWN);
		if (viewer.getComparator() == xSorter) {
			viewer.refresh();
		} else {
			viewer.setComparator(xSorter);
		}
	}

	@Override
	public int compare(Viewer viewer, Object e1, Object e2) {
		return iDirection * doCompare(viewer, e1, e2);
	}

	protected abstract int doCompare(Viewer viewer, Object e1, Object e2);
}
