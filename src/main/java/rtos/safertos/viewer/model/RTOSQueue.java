package rtos.safertos.viewer.model;

import java.util.LinkedList;
import java.util.List;

import rtos.safertos.viewer.views.QueueTable;

/** The representation of a queue task within which we wish to display.
 * 
 * This class also provides the backend for obtaining the required information from the debugger to benefit the queue viewer.
 * 
 */
public class RTOSQueue extends TargetStruct {
	/// Data members
	/// Table Parameters
	/** The data item associated with showing the number of items currently waiting in the queue. */
	private DataItem uxMessagesWaiting = new DataItem("uxItemsWaiting", "Current Length", DataItem.TYPE_UNSIGNED_LONG);	
	/** The data item associated with showing the maximum number of items the queue can hold. */
	private DataItem uxLength = new DataItem("uxMaxNumberOfItems", "Max Length", DataItem.TYPE_UNSIGNED_LONG);		
	/** The data item associated with showing the size of each queue item. */
	private DataItem uxItemSize = new DataItem("uxItemSize", "Item Size", DataItem.TYPE_UNSIGNED_LONG);		
	/// Meta Stuff
	/** The name of this queue */
	private DataItem xQueueName = new DataItem("", "Name                    ", DataItem.TYPE_FIXED_STRING);
	/** The address of this queue */
	private DataItem xAddress = new DataItem("", "Address           ", DataItem.TYPE_FIXED_STRING);
	/** The number of Tx'ers waiting to post data onto the queue */
	private DataItem xWaitingTx = new DataItem("xTasksWaitingToSend.uxNumberOfItems", "# Waiting Tx", DataItem.TYPE_UNSIGNED_LONG);		
	/** The number of Rx'ers currently waiting on the queue to be populated with data */
	private DataItem xWaitingRx = new DataItem("xTasksWaitingToReceive.uxNumberOfItems", "# Waiting Rx", DataItem.TYPE_UNSIGNED_LONG);		
	/** The address to the list of Tx'ers currently waiting to post data into the queue's buffer */
	private String sTasksWaitingToSendListAddress;
	/** The address to the list of Rx'ers currently waiting to acquire data from the queue's buffer */
	private String sTasksWaitingToReceiveListAddress;
	

	/// Ancillary Variables
	/** True if the column information was modified */
    private boolean bIsModified = false;
	/** String representation of zero */
	private static final String sZeroString = "0x00000000";


    /// Indexes of the data items that are not members of the target structure.
    private static final Integer iINDEX_OF_QUEUE_NAME = 0;
    /**
     * These indexes must match the positions of xQueueName and xAddress in the xDataItems array
     * built in the constructor; reordering that array breaks them.
     */
    private static final Integer iINDEX_OF_QUEUE_ADDRESS = 1;
    
    
    /// ROM Structure information.
    /** The size of the queue structure in ROM */
    private static final int iROM_QUEUE_STRUCTURE_SIZE = 96;
	/** The offset of the Number of Items in the struct */
	private final static int iROM_QUEUE_ITEMS_WAITING_OFFSET = 72;
	/** The offset of the max number of items that can be held in the struct */
	private final static int iROM_QUEUE_MAX_NUMBER_OF_ITEMS_OFFSET = 76;
	/** The offset of the Queue item size in ROM */
	private final static int iROM_QUEUE_ITEM_SIZE_OFFSET = 80;
	/** The offset of the Tasks waiting to Tx onto the queue */
	private final static int iROM_QUEUE_WAITING_TO_SEND_OFFSET = 16;
	/** The offset of the Tasks waiting to Rx from the queue */
	private final static int iROM_QUEUE_WAITING_TO_RECEIVE_OFFSET = 44;
	
	/** The list of invalid indexes within the DataItem array */
	static List<Integer> InvalidIndexes = new LinkedList<Integer>();
	
	/** The single instance of the master queue model that is used to calculate offsets, etc. */
	static RTOSQueue xMasterQueue = null;    
	
    // Methods
	/** Constructor. Assigns the name and queue address to the column variables as well as populates the description variables.
	 * 
	 * @param sName	The name of the queue
	 * @param sAddressIn The address of the queue
	 */
	public RTOSQueue(String sName, String sAddressIn) {		
		/// Construct
		// Configure the data items
		this.xDataItems = new DataItem[] {
				xQueueName, xAddress,
				uxMessagesWaiting, uxLength, uxItemSize,
				xWaitingTx, xWaitingRx
		};
	
		// Copy the queue details
		this.xQueueName.setValue(sName, DataItem.UNKNOWN_STRING_LENGTH);
		this.xAddress.setValue(sAddressIn, DataItem.UNKNOWN_STRING_LENGTH);
		// Long.decode accepts the "0x" prefix, so the master's "0x00000000" gives 0; a malformed
		// address throws NumberFormatException out of the constructor.
		this.lAddress = Long.decode(sAddressIn);
		
		// Flag the name and address items as invalid
		InvalidIndexes.add(iINDEX_OF_QUEUE_NAME);
		// The list is static, so every construction appends again and the list holds repeats;
		// prvObtainStructure only tests it for membership.
		InvalidIndexes.add(iINDEX_OF_QUEUE_ADDRESS);
		this.bValid = true;
		
		// Configure query strings
		this.sStructureSizeQueryString = "sizeof(xQUEUE)";
		// Queue members are measured off pxCurrentTCB cast to xQUEUE*; only address differences
		// are used, so the pointer need not refer to a queue.
		this.sStructureStartQueryString = "((xQUEUE*)pxCurrentTCB)";
		this.sStructureMemberQueryString = "&(((xQUEUE*)pxCurrentTCB)->";
				
		/// If the singleton exists, transpose the offsets from the singleton to this specific instance
		if (xMasterQueue != null) {
			// Offsets are copied by index, so this array must keep the same order and length as
			// the master's.
			for (int i = 0; i < xDataItems.length; i++) {
				this.xDataItems[i].setOffset(RTOSQueue.xMasterQueue.getOffset(i));
			}
			// Only non-master queues get list addresses; the master is built while xMasterQueue is
			// still null.
			prvGetListAddresses();
			return;
		}	
	}

