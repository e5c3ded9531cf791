package pridevel;

/**
 * StoreAccess gives access to the labels of the quest interpreter.
 */
public class StoreAccess {
    public String[] findLabels(String prefix) {
        return QuestCanvas.getInterpreter(game).findLabels(prefix);
    }

    /**
     * Starting at any label always resets the canvas state to 0 afterwards.
     */
    public void startAt(String label) {
        QuestCanvas.getInterpreter(game).startQuest(label);
        QuestCanvas.resetState(game, 0);
    }

    StoreAccess(QuestCanvas game) {
        this.game = game;
    }

    private final QuestCanvas game;
}
