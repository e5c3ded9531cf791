package pridevel;

/**
 * This action destroys the MIDlet.
 */
final class ExitAction implements Runnable {
    /**
     * Set once at construction, so every run asks this same MIDlet to quit.
     */
    private final MobileQuestMIDlet midlet;

    ExitAction(MobileQuestMIDlet midlet) {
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
