/*
 * Checks the items on the board through games started from the menu with the Boards helpers: an
 * item appearing on a free cell, being taken and showing again, waiting while a piece moves, what
 * each kind does to step, score and notice, and the shield and clover a player keeps and uses from
 * the item menu. Dice values are queued with rolls() and pieces placed with put(), so each outcome
 * is fixed, and the board's state is read by reflection on BoardCanvas fields. Helpers like
 * turnOf() make each test wait until the game loop is ready for the next key press.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Boards.*;

import org.junit.After;
import org.junit.Test;

import IxreRen.Phone;
import IxreRen.TextRenderer;

/** Items on the board and the item menu. */
public class ItemTest {

    /**
     * JUnit 4 makes a new instance for every test method, so each test gets its own 240 by 320
     * phone.
     */
    private Phone phone = Phone.start(240, 320);

    /**
     * Runs after every test, passed or failed.
     */
    @After
    public void quit() {
        phone.midlet().notifyDestroyed();
    }

    private static Indicator item(BoardCanvas board) throws Exception {
        return ((Indicator[]) Phone.get(board, "effects"))[0];
    }

    /** The track cell that holds board item 0, -1 for none. */
    private static int itemCell(BoardCanvas board) throws Exception {
        // Scans all 40 track cells and returns the first whose info reads 11.
        for (int cell = 0; cell < 40; cell++) {
            if (board(board).cellInfo(cell)[0] == 11) {
                return cell;
            }
        }
        // Also the result once the item has been taken and not yet shown again.
        return -1;
    }

    @Test
    public void anItemShowsOnAFreeCellIsTakenAndShowsAgain() throws Exception {
        // Items are wanted here, so their timers are left running.
        final BoardCanvas board = start(phone, 1, true);
        assertTrue("3 s after the start", Phone.waitFor(() -> item(board).isShowing(), 5000));
        int cell = itemCell(board);
        // The test also requires the item to avoid every cell that is a multiple of 10.
        assertTrue(cell >= 0 && cell % 10 != 0);
        int start = board(board).startOf(player(board, 0).getSeat());
        // put() lands on (start + step - 1) % 40, so this step sets the piece one cell short of
        // the item: start 0, item on cell 5, step 5, cell 4; a roll of 2 carries it over cell 5 to
        // cell 6.
        put(board, 0, 0, (cell - start + 40) % 40);
        rolls(board, 2, 2, 2);
        phone.press(Phone.SELECT);
        assertTrue("taken", Phone.waitFor(() -> !item(board).isShowing(), 5000));
        // The item must come back on some cell within 6 s of being taken.
        assertTrue("shows again", Phone.waitFor(() -> item(board).isShowing() && itemCell(board) >= 0, 6000));
    }

    @Test
    public void anItemWaitsWhileAPieceMoves() throws Exception {
        final BoardCanvas board = start(phone, 1, false);
        Phone.class.getName();
        // Setting moving by reflection makes the board act as if a piece were moving, with no move
        // actually started.
        java.lang.reflect.Field moving = BoardCanvas.class.getDeclaredField("moving");
        moving.setAccessible(true);
        moving.set(board, true);
        // The task runs on its own thread so the test can check the board while moving is still
        // true.
        Thread task = new Thread(new ResumeTask(board, 0));
        task.start();
        // Waits at most 400 ms; the item must stay hidden for that time.
        task.join(400);
        assertFalse(item(board).isShowing());
        // Once moving is cleared, the task has a second to place the item.
        moving.set(board, false);
        task.join(1000);
        assertTrue(item(board).isShowing());
        assertTrue(itemCell(board) % 10 != 0);
    }

    @Test
    public void eachItemDoesWhatItsHintSays() throws Exception {
        BoardCanvas board = start(phone, 1, false);
        Player me = player(board, 0);
        Notice notice = (Notice) Phone.get(board, "notice");
        String[] texts = (String[]) Phone.get(notice, "TEXTS");
        // kind, roll of the skull, step reached from step 1 with a six (the item on step 3), score, notice
        int[][] cases = {{0, 0, 9, 200, 0}, {1, 0, 8, 100, 1}, {2, 0, 6, -200, 3}, {3, 0, 3, -200, 2},
                {4, 2, 7, 0, 4}, {4, 3, 0, -400, 5}, {5, 0, 7, 500, -1}, {6, 0, 7, 500, -1}};
        for (int[] c : cases) {
            // Clears the previous case's item and holds the item timers back again.
            noItems(board);
            put(board, 0, 0, 1);
            // Puts an item of the case's kind on step 3 of player 0's way, which a six from step 1
            // passes over.
            item(board).place(board(board), (byte) 6, cell(board, 0, 3), (byte) c[0]);
            // Hides the notice so that the notice checked below is the one this case's item
            // produced.
            notice.setShown(false);
            int score = me.getScore();
            // The six moves the piece; the second value is taken by the skull's roll when kind 4
            // is placed.
            rolls(board, 6, c[1]);
            roll(phone, board);
            String kind = "kind " + c[0] + " skull roll " + c[1];
            assertTrue(kind, turnOf(board, 0, 10000));
            assertEquals(kind, c[2], me.piece(0).getStep());
            assertEquals(kind, c[3] + 500, me.getScore() - score); // a six with pieces waiting: 500
            if (c[4] >= 0) {
                // The expected notice is the TEXTS entry encoded by TextRenderer into one byte per
                // character, compared with the notice's bytes.
                byte[] text = new byte[texts[c[4]].length()];
                TextRenderer.encode(texts[c[4]], text);
                assertArrayEquals(kind, text, notice.getText());
            } else { // kept: a shield, then a clover
                // Kind 5 must leave counts {1, 0} and kind 6 {0, 1}: 6 - 5 = 1 and 5 - 5 = 0, or 6
                // - 6 = 0 and 6 - 5 = 1.
                assertArrayEquals(kind, new byte[] {(byte) (6 - c[0]), (byte) (c[0] - 5)}, me.getCounts());
                me.useItem(c[0] - 5);
            }
        }
    }

