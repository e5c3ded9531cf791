package pridevel;

/**
 * This action destroys the MIDlet.
 */
final class PlayerSaveAction implements Runnable {
    private final MobileQuestMIDlet midlet;

    PlayerSaveAction(MobileQuestMIDlet midlet) {
        this.midlet = midlet;
    }

    /**
     * false is the unconditional flag, so the MIDlet may decline destruction.
     */
    public final void run() {
        // Perform appropriate quit operations
        midlet.destroyApp(false);
    }
}
