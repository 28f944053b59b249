package rtos.safertos.viewer.model;

import org.eclipse.cdt.debug.mi.core.MIException;

import rtos.safertos.viewer.controller.MIInterface;
import rtos.safertos.viewer.controller.QueueStore;
import rtos.safertos.viewer.views.TaskTable;

/**
 * This object represents a single field, and its location within its owning struct.  
 *
 */
public class DataItem
{
	/** Offset value marking a member that is not present in the struct. */
	protected final int STRUCT_MEMBER_NOT_PRESENT = -1;	
	
	/**
	 * Each word in the memory string is "0x" plus eight hex digits (10 characters) followed by one
	 * separator, so a new word starts every 11 characters.
	 */
	static final int iValueStringLength 			= 10;
	static final int iValueStringLengthIncludingComma 	= 11;
	static final int iAsciiCharsPerOctet 			= 2;
	static final int iOctetsPerValue			= 4;
	
	/** This indicates that the value returned is unsigned numeric data. */
	public static final int TYPE_UNSIGNED_LONG	= 0;
	/** This indicates that the value returned is a string. */
	public static final int TYPE_STRING 		= 1;
	/** The value is the address of an event list, mapped to a queue name. */
	public static final int TYPE_EVENT_LIST_ITEM = 2;
	/** This indicates that the value returned must always be returned in hex. */
	public static final int TYPE_HEX 			= 3;
	/** The value indicates a state list, so needs mapped to name at display time. */
	public static final int TYPE_STATE_LIST_ITEM 	= 4;
	/** The value is a stack address, used to report the unused stack space. */
	public static final int TYPE_HIGH_WATER_MARK 	= 5;
	/** The value indicates a fixed length string, which is not zero-terminated. */
	public static final int TYPE_FIXED_STRING 	= 6;
	/** The value contains a pointer to a 0x00-terminated string. */
	public static final int TYPE_STRING_POINTER = 7;
	
	
	/** The number of bytes of stack to check; 0 when stack checking is off. */
	private static int iStackCheckSize = 0;
	
	/** Sting used to confirm that a segment of stack is unused. */
	private final String sUnusedStackString     	= "0x00000000";
	/** The number of characters per word in the memory read, including the separator. */
	private final int	  iFourByteStringLength 	= 11;
	
	/** The number of bytes covered by a data item. */
	private final int	  iOctetsPerDataItem		= 4;
	/** The number of bytes of stack checked when stack checking is on. */
	private final int 	  iStackCheckDepth			= 256;
	
	/** Number of bytes read when the length of a string is not known.*/
	public static final int	UNKNOWN_STRING_LENGTH = 100;
	/** This is an unsigned 32-bit zero, in hex-ascii format.*/
	private static final String sZeroString = "0x00000000";
	
	
	
	
	/** The name of the data to get val. */
	private String	sItemName;
	/** The label that the user should see. */
	private String	sNameToDisplay;
	/** Limited precision storage of the value associated with the data item */
	private String  sValue;
	/** Above value with each word byte-reversed. */
	private String  sValueBigEndian;
	

	
	/** The offset into the structure that this item will live. */
	private int		iOffsetIntoStruct;
	
	/** The type of data. */
	private int		iType;
	
	/** True when the data has not yet been populated, and therefore needs to be resolved. */
	private boolean bUpdateRequired = true;
	
