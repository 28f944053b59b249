package rtos.safertos.viewer.controller;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.debug.mi.core.MIException;

import rtos.safertos.viewer.model.QueueRegistryItem;
import rtos.safertos.viewer.model.RTOSQueue;
import rtos.safertos.viewer.views.QueueTable;

/** Provides access to the queues named in the target's queue registry.
 *
 */
public class QueueStore
{
	/** The registry array in the target. */
	private static final String QueueRegistryArray	= "xQueueRegistry";
	/** An empty registry handle. */
	private static final String sZeroString			= "0x00000000";

	private static QueueStore xThisQueueStore = null;

	/** The queues found in the registry on the last read. */
	private List<RTOSQueue> listAllQueues = new ArrayList<RTOSQueue>();

	/** Constructor not to be called directly. */
	protected QueueStore()
	{
		;
	}

	/** Get the default QueueStore object, creating it if necessary.
	 *
	 * @return the QueueStore to be used.
	 */
	public static QueueStore getDefault() {
		if (xThisQueueStore == null)
			xThisQueueStore = new QueueStore();

		return xThisQueueStore;
	}

	/** Get an array of all the queues.
	 *
	 * @return an array of RTOSQueues for all the registered queues.
	 */
	public Object[] getQueueArray() {
		return listAllQueues.toArray();
	}

	/** Clear lists and the master structures. */
	public void CleanUp() {
		listAllQueues = new ArrayList<RTOSQueue>();
		RTOSQueue.CleanUp();
		QueueRegistryItem.CleanUp();
	}

	/** Read the registry and every registered queue from the target. */
	public void vHandleSuspendEvent() {
		try {
			QueueRegistryItem xRegistryMaster = QueueRegistryItem.getDefault();
			RTOSQueue xMasterQueue = RTOSQueue.getMasterQueue();
			int iEntrySize = (int) xRegistryMaster.getSize();
			int iEntries = MIInterface.getDefault().iEvaluateExpression("sizeof(" + QueueRegistryArray + ")") / iEntrySize;
			long lRegistryAddress = MIInterface.getDefault().lEvaluateExpression("&(" + QueueRegistryArray + "[0])");
			List<RTOSQueue> listQueues = new ArrayList<RTOSQueue>();

			for (int i = 0; i < iEntries; i++) {
				QueueRegistryItem xItem = new QueueRegistryItem();
				xItem.setMemberValues(MIInterface.getDefault().sGetMemory(lRegistryAddress + (long) i * iEntrySize, iEntrySize));
				String sHandle = xItem.getQueueHandle();
				if (sHandle.equals(sZeroString)) {
					continue;
				}
				// Keep the queue already held for this address, so that changes show.
				RTOSQueue xQueue = null;
				long lHandle = Long.decode(sHandle);
				for (RTOSQueue xHeld : listAllQueues) {
					if (xHeld.getAddress() == lHandle) {
						xQueue = xHeld;
					}
				}
				if (xQueue == null) {
					xQueue = new RTOSQueue(xItem.getQueueName(), sHandle);
				}
				xQueue.setMemberValues(MIInterface.getDefault().sGetMemory(xQueue.getAddress(), (int) xMasterQueue.getSize()), 0);
				listQueues.add(xQueue);
			}
			listAllQueues = listQueues;

			if (QueueTable.getDefault() != null && QueueTable.getDefault().iGetColumnCount() == 0) {
				xMasterQueue.vPopulateQueueTableHeadings();
				QueueTable.getDefault().xQueueTableCreateRows();
			}
		}
		catch (MIException e) {
			System.err.println("QueueStore.vHandleSuspendEvent MIException: " + e.getMessage());
		}
	}

	/**
	 * @param sAddress Address of an event list, as "0x" hex.
	 * @return the name of the queue that holds that list, or the address if no queue does.
	 */
	public String sGetNameFromQueueAddress(String sAddress) {
		if (listAllQueues.isEmpty()) {
			vHandleSuspendEvent();
		}
		String sDecimalAddress = String.valueOf(Long.decode(sAddress));
		for (RTOSQueue xQueue : listAllQueues) {
			if (sDecimalAddress.equals(xQueue.getTxQueueAddress()) || sDecimalAddress.equals(xQueue.getRxQueueAddress())) {
				return xQueue.getColumnText(0);
			}
		}
		return sAddress;
	}
}
