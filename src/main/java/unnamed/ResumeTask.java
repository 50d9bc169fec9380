package unnamed;

import java.io.IOException;
import java.util.Random;
import java.util.TimerTask;

/**
 * Puts board item `index` on a free track cell with a kind picked at random, once no piece moves.
 * Start cells are never used: a piece comes out there.
 */
public class ResumeTask extends TimerTask {

    private static final Random random = new Random();

    private final BoardCanvas canvas;
    private final int index;

    public ResumeTask(BoardCanvas canvas, int index) {
        this.canvas = canvas;
        this.index = index;
    }

    public void run() {
        // Polls every 100 ms, so free cells are judged where the pieces stopped.
        while (canvas.isMoving()) {
            Pacer.pause(100);
        }
        Board board = canvas.getBoard();
        Indicator item = canvas.getEffects()[index];
        if (board == null || item == null) {
            return; // the game was closed
        }
        int cell;
        do {
            cell = random.nextInt(board.trackLength);
        } while (cell % 10 == 0 || board.cellInfo(cell)[0] != 0);
        try {
            // Each of Indicator's seven kinds, 0..6, is equally likely.
            item.place(board, canvas.getVariant(), cell, (byte) random.nextInt(7));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
