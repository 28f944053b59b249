package rtos.safertos.viewer.controller;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import org.eclipse.cdt.debug.mi.core.MIException;

import rtos.safertos.viewer.model.TCB;
import rtos.safertos.viewer.views.IncorrectKernelBuildException;
import rtos.safertos.viewer.views.TaskTable;

/** Provides access to the task information held in the target.
 * 
 *
 */
public class  TaskStore
{
 
	/** Initialize task register array name. */ 
	private	static final String ReadyTasksListArray 	= "xReadyTasksLists";
	/** Initialize task delay list 1 name. */
	private static final String DelayedTaskList1		= "xDelayedTaskList1";
	/** Initialize task delay list 2 name. */
	private static final String DelayedTaskList2		= "xDelayedTaskList2";
	/** Pending task list name. */
	private static final String PendingTaskList			= "xPendingReadyList";
	/** Suspend task list name. */
	private static final String SuspendedTaskList		= "xSuspendedTaskList";
	/** Contains address of control block for the currently running task. */
	private static final String CurrentTCBPointer		= "pxCurrentTCB";
	
	/** String used when accessing a struct member. */
	private static final String Dot							= ".";
	/** String used when accessing pointer. */
	private static final String Point						= "->";

	/** Target type name for lists. */
	private static final String ListStruct					= "xList";
	/** List member for number of items contained in the list. */
	private static final String ListNumberOfItems			= "uxNumberOfItems";
	/** Name of end of list index. */
	private static final String ListEnd						= "xListEnd";

	/** Target type name for list items. */
	private static final String ListItemStruct				= "xListItem";
	/** Next pointer member within list item. */
	private static final String ListItemNext				= "pxNext";
	/** Pointer to the object that owns the list item. */
	private static final String ListItemOwner				= "pvOwner";
	
	/** Structure used to picture a state list. */
	protected class xList {
		long 	lAddress;
		String	sState;
		}
	/** A list of lists. */
	 protected List<xList>			xStateLists	= new LinkedList<xList>();
	/** Cache of all target tasks, at any state. */
	 protected List<TCB>		listAllTasks			= new ArrayList<TCB>();
	/** Number of priorities, and therefore task lists, used on target. */
	 protected  int			iNumberOfPriorities 			= 0;
	/** Record if dynaimc columns have been generated. */
	 protected  boolean		bColumnsCreated 				= false;
	
	
	 protected static TaskStore xThisTaskStore = null;
	 
	 /** Master TCB used to get offsets to fields. */
	protected TCB				xMasterTCB						= null;

	
	/** Constructor not to be called directly. */
	protected  TaskStore() 
	{ 
		;
	}
	 
	/** Get the default TaskStore object, creating it if necessary.
     * 
     * @return the TaskStore to be used.
	 */
	public static TaskStore getDefault() {
		// The instance is created lazily on first use. CleanUp drops it, so the next call builds a
		// fresh one.
		if (xThisTaskStore == null)
			xThisTaskStore = new TaskStore();
		
		return xThisTaskStore;
	}
   

			
	/** Get an array of all the tasks.
	 * 
	 * @return an array of TCBs for all the known tasks.
	 */
	public Object[] getTCBArray() {
		// Returns a new array holding the TCB instances.
		return listAllTasks.toArray();
	}
		
	/** Clear lists and references. */
	public void CleanUp() {
				
		listAllTasks 				= new ArrayList<TCB>();
		xStateLists					= new LinkedList<xList>();
		iNumberOfPriorities			= 0;
		bColumnsCreated 			= false;
		xMasterTCB					= null;
		TCB.CleanUp();
		
		// Callers still holding the old instance see its emptied lists.
		xThisTaskStore = null;
     }
	
	/**
	 * @param lAddress The address of the target list.
	 * @return a human-friendly string representing the list state.
	 */
	public String sGetStateFromListAddress(Long lAddress) {
		String sReturn = "";
		
		// Returns an empty string when the address matches no state list. lAddress is unboxed, so
		// it must not be null. The first match wins, and both delayed lists map to BLOCKED.
		for (int i = 0; i < xStateLists.size(); i++) {
			xList x = xStateLists.get(i);
			if (x.lAddress == lAddress) {
				sReturn = x.sState;
				break;
			}
		}
		
		return sReturn;
	}

		
	
