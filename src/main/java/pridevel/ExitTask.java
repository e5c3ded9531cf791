/*
 * Runnable that shuts down the Testing MIDlet through destroyApp(false) when run.
 */
package pridevel;

final class ExitTask implements Runnable
{
	private final Testing owner;
	
	ExitTask(Testing owner)
	{
		this.owner = owner;
	}
	
	public final void run()
	{
		owner.destroyApp(false);
	}
}
