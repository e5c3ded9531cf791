package pridevel;

/**
 * This action calls continueApp on the MIDlet.
 */
final class UpdateFinishAction implements Runnable {
    private final MobileQuestMIDlet midlet;

    UpdateFinishAction(MobileQuestMIDlet midlet) {
        this.midlet = midlet;
    }

    /**
     * Holds only the MIDlet, so it can be run repeatedly.
     */
    public final void run() {
        midlet.continueApp();
    }
}