	/**
	 * @param sCName Name used within C code.
	 * @param sDisplayName Name to use within label in display.
	 * @param iDataType Int value indicating the way the data should be treated.
	 */
	public DataItem(String sCName, String sDisplayName, int iDataType ) {
		sItemName 			= sCName;
		sNameToDisplay 		= sDisplayName;
		iOffsetIntoStruct 	= STRUCT_MEMBER_NOT_PRESENT;
		iType 				= iDataType; 
		sValue				= "";
		sValueBigEndian 	= "";
	}
	
	
	/** Each word of the buffer will be a sequence of 8 hex char-acters, broken into two-character groups.
	 * Each two charater group represents an ascii character, but in reverse order.
	 * Characters after the first 0 can be ignored.
	 *  
	 * @return The string assembled from the values passed in
	 */
	public static String sReadStringFromBuffer(String sValueList ) {
		
		String	sReturn = "";
		byte[] cChars = new byte[sValueList.length()];  // Oversized, but simple solution.
		int		i	  = 0;
		String 	sWord;
		String 	sTemp;
		int		iWordIndex	=	0;
		int		iIndex;
		boolean done = false;
		
		// Step through the list of hex values, byte by byte.
		do {
			// Fetch a word-sized blob
			try {
				sWord = sValueList.substring(iWordIndex, iWordIndex + iValueStringLength);
				iIndex 	  = iOctetsPerValue * iAsciiCharsPerOctet; 
			} 
			catch (IndexOutOfBoundsException e) {
				System.err.println("DataItem: End of memory before end of string.");
				done = true;
				break;
			}

			// Within the word, read the bytes in backwards
			for ( ; iIndex > 1; iIndex -= iAsciiCharsPerOctet) {
			
				sTemp = sWord.substring(iIndex, iIndex + iAsciiCharsPerOctet);
				try {
					cChars[i] = (byte)Integer.parseInt(sTemp, 16);
					i++;
				}
				catch (NumberFormatException e) {
					// This may be because the 'word' is not complete.
					// Replace bad bytes with 0 to terminate the string.
					System.err.println("sReadStringFromBuffer: " + e.getMessage());
					sTemp = "00";
				}
				if (sTemp.equals("00")) {
					done = true;
					break;
				}
			}
			// Skips the separator to reach the next word.
			iWordIndex += iValueStringLengthIncludingComma;	
		}
		while (!done);
		
		sReturn = new String(cChars);
		
		// A decoded name of IDLE sets the interface to little-endian. setValue runs this decoder
		// before the big-endian one, so if both match, the big-endian call sets the flag last.
		if (sReturn.equals("IDLE")) {
			// The start of the Idle task name indicates that the hard-coded value defining
			// endianness must match.
			if (MIInterface.getDefault() != null) 
				MIInterface.getDefault().setLittleEndian(true);
		}
		return sReturn;
	}

	/** Each word of the buffer will be a sequence of 8 hex characters, broken into groups of 2.
	 * Each two charater group represents an ascii character, in correct order.
	 * Characters after the first 0 can be ignored.
	 *  
	 * @return The string assembled from the values passed in
	 */
	public static String sReadStringFromBufferBigEndian(String sValueList ) {
		
		String	sReturn = "";
		byte[] cChars = new byte[sValueList.length()];  // Oversized, but simple solution.
		int		i	  = 0;
		String 	sWord;
		String 	sTemp;
		int		iWordIndex	=	0;
		int		iIndex;
		boolean done = false;
		
		// Step through the list of hex values, byte by 4 byte
		do {
			// Fetch a word-sized blob
			try {
				sWord = sValueList.substring(iWordIndex, iWordIndex + iValueStringLength);
				iIndex 	  = iAsciiCharsPerOctet; 
			} 
			catch (IndexOutOfBoundsException e) {
				System.err.println("DataItem BE: End of memory before end of string.");
				done = true;
				break;
			}

			// Within the word, read the bytes in order
			for ( ; iIndex <= (iOctetsPerValue * iAsciiCharsPerOctet); iIndex += iAsciiCharsPerOctet) {
			
				sTemp = sWord.substring(iIndex, iIndex + iAsciiCharsPerOctet);
				try {
					cChars[i] = (byte)Integer.parseInt(sTemp, 16);
					i++;
				}
				catch (NumberFormatException e) {
					// This may be because the 'word' is not complete.
					// Replace bad bytes with 0 to terminate the string.
					System.err.println("sReadStringFromBufferBigEndian: " + e.getMessage());
					sTemp = "00";
				}
				if (sTemp.equals("00")) {
					done = true;
					break;
				}
			}
			iWordIndex += iValueStringLengthIncludingComma;	
		}
		while (!done);
		
		sReturn = new String(cChars);
		sReturn = sReturn.substring(0, i-1);

		if (sReturn.equals("IDLE")) {
			// The start of the Idle task name indicates that the hard-coded value defining
			// endianness must match.
			if (MIInterface.getDefault() != null) 
				MIInterface.getDefault().setLittleEndian(false);
		}
		return sReturn;
		
	}