	/** Determine if class instance is already present for this task.
	 *  
	 * @param lAddress Address of the containing structure.(i.e. address of task). 
	 * @return The index number into the store, or an invalid index.
	 */
	private int prvAlreadyStored(long lAddress) {
		
		// Returns -1 when no TCB has this address. After next(), previousIndex() is the index of
		// the element just matched. This is a linear scan, so a full rebuild is quadratic in the
		// task count.
		int iReturn =-1;  // Not found.
		
		
		ListIterator<TCB>	TcbIt	= listAllTasks.listIterator();
		while (TcbIt.hasNext()) {
			if (TcbIt.next().getAddress() == lAddress) {
				iReturn = TcbIt.previousIndex();
				break;
			}
		}
		
		return iReturn;
	}
	
	/** Gathers required data for a list.
	 * WARNING: Slow. 
	 * 
	 * @param sListName Expression to locate the list in memory.
 	 */
	protected void prvReadTasksFromList(String sListName) {
		
		String sNumberOfItemsExpr;
		String sFirstListItemExpr;
		String sListItem_OwnerExpr;
		String sListItem_NextExpr;
		 
				
		// Now get the list of tasks in the list.
		// First get the number of list items.
		try {
			long lListAddress;
			long lContainerAddress;
			int	 iNumberOfItems;
			
			sNumberOfItemsExpr 	= prvGetExpressionNumberOfListItems(sListName);
			iNumberOfItems 		= MIInterface.getDefault().iEvaluateExpression(sNumberOfItemsExpr);
						
			if (iNumberOfItems > 0) {
				// The first real item is the one after the list's end marker.
				sFirstListItemExpr	= prvGetExpressionFirstListItem(sListName);
				lListAddress		= MIInterface.getDefault().lEvaluateExpression(sFirstListItemExpr);
 
				// Walks exactly uxNumberOfItems nodes from the first item rather than looking for
				// the end marker, so the count read above bounds the walk.
				for (int i=0; i<iNumberOfItems; i++) {
					// Get address of relevant TCB.
					sListItem_OwnerExpr = prvGetExpressionTCBFromListItemOwner(lListAddress);
					lContainerAddress 	= MIInterface.getDefault().lEvaluateExpression(sListItem_OwnerExpr);
					
					// It's possible that the matching entry already exists.
					// If it does, it is marked valid again.
					int iIndex = prvAlreadyStored(lContainerAddress);
					// A task is matched by TCB address only. A match is revalidated in place
					// rather than replaced, so the same object survives across passes.
					if (iIndex >= 0) {
						// Yes; revalidate
						TCB xTCB = listAllTasks.get(iIndex);
						xTCB.vSetValid(true);
					}
					else {
						// No, so create new one.
						TCB xTCB = prvGetNewTCB(lContainerAddress);
						listAllTasks.add(xTCB);
					}
							
					// Move on to next item.
					sListItem_NextExpr 	= prvGetExpressionTCBFromListItemNext(lListAddress);
					lListAddress 		= MIInterface.getDefault().lEvaluateExpression(sListItem_NextExpr);
				}
			}
		} 
		catch (MIException e) {
			// On failure, ensure we exit cleanly.
			System.err.println("prvReadTasksFromList MIException: " + e.getMessage());
		}
	}
	

	/**
	 * @param lContainerAddress address of TCB.
	 * @return Initialised TCB.
	 */
	protected  TCB prvGetNewTCB(long lContainerAddress) {
		return new TCB(lContainerAddress);
	}

	/**
	 * @param lListAddress Address of the list item.
	 * @return String expression.
	 */
	protected  String prvGetExpressionTCBFromListItemOwner(long lListAddress) {
		// The address is written as a decimal number and cast to a list item pointer so the
		// debugger can dereference it.
		return  "(((" + ListItemStruct + "*)" + lListAddress 
				+ ")" + Point + ListItemOwner 
				+ ")";
	}
	
