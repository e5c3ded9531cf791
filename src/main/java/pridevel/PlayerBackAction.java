package pridevel;

/**
 * This action calls showInputBox on the MIDlet.
 */
final class PlayerBackAction implements Runnable {
    private final MobileQuestMIDlet midlet;

    PlayerBackAction(MobileQuestMIDlet midlet) {
        this.midlet = midlet;
    }

    /**
     * Holds only the MIDlet, so it can be run repeatedly.
     */
    public final void run() {
        midlet.showInputBox();
    }
}
