package pridevel;

/**
 * This action calls openSelectedQuest on the MIDlet.
 */
final class ShowInputAction implements Runnable {
    private final MobileQuestMIDlet midlet;

    ShowInputAction(MobileQuestMIDlet midlet) {
        this.midlet = midlet;
    }

    /**
     * Holds only the MIDlet, so it can be run repeatedly.
     */
    public final void run() {
        midlet.openSelectedQuest();
    }
}