	/**
	 * @param lListAddress Address of the list item.
	 * @return String expression.
	 */
	protected  String prvGetExpressionTCBFromListItemNext(long lListAddress) {
		return  "(((" + ListItemStruct + "*)" + lListAddress 
				+ ")" + Point + ListItemNext 
				+ ")";
	}

	
	/**
	 * @param sListName Name of the list in memory;
	 * @return a string expression for the first item on list.
	 */
	protected  String prvGetExpressionFirstListItem(String sListName) {
		return sListName + Dot + ListEnd + Dot + ListItemNext;
	}
	
	/**
	 * @param sListName Name of the list in memory;
	 * @return a string expression for the number of items in the list.
	 */
	protected  String prvGetExpressionNumberOfListItems(String sListName) {
		return sListName + Dot + ListNumberOfItems;
	}
	
	
	/** Set the valid flag of all entries in the task list to false.
	 */
	public void vInvalidateAll() {
		ListIterator<TCB> TcbIt = listAllTasks.listIterator();
		while (TcbIt.hasNext()) {
			TcbIt.next().vSetValid(false);
		}
	}
	
	/** Read target list information and always update the task store with it.  
	 * 
	 */
	protected void prvCreateTaskList() {

		// First invalidate all entries, as things get moved around on the lists.			
		ListIterator<TCB>	TcbIt = listAllTasks.listIterator();
		// Mark-and-sweep. Every cached TCB is marked invalid, the walk below marks each task it
		// finds as valid again, and the sweep at the end drops the rest. A task that moved between
		// lists keeps its TCB object.
		while (TcbIt.hasNext()) {
			TcbIt.next().vSetValid(false);
		}

		// Now rebuild, whilst marking entries still in hierarchy as 'valid'	
		try {
			// The state-list table and the priority count are set up only on the first pass; later
			// passes only walk the lists. An MIException sets the count back to zero, so the next
			// pass repeats this setup.
			if (iNumberOfPriorities == 0) 
			{
				// Only needs called once.
				int iSizeOfReadyLists 			= MIInterface.getDefault().iEvaluateExpression("sizeof(" + ReadyTasksListArray 		+ ")");
				int iSizeOfSingleList 			= MIInterface.getDefault().iEvaluateExpression("sizeof(" + ListStruct 					+ ")");
				// The size of the ready list array divided by the size of one list gives the
				// priority count, e.g. 160 / 20 = 8 priorities.
				iNumberOfPriorities 		= iSizeOfReadyLists/iSizeOfSingleList;
				
				// Create list of the lists.
				for (int i=0; i<iNumberOfPriorities; i++) {
					String	sListName = ReadyTasksListArray + "[" + i + "]";
					xList xLinkedList 	= new xList();
					xLinkedList.sState	= "READY";
					xLinkedList.lAddress = MIInterface.getDefault().lEvaluateExpression("(&" + sListName + ")");
					xStateLists.add(xLinkedList);
				}
				
				// Now add the other lists.
				xList xLinkedList 	= new xList();
				xLinkedList.sState	= "BLOCKED";
				xLinkedList.lAddress = MIInterface.getDefault().lEvaluateExpression("(&" + DelayedTaskList1  	+ ")");
				xStateLists.add(xLinkedList);
				xLinkedList 	= new xList();
				xLinkedList.sState	= "BLOCKED";
				xLinkedList.lAddress = MIInterface.getDefault().lEvaluateExpression("(&" + DelayedTaskList2 	+ ")");
				xStateLists.add(xLinkedList);
				xLinkedList 	= new xList();
				xLinkedList.sState	= "READY";
				xLinkedList.lAddress = MIInterface.getDefault().lEvaluateExpression("(&" + PendingTaskList  + ")");
				xStateLists.add(xLinkedList);
				xLinkedList 	= new xList();
				xLinkedList.sState	= "SUSPENDED";
				xLinkedList.lAddress = MIInterface.getDefault().lEvaluateExpression("(&" + SuspendedTaskList  + ")");
				xStateLists.add(xLinkedList);
			}	
			
			// Read in the task entries from the lists.
			// Every entry will either already be in the store, and require re-validation, 
			// Or will need its information in a new array entry.
				
			// Process ready lists
			for (int i=0; i<iNumberOfPriorities; i++) {
				String	sListName 			= ReadyTasksListArray + "[" + i + "]";
			
				prvReadTasksFromList(sListName);
			}
			prvReadTasksFromList(DelayedTaskList1);
			prvReadTasksFromList(DelayedTaskList2);
			prvReadTasksFromList(PendingTaskList);
			prvReadTasksFromList(SuspendedTaskList);
		} 
		catch (MIException e) {
			// On failure, ensure we exit cleanly.
			iNumberOfPriorities = 0;
		}

		
		// finally remove any invalidated entries.
		TcbIt = listAllTasks.listIterator();
		// Tasks not found in any list on this pass are removed. This includes tasks in a list
		// whose read failed part way.
		while (TcbIt.hasNext()) {
			TCB xTCB = TcbIt.next();
						
			if (xTCB.getIsValid() == false) {
				TcbIt.remove();
			}
		}

	}

