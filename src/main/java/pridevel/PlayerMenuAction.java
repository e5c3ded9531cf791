package pridevel;

/**
 * This action calls loadBrowser on the MIDlet.
 */
final class PlayerMenuAction implements Runnable {
    private final MobileQuestMIDlet midlet;

    PlayerMenuAction(MobileQuestMIDlet midlet) {
        this.midlet = midlet;
    }

    /**
     * Holds only the MIDlet, so it can be run repeatedly.
     */
    public final void run() {
        midlet.loadBrowser();
    }
}