    @Test
    public void aShieldProtectsAPieceForARoundAndTheCannonLeavesItAlone() throws Exception {
        // Mode 0 means both players are human, so the test presses Select for player 1's roll as
        // well.
        final BoardCanvas board = start(phone, 0, false);
        final Player me = player(board, 0);
        Piece piece = put(board, 0, 0, 20); // cell 39
        me.keepItem(5);
        // Kind 3 stops a piece on its cell (in the cases above a six from step 1 ended at step 3);
        // with the shield the piece must go past step 22.
        item(board).place(board(board), (byte) 6, cell(board, 0, 22), (byte) 3);
        Piece theirs = put(board, 1, 0, 8); // cell 37, five cells behind where the shielded piece stops
        // Player 0 rolls 3, from step 20 to 23 (cell 2); player 1 rolls 5.
        rolls(board, 3, 5);
        roll(phone, board);
        assertTrue("use an item?", inState(board, 11));
        phone.press(Phone.SELECT);
        assertTrue(((MenuButton) Phone.get(board, "menuButton")).isVisible());
        phone.press(Phone.SELECT); // the shield
        assertTrue(turnOf(board, 1, 10000));
        assertEquals(0, me.getCurrent());
        assertEquals("not stopped by the cannon", 23, piece.getStep());
        assertArrayEquals(new byte[] {0, 0}, me.getCounts());
        int before = theirs.getStep();
        roll(phone, board); // a 5 would reach the protected piece: bounced back
        assertTrue(turnOf(board, 0, 10000));
        // From cell 37, a 5 would land on cell 2, where the shielded piece stands; the piece ends
        // one step short, at before + 4.
        assertEquals(before + 4, theirs.getStep());
        assertTrue(piece.isActive());
        assertEquals("the round is over", 5, me.getCurrent());
    }

    @Test
    public void theItemMenuCloverNoAndTheRightSoftKey() throws Exception {
        BoardCanvas board = start(phone, 1, false);
        Player me = player(board, 0);
        Piece piece = put(board, 0, 0, 10);
        me.keepItem(6);
        MenuButton menu = (MenuButton) Phone.get(board, "menuButton");
        // The piece must go from step 10 to 12, then to 14, then to 18 once the clover brings its
        // roll of 4.
        rolls(board, 2, 2, 2, 2, 2, 4);
        roll(phone, board);
        phone.press(Phone.RIGHT, Phone.SELECT); // Không: the turn goes on
        assertTrue(turnOf(board, 0, 10000));
        assertEquals(12, piece.getStep());
        roll(phone, board);
        phone.press(Phone.LEFT, Phone.SELECT); // back to Có: the item menu
        assertTrue(menu.isVisible());
        phone.press(Phone.SOFT2); // closes the menu: the turn goes on
        assertTrue(turnOf(board, 0, 10000));
        assertFalse(menu.isVisible());
        assertEquals(14, piece.getStep());
        // Closing the menu with the right soft key keeps the clover.
        assertArrayEquals(new byte[] {0, 1}, me.getCounts());
        roll(phone, board);
        phone.press(Phone.SELECT, Phone.DOWN, Phone.SELECT); // the clover: another roll, a 4
        assertTrue(Phone.waitFor(() -> piece.getStep() == 18, 10000));
        // Using the clover leaves both counts at zero.
        assertArrayEquals(new byte[] {0, 0}, me.getCounts());
    }

    @Test
    public void aCpuPlayerUsesAShieldWhenAnOpponentIsCloseBehind() throws Exception {
        BoardCanvas board = start(phone, 1, false);
        Player cpu = player(board, 1);
        put(board, 1, 0, 10);
        cpu.keepItem(5);
        // The step is the distance from player 0's start to the CPU piece's cell, minus 4; put()
        // subtracts one more, so player 0's piece stands five cells behind the CPU piece.
        put(board, 0, 0, (cell(board, 1, 10) - cell(board, 0, 1) + 40) % 40 - 4);
        // Player 0 rolls 2, coming to three cells behind; the CPU then rolls 2, from step 10 to
        // 12.
        rolls(board, 2, 2);
        roll(phone, board);
        assertTrue(turnOf(board, 0, 10000));
        assertEquals(0, cpu.getCurrent());
        assertArrayEquals(new byte[] {0, 0}, cpu.getCounts());
        assertEquals(12, cpu.piece(0).getStep());
    }
}
