package rtos.safertos.viewer.model;

import java.util.List;

import org.eclipse.cdt.debug.mi.core.MIException;

import rtos.safertos.viewer.controller.MIInterface;
import rtos.safertos.viewer.views.IncorrectKernelBuildException;

/** Version of the TCB model designed to be drawn from ROM as opposed to refreshed. 
 *
 */
public class ROMTCB extends TCB {
	
	/// Constants & Data
	/** SafeRTOS identifier expression */
	private final static String ROMSafeRTOSIdentifier = "SafeRTOS";
	/** Address expression of the SafeRTOS version identifier in ROM */
	private final static String ROMSafeRTOSVersionIdentifierExpression = "0x02000000";
	/** The length of the SafeRTOS version string within the ROM (number of readable characters) */
	private final static int ROMSafeRTOSIdentifierLength = 16;
	/** The size of the TCB in ROM (Bytes) */
	private final static int iROM_TCB_STRUCTURE_SIZE = 76;		
	/** The offset of the Task Name Pointer within the TCB struct */
	private final static int iROM_TCB_TASK_NAME_OFFSET = 52;
	/** The offset of the Priority member within the TCB struct */
	private final static int iROM_TCB_PRIORITY_OFFSET = 8;
	/** The offset of the Stack Limit Pointer within the TCB struct */
	private final static int iROM_TCB_STACK_LIMIT_OFFSET = 4;
	/** The offset of the Top of Stack Pointer within the TCB struct */
	private final static int iROM_TCB_TOP_OF_STACK_OFFSET = 0;
	/** The offset of the State List Item within the TCB struct */
	private final static int iROM_TCB_STATE_LIST_OFFSET = 28;
	/** The offset of the Event List Item within the TCB struct */
	private final static int iROM_TCB_EVENT_LIST_OFFSET = 48;
	/** The offset of the High-Water Mark within the TCB struct */
	private final static int iROM_TCB_HIGH_WATER_MARK_OFFSET = 4;
	/** The offset of the Version number of the SafeRTOS buid within ROM */
	private final static int iROM_VERSION_NUMBER_OFFSET = 0;
	
	/// Methods
	/** Constructor
	 * 
	 * @param lAddressIn The address of this TCB within ROM.
	 */
	public ROMTCB(Long lAddressIn) {
		super(lAddressIn);
	}
		
	/** The accessor to the singleton Master TCB model instance
	 * @return The single master representation of the TCB struct model
	 */
	public static TCB getMasterTCB() throws IncorrectKernelBuildException {
		if (xMasterTCB == null) {
			// The master sits at address 0 and serves only as the source of offsets; TCB instances
			// built later copy their offsets from it.
			xMasterTCB = new ROMTCB(0L);
			// xMasterTCB is declared as TCB, but the object is a ROMTCB, so this call runs the ROM
			// override below rather than the debugger-driven version in TargetStruct.
			if(!xMasterTCB.prvObtainStructure(InvalidIndexes)) {
				throw new IncorrectKernelBuildException("ROMTCB: Failed to find the Version Identifier String.");
			}
		}
		return xMasterTCB;
	}
	
	/** A function used to obtain the definition of the TCB struct if we're using the ROM Version. */
	@Override
	protected boolean prvObtainStructure(List<Integer> InvalidIndexes) {
		// Stays null when the read fails, which counts as not a SafeRTOS ROM.
		String sSafeRTOSVersionIdentifier = null;
		boolean bSafeRTOSROM = false;
		
		/// 0. Set Struct size!
		this.iStructSizeBytes = iROM_TCB_STRUCTURE_SIZE;
		
		/// 1. Check for the RomVersion Identifier Expression
		// Grab the ROM assigned values.
		this.xTaskName.setOffset(iROM_TCB_TASK_NAME_OFFSET);
		this.xPriority.setOffset(iROM_TCB_PRIORITY_OFFSET);
		this.xStackLimit.setOffset(iROM_TCB_STACK_LIMIT_OFFSET);
		this.xTopOfStack.setOffset(iROM_TCB_TOP_OF_STACK_OFFSET);
		this.xStateListItem.setOffset(iROM_TCB_STATE_LIST_OFFSET);
		this.xEventListItem.setOffset(iROM_TCB_EVENT_LIST_OFFSET);
		// High-water mark and stack limit share offset 4, matching TCB, where both items name the
		// same pxStackLimit member.
		this.xHighWaterMark.setOffset(iROM_TCB_HIGH_WATER_MARK_OFFSET);
		// A negative offset keeps the name string item out of TCB's headings, columns and value
		// updates, which all skip offsets below zero.
		this.xTaskNameString.setOffset(TargetStruct.INVALID_OFFSET);
		
		// Read and decode failures are logged and swallowed; the identifier then stays null and
		// the method reports false instead of throwing.
		try {
			// Read 4 bytes at the version identifier address; the decoded string is expected to contain "SafeRTOS".
			String sVersionAddress = MIInterface.getDefault().sGetMemory(Long.decode(ROMSafeRTOSVersionIdentifierExpression), 4);
			DataItem pcVersionNumber = new DataItem("pcVersionNumber", "Version", DataItem.TYPE_STRING_POINTER);
			pcVersionNumber.setOffset(iROM_VERSION_NUMBER_OFFSET);
			pcVersionNumber.setValue(sVersionAddress, ROMSafeRTOSIdentifierLength);
			sSafeRTOSVersionIdentifier = pcVersionNumber.getValueToDisplay(false, false);
		} catch (NumberFormatException e) {
			System.err.println("ROMTCB: Failed to decode Version String Pointer Address.");
		} catch (MIException e) {
			System.err.println("ROMTCB: Failed to grab Version String Pointer from Address " + ROMSafeRTOSVersionIdentifierExpression);
		}
		
		if (sSafeRTOSVersionIdentifier != null) {
			System.out.println("ROMTCB: Found String: " + sSafeRTOSVersionIdentifier);
		}		
		if (sSafeRTOSVersionIdentifier!= null) {
			// The ROM is accepted only when the decoded text contains "SafeRTOS" anywhere in it.
			bSafeRTOSROM = sSafeRTOSVersionIdentifier.contains(ROMSafeRTOSIdentifier);
		}
		
		/// 3. return whether the structure found was a ROM or RAM structure
		return bSafeRTOSROM;
	}

}