	/**
	 * @param sValueList Raw data returned from the GDB interface
	 * @param iExpectedLength Some interpretations of the data will read beyond the memory passed in.
	 * @return true if the value passed in has changed after processing.
	 */
	public boolean setValue(String sValueList, int iExpectedLength ) {
		
		String sOriginal 		= sValue;
		String sOriginalBigEndian = sValueBigEndian;
		boolean bModified 		= false;	// Set if the value changed from previous value.
		
		String sStringMemory;
		
		// Truncate the data to the value of this data item only.
		int iValueLocation = iOffsetIntoStruct /iOctetsPerValue;
		iValueLocation *= iValueStringLengthIncludingComma;
		
		switch (iType) {
		case TYPE_STATE_LIST_ITEM:
			// Store the field verbatim. Resolve to a name at display time
			sValue = sValueList.substring(iValueLocation, iValueLocation + iValueStringLength);
			
			// Map this as needed at display time.
			break;
		case TYPE_STRING:
			// The value of strings are unlikely to change;
			// Just need to ensure that we have the latest memory read if unset.
			if (sValue == "") {
				sValue = sReadStringFromBuffer(sValueList.substring(iValueLocation));
				sValueBigEndian = sReadStringFromBufferBigEndian(sValueList.substring(iValueLocation));
				
			} 
			break;
			
		case TYPE_EVENT_LIST_ITEM:
			sValue = sValueList.substring(iValueLocation, iValueLocation + iValueStringLength);
			
			// A non-zero address is replaced by the queue name. A zero address, in either letter
			// case, shows as "None".
			if (!sValue.equals(sZeroString)) {
				sValue = QueueStore.getDefault().sGetNameFromQueueAddress(sValue);
			}
			
			// Now check for the string matching the zero address.
			if (sValue.equalsIgnoreCase(sZeroString))
				sValue = "None";
			break;
			
		case TYPE_HIGH_WATER_MARK:
			// sValue keeps the stack address, while sValueBigEndian carries the computed
			// unused-byte figure; getValueToDisplay shows the latter.
			sValue = sValueList.substring(iValueLocation, iValueLocation + iValueStringLength);
			sValueBigEndian = prvGetStackHighWaterMark();
			break;
			
		case TYPE_FIXED_STRING:
			if (sValue == "") {  // First time...
				// The whole buffer is stored, whatever the member's offset.
				sValue = sValueList;  // Use full string
				sValueBigEndian = sValueList;
			}
			break;
		case TYPE_STRING_POINTER:
			
			if (sValue == "") {  // First time...
				// Need to get the address, and then the string itself.
				try {
					// A null char pointer or a failed read leaves both values empty, so the string
					// is tried again on the next call. iExpectedLength bytes are read at the
					// pointer.
					if (!sValueList.substring(iValueLocation, iValueLocation + iValueStringLength).equals(sZeroString)) {
						sStringMemory = MIInterface.getDefault().sGetMemory(Long.decode(sValueList.substring(iValueLocation, iValueLocation + iValueStringLength))
								, iExpectedLength);
					}
					else
						sStringMemory = null;
				}
				catch (NumberFormatException e) {
					sStringMemory = null;
					System.err.println("DataItem: Failed to parse char * address.\n" + e.getMessage());
				} 
				catch (MIException e) {
					sStringMemory = null;
					System.err.println("DataItem: Failed to load char * address.\n" + e.getMessage());
				}
				
				if (sStringMemory != null)
				{
					sValue = sReadStringFromBuffer(sStringMemory);
					sValueBigEndian = sReadStringFromBufferBigEndian(sStringMemory);
				}
				else {
					sValue 			= "";
					sValueBigEndian = "";
				}
			}
			break;
			
		default:
			// Just copy the specific element from the memory we have.
			sValue = sValueList.substring(iValueLocation, iValueLocation + iValueStringLength);
			break;
		}
		
		// Return success if value has been altered by this operation.
		bModified = ((!sOriginal.equals(sValue) || (!sOriginalBigEndian.equals(sValueBigEndian))));
		return bModified;
	}
	
	
	/** Return the name to display.
	 * @return The string to use in label field.
	 */
	public String getNameToDisplay() {
		return sNameToDisplay;
	}


	/** Return the number of unused bytes.
	 * 
	 * @return a string representing the unsued space.
	 * 
	 */
	private String prvGetStackHighWaterMark() {
				
		int iUnusedSpace = 0;
		int iBytes		= -1; 	// Set invalid initially
		int iLength		= 0;
		String sMemoryBlock;
		String sSubString;
		String sReturn   = "Off";
		
		// Only generate the full string if stack checking is on and the address is known
		if ((iStackCheckSize > iOctetsPerDataItem) && (sValue != null) && (!sValue.equals("Off"))) {
			try {				
				sMemoryBlock = MIInterface.getDefault().sGetMemory(Long.decode(sValue), iStackCheckSize);
				iLength 	 = sMemoryBlock.length();
				
				// Step through in blocks of chars that represent a single word.
				for( iBytes = 0; iBytes < iLength; iBytes += iValueStringLengthIncludingComma) {
										
					sSubString = sMemoryBlock.substring(iBytes, iBytes + iValueStringLengthIncludingComma-1);
			
					if (!sSubString.equals(sUnusedStackString))
						break;
					else
						iUnusedSpace += iOctetsPerDataItem;
				}
			} 
			catch (MIException e) {
				System.err.println("prvGetStackHighWaterMark: " + e.getMessage());
				iUnusedSpace = 0;
				iBytes		= -1; 	// Set invalid initially
				iLength		= 0;
			} 
			catch (NumberFormatException e) {
				System.err.println("prvGetStackHighWaterMark: " + e.getMessage());
				iUnusedSpace = 0;
				iBytes		= -1; 	// Set invalid initially
				iLength		= 0;
			}
			// Reaching the end without finding a used word means every checked byte is free, shown
			// as ">256". After an exception, iBytes -1 is below iLength 0, so "0" is shown.
			if (iBytes >= iLength) {
				sReturn = ">" + iStackCheckSize;
			}
			else {
				 // Cheap way to convert back to string.
				sReturn =  Integer.toString(iUnusedSpace);				
			}
		}
		
		return sReturn;
	}

