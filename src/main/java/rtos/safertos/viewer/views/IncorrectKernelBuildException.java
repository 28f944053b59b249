package rtos.safertos.viewer.views;

/**
 * Thrown when the kernel build on the target is not the one a store expects.
 */
public class IncorrectKernelBuildException extends Exception 
{
	private static final long serialVersionUID = -2899288088161894802L;

	public IncorrectKernelBuildException(String string) {
		super(string);
	}

}
