package pridevel;

/**
 * This action calls showPlayer on the MIDlet.
 */
final class KeysRedefinedAction implements Runnable {
    /**
     * Set once in the constructor, so every run goes to this same MIDlet.
     */
    private final MobileQuestMIDlet midlet;

    KeysRedefinedAction(MobileQuestMIDlet midlet) {
        this.midlet = midlet;
    }

    /**
     * Holds only the MIDlet, so it can be run repeatedly.
     */
    public final void run() {
        midlet.showPlayer();
    }
}