	/**
	 * @param bCurrentStruct true if the struct tracks the current TCB. No address available in that case. 
	 * @param bBlockedOnObject true if the list associated with the state is shared between blocked and suspended.
	 * @return A meaningful value associated with the field.
	 */
	public String getValueToDisplay(boolean bCurrentStruct, boolean bBlockedOnObject) {
		
		String sReturn;
		
		switch(iType) {

		case TYPE_STRING_POINTER:
		case TYPE_FIXED_STRING:
		case TYPE_STRING:
			if (MIInterface.getDefault() != null) {
				if (MIInterface.getDefault().isLittleEndian())
					sReturn = sValue;
				else
					sReturn = sValueBigEndian;
			}
			else {
				sReturn = "None";
			}
		break;
		
		case TYPE_STATE_LIST_ITEM:

			// The value must map to one of the state lists.
			if (bCurrentStruct)
				sReturn = "RUNNING";
			else {
				if (sValue.equalsIgnoreCase(""))
					sReturn = "Not known";
				else {
					if (TaskTable.getDefault() != null) {
						sReturn = TaskTable.getDefault().xTaskStore.sGetStateFromListAddress(Long.decode(sValue));
						// A suspended entry waiting on an object is shown as blocked;
						// a blocked entry not waiting on an object is delaying.
						if ((sReturn == "SUSPENDED") && (bBlockedOnObject))
							sReturn = "BLOCKED";
						else if ((sReturn == "BLOCKED") && (!bBlockedOnObject))
							sReturn = "DELAYING";
						
					}
					else
						sReturn = "Not known";
				}
			}
			break;
			
		case TYPE_HIGH_WATER_MARK:
			sReturn = sValueBigEndian;
			break;
			
		case TYPE_UNSIGNED_LONG:
			if (sValue.equalsIgnoreCase(""))
				sReturn = "Not known";
			else try {
				// Long.decode accepts the "0x" prefix, so hex words display in decimal. An
				// unparsable value shows as empty.
				sReturn = Long.decode(sValue).toString();
			} catch (NumberFormatException e) {
				sReturn = "";
				System.err.println("getValueToDisplay: " + e.getMessage());
			}
			break;
		
		case TYPE_HEX:
		default:
			sReturn = sValue;
			break;
		
		
		}

		
		return sReturn;
	}
	
	/** Set the offset of this item within its owning struct.
	 * @param iOffset The value to record.
	 * 
	 */
	public void setOffset(int iOffset) {
		iOffsetIntoStruct = iOffset;
	}

	/** The name of the data in the target.
	 * @return the target name,
	 */
	public String getDataItemName() {
		return sItemName;
	}

	public int getOffsetIntoStruct() {
		return iOffsetIntoStruct;
	}

	public int getType() {
		return iType;
	}

	/** Toggle whether stack monitoring is enabled or not.
	 * 
	 */
	public void vToggleStackChecking() {
		// iStackCheckSize is static, so toggling any item switches stack checking for every item.
		if (iStackCheckSize == 0)
			iStackCheckSize = iStackCheckDepth;
		else
			iStackCheckSize = 0;
		
		bUpdateRequired = true;
	}

	/** Indicate whether data in the item need to be updated.
	 * Except if stack monitoring is active, the value does not change.
	 * @return true if the data needs updated. 
	 */
	public boolean updateRequired() {
		boolean bUpdate;
		
		// With stack checking off, the flag is returned once and then cleared. With it on, every
		// call requests an update because stack contents change.
		if (iStackCheckSize == 0) {
			bUpdate = bUpdateRequired;
			bUpdateRequired = false;
		}
		else {
			bUpdate = true;
			bUpdateRequired = true;
		}
		
		return bUpdate;
	}
	
}
