package pridevel;

/**
 * Opens the given path as a file URL in the player.
 */
final class QuestLoadTask implements Runnable {
    private final MobileQuestMIDlet midlet;

    QuestLoadTask(MobileQuestMIDlet midlet) {
        this.midlet = midlet;
    }

    public final Runnable setPath(String path) {
        this.path = path;
        return this;
    }

    public final void run() {
        // Call setPath first, since a null path is concatenated as the text "null".
        MobileQuestMIDlet.getPlayer(midlet).compileSource("file:///" + path);
    }

    private String path;
}