	/** The accessor to the singleton Master queue model instance
	 * @return The single master representation of the queue struct model
	 */
	public static RTOSQueue getMasterQueue() {
		if (xMasterQueue == null) {
			xMasterQueue = new RTOSQueue("Master Queue", sZeroString);	
			if(!xMasterQueue.prvObtainStructure(InvalidIndexes)) {
				// The hardcoded ROM offsets are used only when the size or start expression fails;
				// a failing member expression alone still counts as success.
				xMasterQueue.vUseROMQueueStructure();
			}
		}
		return xMasterQueue;
	}   

		/** Initialises the master queue model with hardcoded ROM values (rather than through debugger queries). */
		private void vUseROMQueueStructure()  {
			/// Set ROM values
			RTOSQueue.xMasterQueue.iStructSizeBytes = iROM_QUEUE_STRUCTURE_SIZE;
			// Called only on the master, so this and RTOSQueue.xMasterQueue are the same object.
			uxMessagesWaiting.setOffset(iROM_QUEUE_ITEMS_WAITING_OFFSET);
			uxLength.setOffset(iROM_QUEUE_MAX_NUMBER_OF_ITEMS_OFFSET);
			uxItemSize.setOffset(iROM_QUEUE_ITEM_SIZE_OFFSET);
			xWaitingTx.setOffset(iROM_QUEUE_WAITING_TO_SEND_OFFSET);
			xWaitingRx.setOffset(iROM_QUEUE_WAITING_TO_RECEIVE_OFFSET);
			System.err.println("Using the queue structure information contained in ROM.");			
		}	
		
	/** Grabs the task list item addresses for constituent xLists within the structure. */
	private void prvGetListAddresses() {
		// String.valueOf gives a decimal string: a queue at 0x20000100 (536871168) with the ROM
		// offset 16 gives "536871184".
		this.sTasksWaitingToSendListAddress = String.valueOf(lAddress + xWaitingTx.getOffsetIntoStruct());
		this.sTasksWaitingToReceiveListAddress = String.valueOf(lAddress + xWaitingRx.getOffsetIntoStruct());		
	}	
	
	/** Sets the member values of the data items for this queue.  
	 * @param sData The byte-packed data associated with the queue to process.
	 * @param iCurrentTCB The address of the current top priority TCB.	 
	 */
	public void setMemberValues(String sData, int iCurrentTCB) {
		this.bIsModified = false;
		// Unchanged bytes return early with bIsModified left false.
		if(!sData.equals(sRawBytes)) {
			// The value has changed.
			this.sRawBytes = sData;				
		} else {
			return;			
		}
		for(int i = 0; i < xDataItems.length; i++) {
			// setValue sits left of the || so every item is still updated after an earlier one has
			// reported a change.
			this.bIsModified = xDataItems[i].setValue(sData, DataItem.UNKNOWN_STRING_LENGTH) || this.bIsModified;			
		}		
	}
	

	/** Populates the headers within the table describing the queue data. 
	 * 	If the view was successfully accessed, the views is not reconstituted
	 */
	public void vPopulateQueueTableHeadings() {
		if(QueueTable.getDefault() != null) {
			for (int i = 0; i < this.xDataItems.length; i++) {
				// The name and address items have no offset into the struct; they pass this filter
				// only through their type.
				if (xDataItems[i].getOffsetIntoStruct() >= 0 || xDataItems[i].getType() == DataItem.TYPE_FIXED_STRING) {
					QueueTable.getDefault().vAddQueueTableColumn(xDataItems[i].getNameToDisplay());
				}
			}
		}	
	}	

	/** Retrieves the address associated with the Tx'ers waiting to post data onto the queue. */
	public String getTxQueueAddress() {
		return sTasksWaitingToSendListAddress;
	}
	
	/** Retrieves the address associated with the Rx'ers currently waiting to read data from the queue. */
	public String getRxQueueAddress() {
		return sTasksWaitingToReceiveListAddress;
	}		
	
	/** Obtains the relevant changed column information as determined by the table.
	 * @param iColumn The index of the column to return the value for. Corresponds to the column index contained within the table.
	 * @return The text that is to be displayed in the appropriate column.
	 */
	public String getColumnText(int iColumn) {
		String sReturn = "Not Known";		
		// The column index maps straight onto xDataItems with no skipping of invalid items; past
		// the end the text is "Not Known".
		if (iColumn < xDataItems.length) {
			sReturn = xDataItems[iColumn].getValueToDisplay(false, false);
		}
		return sReturn;
	}

	/** Whether one of the table fields was changed. */
	public boolean isModified() {
		return bIsModified;
	}
	
	/** Cleans up the shared resources */
	public static void CleanUp() {
		// The next getMasterQueue call then queries the debugger again with an empty invalid list.
		xMasterQueue = null;
		InvalidIndexes = new LinkedList<Integer>();
	}

	
}
