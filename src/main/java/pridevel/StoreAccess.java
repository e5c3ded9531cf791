package pridevel;

/**
 * StoreAccess gives access to the keys of the quest interpreter.
 */
public class StoreAccess {
    public String[] lookupKeys(String prefix) {
        return QuestCanvas.getInterpreter(game).getOptions(prefix);
    }

    /**
     * Activating any key always resets the canvas state to 0 afterwards.
     */
    public void storeValue(String key) {
        QuestCanvas.getInterpreter(game).startQuest(key);
        QuestCanvas.resetState(game, 0);
    }

    StoreAccess(QuestCanvas game) {
        this.game = game;
    }

    private final QuestCanvas game;
}
