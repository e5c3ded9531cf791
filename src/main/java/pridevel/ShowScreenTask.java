package pridevel;

/**
 * Shows the Testing screen once the key layout is set.
 */
final class ShowScreenTask implements Runnable
{
	/**
	 * Set once at construction, so every run shows this same owner's screen.
	 */
	private final Testing owner;
	
	ShowScreenTask(Testing owner)
	{
		this.owner = owner;
	}
	
	public final void run()
	{
		Testing.runScreen(owner);
	}
}
