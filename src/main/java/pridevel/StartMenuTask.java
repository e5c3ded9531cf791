package pridevel;

/**
 * Shows the Testing menu once the key layout is set.
 */
final class StartMenuTask implements Runnable
{
	private final Testing owner;
	
	StartMenuTask(Testing owner)
	{
		this.owner = owner;
	}
	
	public final void run()
	{
		Testing.runMenu(owner);
	}
}