	/** Update every task with the latest information.
	 *
	 */
	public void vUpdateTaskMembers() {
		
		// The master TCB supplies the struct size, so nothing is read until it exists.
		if (xMasterTCB != null) {
			
			
			try {
				// If the current TCB pointer cannot be read, no task is updated.
				long lCurrentTCB = MIInterface.getDefault().lEvaluateExpression(prvGetCurrentTCBExpression());
				
				ListIterator<TCB>	TcbIt = listAllTasks.listIterator();
				while (TcbIt.hasNext()) {
					// A failed memory read skips only this task, which keeps its previous values.
					try {
						TCB				xTCB	= TcbIt.next();
						String 			sResult	= MIInterface.getDefault().sGetMemory(xTCB.getAddress(), 
								(int)xMasterTCB.getSize());
						xTCB.setMemberValues(sResult, lCurrentTCB);
					}
					catch (MIException e) {
						System.err.println("vUpdateTaskMembers (read TCB): " + e.getMessage());
					}
				}
			} 
			catch (MIException e) {
				System.err.println("vUpdateTaskMembers (get lCurrentTCB): " + e.getMessage());
			}
		}
	}

	/**
	 * @return Target expression to reference the TCB of the currently running task.
	 */
	protected  String prvGetCurrentTCBExpression() {
		return CurrentTCBPointer;
	}

	/** Handle any action necessary at this point in the program flow.
	 * @throws IncorrectKernelBuildException Thrown when the version of the RTOS on the target is not supported.
	 */
	public void vHandleSuspendEvent() throws IncorrectKernelBuildException {
		// get the task list and update it.	
		if (MIInterface.getDefault() != null)  {
	
			// Create a master TCB if it doesn't already exist
			if (xMasterTCB == null) {
				xMasterTCB = prvGetMasterTCB();
			}
				
			if (xMasterTCB != null) {
				// The dynamic columns come from the master TCB and are added to the table only
				// once per store.
				if (!bColumnsCreated) {
					// Need to create the columns for the dynamic fields.
					xMasterTCB.vPopulateTaskTableHeadings();
					
					// Notify task table to add them in.
					TaskTable.getDefault().xTaskTableCreateRows();
					bColumnsCreated = true;
				}
			}
	
			// The task list is rebuilt before members are read, so only tasks still present are
			// refreshed. An IncorrectKernelBuildException from the master TCB leaves both steps
			// undone.
			prvCreateTaskList();
			vUpdateTaskMembers();
		}		
	}
	
	/** Enable/disable checking of the stack(s).
	 * 
	 */
	public void vToggleStackChecking() {
		
		try {
			prvGetMasterTCB().vToggleStackChecking();
		} catch (IncorrectKernelBuildException e) {
			System.err.println(e.getMessage());
		}
	}

	/** Get the master TCB output display.
	 * 
	 * @return the Master TCB object.
	 * @throws IncorrectKernelBuildException if not a supported build of the kernel.
	 */
	protected TCB prvGetMasterTCB() throws IncorrectKernelBuildException {
		return TCB.getMasterTCB();
	}



}
