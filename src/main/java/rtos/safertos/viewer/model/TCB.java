package rtos.safertos.viewer.model;

import java.util.LinkedList;
import java.util.List;

import rtos.safertos.viewer.views.IncorrectKernelBuildException;
import rtos.safertos.viewer.views.TaskTable;

/** A class used to describe the model of the TCB struct. Also provides the necessary columns and table headings to do a generic table
 * 		viewer for TCB views.  
 *  
 */
public class TCB extends TargetStruct {
	/// Data members
    private static final String Point = "->";    
    private static final String CurrentTCBPointer = "pxCurrentTCB";
    
    /// Table Parameters
    protected DataItem xTaskName = new DataItem("pcTaskName", "Task Name         ", DataItem.TYPE_STRING);
    protected DataItem xTaskNameString = new DataItem("pcNameOfTask", "Task Name         ", DataItem.TYPE_STRING_POINTER);
    protected DataItem xPriority = new DataItem("uxPriority", "Priority  ", DataItem.TYPE_UNSIGNED_LONG);	// No pointer.
    protected DataItem xStackLimit = new DataItem("pxStackLimit", "Stack Limit   ", DataItem.TYPE_HEX);
    protected DataItem xTopOfStack = new DataItem("pxTopOfStack", "Top of Stack ", DataItem.TYPE_HEX);
    protected DataItem xStateListItem = new DataItem("xStateListItem.pvContainer", "State           ", DataItem.TYPE_STATE_LIST_ITEM);
    protected DataItem xEventListItem = new DataItem("xEventListItem.pvContainer", "Event Object ", DataItem.TYPE_EVENT_LIST_ITEM);
    /**
     * Names the same member as xStackLimit, so both items get the same offset; the ROM layout also
     * gives both 4.
     */
    protected DataItem xHighWaterMark = new DataItem("pxStackLimit", "~Free Stack", DataItem.TYPE_HIGH_WATER_MARK);   
    
    
    /// Ancillary Variables
       
    /** The list of invalid indexes within the DataItem array.
     *    This list is needed because the static xMasterTCB will be transposed upon when instances are created, all but the master 
     *    need to be aware that the resident struct does not contain certain offsets as reported by the debugger.*/
    static List<Integer> InvalidIndexes = new LinkedList<Integer>();

    /// Memoisation Variables
	/** True if this TCB is the current TCB */
	private boolean bIsCurrentTCB = false;
	/** True if the column information was modified */
    private boolean bIsModified = false;
    /** Flag for showing on screen that the TCB is blocked on an object */
    private boolean bIsBlockedOnObject = false;  
    
    /** The single instance of the master TCB model that is used to calculate offsets, etc. */
    protected static TCB xMasterTCB = null;

    
    /// Methods
    /** Constructor.
     * 
     * @param lAddressIn The address that the TCB exists at.
     */
    public TCB(Long lAddressIn) {
    	// Configure the data items
		this.xDataItems = new DataItem[] {
				xTaskName, xTaskNameString, 
				xPriority, 
				xStackLimit, xTopOfStack, xStateListItem, 
				xEventListItem, xHighWaterMark
		};    	
    	
    	this.lAddress = lAddressIn;
    	this.bValid = true;
    	
    	// Configure query strings
    	this.sStructureSizeQueryString = "sizeof(*pxCurrentTCB)";
    	this.sStructureStartQueryString = TCB.CurrentTCBPointer;
    	// Completed with the member name and ")" in prvObtainStructure, e.g.
    	// "&(pxCurrentTCB->uxPriority)".
    	this.sStructureMemberQueryString = "&(pxCurrentTCB" + TCB.Point;

    	/// If the singleton exists, transpose the offsets from the singleton to this specific instance
		if (xMasterTCB != null) {
			// Offsets are copied by index, so subclasses must keep this array order and length.
			for (int i = 0; i < xDataItems.length; i++) {
				this.xDataItems[i].setOffset(TCB.xMasterTCB.getOffset(i)); 
			}
		}    	
    }   
    
