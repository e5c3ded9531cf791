package pridevel;

/**
 * This action calls checkForUpdates on the MIDlet.
 */
final class PlayerLoadAction implements Runnable {
    private final MobileQuestMIDlet midlet;

    PlayerLoadAction(MobileQuestMIDlet midlet) {
        this.midlet = midlet;
    }

    /**
     * Holds only the MIDlet, so it can be run repeatedly.
     */
    public final void run() {
        midlet.checkForUpdates();
    }
}
