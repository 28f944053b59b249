package rtos.safertos.viewer.model;

import java.util.LinkedList;
import java.util.List;

/** This class handles reading registry details.
 * It uses a single class as the master that contains the offsets for all entries.
 * Offsets will be initialised to reference the master object.
 *
 */

public class QueueRegistryItem extends TargetStruct 
{
	
	private DataItem pcQueueName	= new DataItem("pcQueueName", "Queue Name", DataItem.TYPE_STRING_POINTER);
	private DataItem xHandle		= new DataItem("xHandle", "Queue Handle"  , DataItem.TYPE_HEX);
	
	public RTOSQueue	xQueue;
	static List<Integer> InvalidIndexes = new LinkedList<Integer>();
	
	/** This is the master object used to get offsets into the struct.
	 * 
	 */
	private static QueueRegistryItem	xQueueRegisterMaster = null;
		
	
	/** Constructor to be called upon instantiation.
	 * 
	 */
	public QueueRegistryItem() {
		xDataItems = new DataItem[] 
				{
				pcQueueName, xHandle
				};
		
		sStructureSizeQueryString = "sizeof(xQueueRegistryItem)";
		sStructureStartQueryString = "&(xQueueRegistry[0])";
		sStructureMemberQueryString = "&(xQueueRegistry[0].";
		
		// Offsets are copied by array index, so xDataItems must list the members in the same order
		// as in the master. An item built before the master exists keeps the not-present offset.
		if (xQueueRegisterMaster != null)
		{		
			// Copy the offsets already obtained by the master object.
			for (int i=0; i<xDataItems.length; i++)  {
				xDataItems[i].setOffset(xQueueRegisterMaster.getOffset(i));
			}
		}
	}
		
	/** This loads the values from the target, and calls DataItem methods to process it.
	 *
	 * @param sData The memory read from the target.
	 */
	public void setMemberValues(String sData) {

		// Optimise for the case where the data is the same as last time.
		if (!sData.equals(sRawBytes)) {
			sRawBytes = sData;
	
			// Parse each element
			for (int i=0; i<xDataItems.length; i++) {
				xDataItems[i].setValue(sData, DataItem.UNKNOWN_STRING_LENGTH);
			}
			
		}
	}

	/** We have only one registry, used throughout the application.
	 * This returns it.
	 * @return the registry object for use throughout the app.
	 */
	public static QueueRegistryItem getDefault()
	{
		// Note: do not assign directly if this is non-null.
		// This is because the data items must be instantiated independently.
		if (xQueueRegisterMaster == null) {
			// Only the master queries the target for the struct layout. Its data items are
			// separate objects from those of later instances.
			xQueueRegisterMaster = new QueueRegistryItem();
			xQueueRegisterMaster.prvObtainStructure(InvalidIndexes);
		}
		return xQueueRegisterMaster;
	}

	/** Get the users short-name for the queue.
	 * 
	 * @return the human-friendly queue name label, or an empty string;
	 */
	public String getQueueName()  {
		return pcQueueName.getValueToDisplay(false, false);
	}
	
	/** Get the debug queue handle.
	 * 
	 * @return the human-friendly queue handle value, or an empty string;
	 */
	public String getQueueHandle() {
		return xHandle.getValueToDisplay(false, false);
	}

	public static void CleanUp() {
		// Clearing the master makes the next getDefault query the layout again.
		xQueueRegisterMaster = null;
		InvalidIndexes	 = new LinkedList<Integer>();
		
	}
	
}
