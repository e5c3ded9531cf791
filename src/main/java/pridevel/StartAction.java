package pridevel;

/**
 * This action calls continueApp on the MIDlet.
 */
final class StartAction implements Runnable {
    /**
     * Set once in the constructor, so every run goes to this same MIDlet.
     */
    private final MobileQuestMIDlet midlet;

    StartAction(MobileQuestMIDlet midlet) {
        this.midlet = midlet;
    }

    /**
     * Holds only the MIDlet, so it can be run repeatedly.
     */
    public final void run() {
        midlet.continueApp();
    }
}
