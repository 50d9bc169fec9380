package unnamed;

import static org.junit.Assert.assertNotNull;

import java.lang.reflect.Field;
import java.util.Random;
import java.util.Timer;

import IxreRen.Phone;

/** Test helpers for games on the board, started from the menu as a user starts them. */
final class Boards {

    private Boards() {
    }

    /**
     * Picks the mode in TÙY CHỌN (0 against a human, 1..3 CPU players), then VÁN MỚI and Select:
     * the board MenuCanvas creates. Board items are held back (their timers replaced) unless wanted.
     */
    static BoardCanvas start(Phone phone, int mode, boolean items) throws Exception {
        phone.menu();
        phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.SELECT, Phone.UP, Phone.UP, Phone.UP);
        for (int i = 0; i < mode; i++) {
            phone.press(Phone.DOWN);
        }
        phone.press(Phone.SELECT); // the choice stays on the same line of the main menu
        // Going back up by the same count returns to VÁN MỚI, the top line.
        for (int i = 0; i < mode; i++) {
            phone.press(Phone.UP);
        }
        // Select VÁN MỚI, then player 1 takes the first character.
        phone.press(Phone.SELECT, Phone.SELECT);
        if (mode == 0) {
            phone.press(Phone.RIGHT, Phone.SELECT); // the second player takes the next character
        }
        BoardCanvas board = phone.waitFor(BoardCanvas.class, 5000);
        assertNotNull("the board follows the character choice", board);
        if (!items) {
            noItems(board);
        }
        return board;
    }

    /** Takes the board items off and holds them back: their timers replaced by idle ones. */
    static void noItems(BoardCanvas board) throws Exception {
        // Cancelling drops the scheduled item tasks. A fresh timer stands in because scheduling on
        // a cancelled java.util.Timer throws IllegalStateException, and as a daemon it does not
        // keep the JVM up.
        Timer[] timers = (Timer[]) Phone.get(board, "timers");
        for (int i = 0; i < 2; i++) {
            timers[i].cancel();
            timers[i] = new Timer(true);
        }
        // A first byte above 10 marks an item cell. Owner 0 with piece -1 clears it.
        for (int cell = 0; cell < 40; cell++) {
            if (board(board).cellInfo(cell)[0] > 10) {
                board(board).markCell(0, -1, cell);
            }
        }
    }

    /** The dice gives these values, in order, then 2s. */
    static void rolls(final BoardCanvas board, final int... values) throws Exception {
        Field random = DiceRoller.class.getDeclaredField("random");
        random.setAccessible(true);
        random.set(Phone.get(board, "dice"), new Random() {
            int next;

            // bound is ignored. The dice shows the returned value plus one, so values[n] - 1 gives
            // face values[n]. Past the list, 1 gives 2s, which bring no piece out and give no
            // extra roll.
            public int nextInt(int bound) {
                return next < values.length ? values[next++] - 1 : 1;
            }
        });
    }

    static Player player(BoardCanvas board, int i) throws Exception {
        return ((Player[]) Phone.get(board, "players"))[i];
    }

    static Board board(BoardCanvas board) throws Exception {
        return (Board) Phone.get(board, "board");
    }

    /** Brings piece i of player p out and on to the given step of its way (1: its start cell). */
    static Piece put(BoardCanvas canvas, int p, int i, int step) throws Exception {
        Player player = player(canvas, p);
        Board board = board(canvas);
        Piece piece = player.piece(i);
        // The piece is counted only when it comes out, so putting an active piece again leaves
        // activePieces right.
        if (!piece.active) {
            player.activePieces++;
        }
        // Only a track cell (0 to 39) is unmarked, and a home-column cell is left as it is.
        if (piece.cell >= 0 && piece.cell < 40) {
            board.markCell(0, -1, piece.cell);
        }
        // Step 1 is the start cell and the way wraps at 40: start 30 and step 12 give (30 + 11) %
        // 40 = 1.
        int cell = (board.startOf(player.getSeat()) + step - 1) % 40;
        piece.active = true;
        piece.step = (byte) step;
        piece.cell = (byte) cell;
        short[] xy = board.coordAt(cell);
        piece.setXY(xy[0], xy[1]);
        board.markCell(player.getId(), i, cell);
        // The last piece put is left selected, and tests rely on that.
        player.selected = (byte) i;
        return piece;
    }

    /** The track cell of a player's way at a step. */
    static int cell(BoardCanvas canvas, int p, int step) throws Exception {
        return (board(canvas).startOf(player(canvas, p).getSeat()) + step - 1) % 40;
    }

    static int state(BoardCanvas board) throws Exception {
        return ((Byte) Phone.get(board, "state")).intValue();
    }

    /** Waits until the board is in a state (it passes others on the way). */
    static boolean inState(final BoardCanvas board, final int state) {
        return Phone.waitFor(() -> state(board) == state, 3000);
    }

    /** Select on the board: rolls, and returns once the roll is over (the state moved on). */
    static void roll(Phone phone, final BoardCanvas board) {
        phone.press(Phone.SELECT);
        // The result is ignored. If the roll never starts, this returns after 5 s and the caller's
        // next wait fails.
        Phone.waitFor(() -> state(board) != 1, 5000);
    }

    /**
     * Waits until the turn is back with player p, waiting to roll, and the game loop has seen no key
     * down (it acts on a change of the keys only: a press it read as still down would be lost).
     */
    static boolean turnOf(final BoardCanvas board, final int p, long millis) {
        return Phone.waitFor(() -> ((Byte) Phone.get(board, "currentPlayer")) == p && state(board) == 1
                && !((Boolean) Phone.get(board, "moving")) && ((Integer) Phone.get(board, "keyStates")) == 0
                && ((Integer) Phone.get(board, "prevKeyStates")) == 0, millis);
    }
}