	/** The accessor to the singleton Master TCB model instance
	 * @return The single master representation of the TCB struct model
	 */
    public static TCB getMasterTCB() throws IncorrectKernelBuildException {
    	if (xMasterTCB == null) {
    		// The master at address 0 serves only as the offset source for later instances.
    		xMasterTCB = new TCB(0L);
    		if(!xMasterTCB.prvObtainStructure(InvalidIndexes)) {
    			throw new IncorrectKernelBuildException("TCB: Unable to find TCB structure.");
    		}
    	}
		return xMasterTCB;
    }   
   
	/** Obtains the relevant changed column information as determined by the table.
	 * @param iColumn The index of the column to return the value for. Corresponds to the column index contained within the table.
	 * @return The text that is to be displayed in the appropriate column.
	 */
	public String getColumnText(int iColumn) {
		int iColumnMapping = -1;
		String sReturn = "Unknown";
		
		// Counts only items with a valid offset, the same filter vPopulateTaskTableHeadings uses,
		// so column n finds the item under heading n. With xTaskNameString invalid, column 1 is
		// the priority.
		for (int i = 0; i < xDataItems.length; i++) {
			if (xDataItems[i].getOffsetIntoStruct() >= 0) {
				iColumnMapping++;
				if (iColumnMapping == iColumn) {
					sReturn = xDataItems[i].getValueToDisplay(bIsCurrentTCB, bIsBlockedOnObject);
					break;
				}
			}
		}		
		return sReturn;
	}

    
	/** Sets the member values of the data items for a given TCB.  
	 * @param sData The byte-packed data associated with the TCB to process.
	 * @param lCurrentTCB The value of the pxCurrentTCB pointer.	 
	 */
	public void setMemberValues(String sData, long lCurrentTCB) {
		this.bIsModified = false;
		// Cleared before any early return, so an unchanged TCB that is not running reports false.
		this.bIsCurrentTCB = false;
		// Reprocess even with unchanged bytes if this is the running task or the high-water mark
		// asks for an update.
		if ((!sData.equals(sRawBytes)) || lCurrentTCB == this.lAddress || xHighWaterMark.updateRequired()) {
			// The contents of this TCB has changed.
			this.sRawBytes = sData;				
		} else {
			return;			
		}

		for(int i = 0; i < xDataItems.length; i++) {
			if (xDataItems[i].getOffsetIntoStruct() >= 0) {
				// setValue sits left of the || so later items are not skipped once a change is
				// seen.
				this.bIsModified = xDataItems[i].setValue(sData, DataItem.UNKNOWN_STRING_LENGTH) || this.bIsModified;
			}
		}
		if (lCurrentTCB == this.lAddress) {
			this.bIsCurrentTCB = true;
			// The appended comma makes the next comparison fail, so the TCB is reprocessed once
			// after it stops running and its current flag gets cleared.
			sRawBytes = sRawBytes + ",";
		} else {
			this.bIsCurrentTCB = false;
		}
		// Any event list text other than "None" counts as blocked on an object.
		if(xEventListItem.getValueToDisplay(false, false).equals("None")) {			
			this.bIsBlockedOnObject = false;
		} else {
			this.bIsBlockedOnObject = true;			
		}
		
	}
	

	/** Populates the headers within the table describing the TCB data. 
	 * 	If the view was successfully accessed, the views is not reconstituted
	 */
	public void vPopulateTaskTableHeadings() {
		if(TaskTable.getDefault() != null) {
			for (int i = 0; i < xDataItems.length; i++) {
				if (xDataItems[i].getOffsetIntoStruct() >= 0) {
					TaskTable.getDefault().vAddTaskTableColumn(xDataItems[i].getNameToDisplay());
				}
			}
		}
	}
	
	/** Return true if the TCB is currently the running task */
	public Boolean isCurrentTCB() {
		return bIsCurrentTCB ;
	}

	/** Return true if one of the table fields was changed. */
	public Boolean isModified() {
		return bIsModified;
	}
	
	/** Toggles the stack checking of the high-water mark item */
	public void vToggleStackChecking() {
		xHighWaterMark.vToggleStackChecking();
	}

	/**	Discards the master TCB model */
	public static void CleanUp() {
		// The next getMasterTCB call rebuilds the master.
		xMasterTCB = null;
	}

}
