package unnamed;

/**
 * The lines of the high-score table.
 */
public class ScoreBoard {

    private final ScoreStore store;

    public ScoreBoard(ScoreStore store) {
        this.store = store;
    }

    /** @return the title, then one line an entry, best first */
    public String[] getLines() {
        String[] lines = new String[store.count + 1];
        lines[0] = "ĐIỂM CAO";
        for (int i = 0; i < store.count; i++) {
            lines[i + 1] = (i + 1) + ". " + store.names[i] + "  " + store.scores[i];
        }
        return lines;
    }
}
