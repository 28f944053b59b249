package rtos.safertos.viewer.model;

import java.util.List;

import org.eclipse.cdt.debug.mi.core.MIException;

import rtos.safertos.viewer.controller.MIInterface;

/** Base model of a structure residing in target memory, with its data items and their offsets.
 */
public abstract class TargetStruct {
	/// Data members
	/** Represents the generic offset for data items in SafeRTOSStruct that have been calculated AS INVALID! */
	protected static final int INVALID_OFFSET = -1;
	/** Sets the last colour used in a readout call from the struct */
	protected int iLastColour = -1;
    
    /// Meta
    /** The raw address of the struct.    */
    protected long lAddress = 0x00;
    /** Valid. True if the address represents a location that contains a correctly formatted struct of this type. */
    protected boolean bValid = false;
    
    /// Data    
	/** The raw bytes that were obtained from the struct. */
	protected String sRawBytes = "";
	/** The data entries associated with this task.	 */
	protected DataItem xDataItems[];

    /// Query Strings
    /** The Expression used to designate the size of the structure. Done this way one time to prevent performance penalty */
    protected String sStructureSizeQueryString;
    /** The Expression used to designate the start of the structure. Done this way one time to prevent performance penalty */
    protected String sStructureStartQueryString;
    /** The Expression used to designate the offset into the structure of a given member. Done this way one time to prevent performance penalty */
    protected String sStructureMemberQueryString;   
    /** The size of any given structure for this type in any RAM of ROM Configuration. -1 if undetermined */    
    protected int iStructSizeBytes = -1;
    
    /** A function used to obtain the definition of the structure for the TCB in order to facilitate vendor independence. 
     * 
     * @param InvalidIndexes The list of data item indexes which are known to be invalid
     * @return true if the structure size and start address could be obtained from the debugger.
     */
    protected boolean prvObtainStructure(List<Integer> InvalidIndexes) {
    	// Set up intermediary variables for obtaining the struct definition
    	Boolean bStructureObtained = true;
    	long lCurrentStructAddress = 0;
		String sNameInStruct;
		long lReturned;	
		
    	/// @section: Obtaining size request. First time around
    	try {
			// Size and start share one try; if either fails, no member offsets are computed and
			// false is returned.
			iStructSizeBytes = MIInterface.getDefault().iEvaluateExpression(sStructureSizeQueryString);
			lCurrentStructAddress = MIInterface.getDefault().lEvaluateExpression(sStructureStartQueryString);
		} catch (MIException e) {
			bStructureObtained = false;
			System.err.println("Unable establish TargetStruct structure with size request " + sStructureSizeQueryString +
					" and structure start " + sStructureStartQueryString);
		}
		
		if (bStructureObtained) {
			for (int i = 0; i < xDataItems.length; i++) {
				// Indexes already known to be invalid are marked -1 without asking the debugger.
				if (InvalidIndexes.contains(i)) {
					xDataItems[i].setOffset(INVALID_OFFSET);
					continue;
				}
					
				try {
					// Interrogate the structure member address (This also means we have to convert to an integer to report back)
					sNameInStruct = xDataItems[i].getDataItemName();
					lReturned = MIInterface.getDefault().lEvaluateExpression(sStructureMemberQueryString + sNameInStruct + ")");
					// The offset is the member address minus the struct start: a start of
					// 0x20000000 and a member at 0x20000008 give 8. The difference is narrowed to
					// int.
					xDataItems[i].setOffset( (int) (lReturned - lCurrentStructAddress) );
				} catch (MIException e) {
					xDataItems[i].setOffset(TargetStruct.INVALID_OFFSET);
					// The list belongs to the caller and is shared, so later builds skip this
					// member; a failing member alone does not make the method return false.
					InvalidIndexes.add(i); // Flag here as an invalid index for all other attempts.
				}
			}
		}
		return bStructureObtained;
    }	
	
    /** Obtains the offset of the specified data item within the struct in bytes.
     * 
     * @param i The index of the offset to return within the data items associated with the TCB.
     * @return The offset in bytes of the data items relative to the location of the struct.
     */
	public int getOffset(int i) {
		// Used by subclass constructors to copy the master's offsets into each new instance.
		return xDataItems[i].getOffsetIntoStruct();
	}

	/** Obtains the address for the start of the struct.
	 * 
	 * @return An address in memory representing the origin location of the struct.
	 */
	public long getAddress() {
		return lAddress;
	}
	
	/** Obtains the size of the struct.
	 * 
	 * @return The size of the struct in bytes, -1 if undetermined.
	 */
	public long getSize() {
		// Stays -1 until the debugger or the ROM constants set a size.
		return iStructSizeBytes;
	}
	
	/** Sets whether this Task is valid. 
	 * 
	 * @param bValue true if the task table element represents raw memory location containing a task struct. False otherwise.
	 */
	public void vSetValid(boolean bValue) {
		bValid = bValue;		
	}
	
	/** Returns whether this task is valid.
	 * 
	 * @return true if the task table element represents raw memory location containing a task struct. False otherwise.
	 */
	public boolean getIsValid() {
		return bValid;
	}	
}
