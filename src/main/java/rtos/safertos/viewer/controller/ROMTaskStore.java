package rtos.safertos.viewer.controller;

import rtos.safertos.viewer.model.ROMTCB;
import rtos.safertos.viewer.model.TCB;
import rtos.safertos.viewer.views.IncorrectKernelBuildException;

/** Task store for a kernel built into ROM: the TCBs follow ROMTCB's fixed layout. */
public class ROMTaskStore extends TaskStore
{
	protected static ROMTaskStore xThisROMTaskStore = null;

	/** Constructor not to be called directly. */
	protected ROMTaskStore()
	{
		;
	}

	/** Get the default ROMTaskStore object, creating it if necessary.
	 *
	 * @return the ROMTaskStore to be used.
	 */
	public static TaskStore getDefault() {
		if (xThisROMTaskStore == null)
			xThisROMTaskStore = new ROMTaskStore();

		return xThisROMTaskStore;
	}

	@Override
	protected TCB prvGetNewTCB(long lContainerAddress) {
		return new ROMTCB(lContainerAddress);
	}

	@Override
	protected TCB prvGetMasterTCB() throws IncorrectKernelBuildException {
		return ROMTCB.getMasterTCB();
	}
}
