/*
 * Plays games on an emulated phone and reads pieces, players and board fields by reflection. It
 * covers character choice from the menu, the layout for each screen size, bringing pieces out,
 * moving, capturing, the home column, winning, CPU turns, and pausing and resuming through the
 * menu. Most tests start a game with Boards.start, fix the coming dice results in order with
 * rolls, and place pieces with put. Outcomes are polled with turnOf, inState and waitFor rather
 * than read at once. Track distances are wrapped modulo 40.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Boards.*;

import java.lang.reflect.Field;
import java.util.Random;

import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.Sprite;

import org.junit.After;
import org.junit.Test;

import IxreRen.MenuCanvas;
import IxreRen.Phone;
import IxreRen.SunnetMIDlet;

/** Playing a game on the board, started from the menu as a user starts it. */
public class BoardTest {

    /**
     * At 240x320 the board uses layout variant 6, as the size table below checks.
     */
    private Phone phone = Phone.start(240, 320);

    @After
    public void quit() {
        phone.midlet().notifyDestroyed();
    }

    @Test
    public void characterChoiceGoesBackOrStartsTheBoardWithOnePlay() throws Exception {
        MenuCanvas menu = phone.waitFor(MenuCanvas.class, 5000);
        // SELECT opens the character choice; RIGHT and DOWN move it to choice 4.
        phone.press(Phone.SELECT, Phone.RIGHT, Phone.DOWN);
        assertEquals((byte) 4, Phone.get(menu, "characterChoice"));
        // SOFT1 goes back from the choice to the main menu.
        phone.press(Phone.SOFT1);
        assertEquals(Boolean.TRUE, Phone.get(menu, "inMainMenu"));
        // Choosing again with one RIGHT starts the game with player 0 in seat 2 against a CPU,
        // using up the fresh store's one play.
        phone.press(Phone.SELECT, Phone.RIGHT, Phone.SELECT);
        BoardCanvas board = phone.waitFor(BoardCanvas.class, 5000);
        assertEquals(2, player(board, 0).getSeat());
        assertTrue(player(board, 1).isAuto());
        assertEquals(0, ((SunnetMIDlet) phone.midlet()).getTimes());
    }

    @Test
    public void twoHumansChooseAgainFromPlayerOneAfterBack() throws Exception {
        phone.menu();
        // Index 3 opens the options; three UPs and SELECT pick the mode for two humans.
        phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.SELECT, Phone.UP, Phone.UP, Phone.UP, Phone.SELECT);
        phone.press(Phone.SELECT, Phone.SELECT, Phone.SOFT1); // player 1 picked, then back
        // After going back, player 1 picks again: RIGHT gives seat 2, then player 2 takes the
        // first choice, seat 1.
        phone.press(Phone.SELECT, Phone.RIGHT, Phone.SELECT, Phone.SELECT);
        BoardCanvas board = phone.waitFor(BoardCanvas.class, 5000);
        assertNotNull(board);
        assertEquals("player 1 chose again", 2, player(board, 0).getSeat());
        assertEquals(1, player(board, 1).getSeat());
    }

    @Test
    public void eachScreenSizeGetsItsLayoutAndTheBoardFits() throws Exception {
        // Each row holds width, height and the expected variant: 240x320 gives 6, 176x220 gives 8,
        // 128x160 gives 7.
        int[][] sizes = {{240, 320, 6}, {176, 220, 8}, {128, 160, 7}};
        for (int[] size : sizes) {
            // Phone.start ends the previous phone's MIDlet; replacing the field lets quit() end
            // the last one.
            phone = Phone.start(size[0], size[1]);
            BoardCanvas board = start(phone, 1, false);
            assertEquals((byte) size[2], Phone.get(board, "variant"));
            Layer layer = ((Backdrop) Phone.get(board, "backdrop")).getLayer();
            assertTrue(layer.getX() >= 0 && layer.getX() + layer.getWidth() <= size[0]);
            // The board must leave 20 pixels below it for the text line.
            assertTrue("room for the line below", layer.getY() >= 0 && layer.getY() + layer.getHeight() <= size[1] - 20);
            Sprite dice = (Sprite) Phone.get(Phone.get(board, "dice"), "sprite");
            Piece home = player(board, 0).piece(0);
            // The dice must lie within three squares of this variant, on each axis, of player 0's
            // first piece.
            int near = 3 * Board.squareSize((byte) size[2]);
            assertTrue("the dice beside the stable of the player to roll",
                    Math.abs(dice.getX() - home.getX()) <= near && Math.abs(dice.getY() - home.getY()) <= near);
        }
    }

    @Test
    public void humanBringsAPieceOutThenMovesIt() throws Exception {
        BoardCanvas board = start(phone, 1, false);
        // Dice in order: a 6 for the human, which brings a piece out and rolls again; a 3 to move
        // it; then a 2 for the CPU, which has no piece out.
        rolls(board, 6, 3, 2);
        roll(phone, board);
        assertTrue(inState(board, 21));
        assertTrue(((MessageBar) Phone.get(board, "messageBar")).isShowing());
        phone.press(Phone.RIGHT, Phone.LEFT, Phone.SELECT); // Không, Có, confirm
        Piece piece = player(board, 0).piece(0);
        assertTrue(piece.isActive());
        // A piece brought out stands at step 1 of its player's track.
        assertEquals(cell(board, 0, 1), piece.getCell());
        assertTrue("a six rolls again", turnOf(board, 0, 5000));
        roll(phone, board);
        assertTrue(turnOf(board, 0, 10000));
        // Step 1 plus 3 gives step 4.
        assertEquals(4, piece.getStep());
        assertEquals(cell(board, 0, 4), piece.getCell());
        assertEquals("the CPU rolled 2 with no piece out", 0, player(board, 1).activePieces);
    }

    @Test
    public void leftAndRightChooseThePieceAndMarkersShowWhereItLands() throws Exception {
        BoardCanvas board = start(phone, 1, false);
        // Player 0 has pieces at steps 5 and 10, so a roll of 3 leaves a choice.
        put(board, 0, 0, 5);
        put(board, 0, 1, 10);
        rolls(board, 3, 2);
        roll(phone, board);
        PieceMarkers markers = (PieceMarkers) Phone.get(board, "markers");
        assertTrue(inState(board, 31));
        // Before any key, piece 1 is selected; RIGHT moves the selection to piece 0.
        assertEquals(1, player(board, 0).selected);
        phone.press(Phone.RIGHT);
        assertEquals(0, player(board, 0).selected);
        assertTrue(markers.hasMarkers());
        // Piece 0 goes from step 5 plus 3 to step 8. Its marker, placed for variant 6 with a 20x20
        // size, is the second entry of positions.
        short[] target = Board.placeOnCell((byte) 6, cell(board, 0, 8), 20, 20);
        assertEquals(target[0], markers.positions[1][0]);
        assertEquals(target[1], markers.positions[1][1]);
        // This press moves the selected piece: piece 0 reaches 8, piece 1 stays at 10, and the
        // markers are cleared.
        roll(phone, board);
        assertTrue(turnOf(board, 0, 10000));
        assertEquals(8, player(board, 0).piece(0).getStep());
        assertEquals(10, player(board, 0).piece(1).getStep());
        assertFalse(markers.hasMarkers());
    }

    @Test
    public void thirdRollWithoutOneOrSixAndNoPieceOutIsASix() throws Exception {
        BoardCanvas board = start(phone, 1, false);
        // Dice 2, 2, 3, 3, 4 alternate between human and CPU. No piece comes out, so the human's
        // third roll of 4 is replaced by a 6.
        rolls(board, 2, 2, 3, 3, 4);
        roll(phone, board);
        assertTrue(turnOf(board, 0, 10000));
        roll(phone, board);
        assertTrue(turnOf(board, 0, 10000));
        roll(phone, board);
        assertEquals(6, ((Byte) Phone.get(board, "diceValue")).intValue());
        assertTrue("asked to bring a piece out", inState(board, 21));
    }

    @Test
    public void cpuPlayersTakeTheirTurnsAlone() throws Exception {
        BoardCanvas board = start(phone, 3, false);
        // With three CPU players: the human rolls 2, the first CPU 6 then 3, and the others 2
        // each. Only the first CPU gets a piece out, at step 1 + 3 = 4.
        rolls(board, 2, 6, 3, 2, 2);
        roll(phone, board);
        assertTrue(turnOf(board, 0, 20000));
        assertEquals("brought out and moved 3", 4, player(board, 1).piece(0).getStep());
        assertEquals(0, player(board, 2).activePieces);
        assertEquals(0, player(board, 3).activePieces);
    }

    @Test
    public void cpuPicksTheMoveThatCaptures() throws Exception {
        BoardCanvas board = start(phone, 1, false);
        // The CPU has pieces at steps 5 and 20, so a 3 takes one of them to 8 or to 23.
        put(board, 1, 0, 5);
        put(board, 1, 1, 20);
        Piece mine = put(board, 0, 0, 1);
        int target = cell(board, 1, 23);
        mine.setStep((byte) 0);
        // The distance from player 0's step-1 cell to the target, minus one, puts the human piece
        // two cells before the target, so its 2 lands on the target.
        put(board, 0, 0, (target - cell(board, 0, 1) + 40) % 40 - 1); // two cells before the target
        rolls(board, 2, 3);
        roll(phone, board);
        assertTrue(turnOf(board, 0, 20000));
        // The CPU picks piece 1, 20 + 3 = 23, which meets the human piece, over piece 0; the
        // capture scores 1000.
        assertEquals(23, player(board, 1).piece(1).getStep());
        assertEquals(5, player(board, 1).piece(0).getStep());
        assertFalse("sent home", mine.isActive());
        assertEquals(1000, player(board, 1).getScore());
    }

    @Test
    public void twoHumansTakeTurnsWithTheSameKeys() throws Exception {
        // Started with 0, both players are human, in seats 1 and 2.
        BoardCanvas board = start(phone, 0, false);
        assertFalse(player(board, 1).isAuto());
        assertEquals(1, player(board, 0).getSeat());
        assertEquals(2, player(board, 1).getSeat());
        rolls(board, 2, 3);
        roll(phone, board);
        assertTrue(turnOf(board, 1, 5000));
        // The same SELECT key rolls for player 1, whose 3 is the last dice value.
        roll(phone, board);
        assertTrue(turnOf(board, 0, 5000));
        assertEquals(3, ((Byte) Phone.get(board, "diceValue")).intValue());
    }

    @Test
    public void aPieceMetIsSentHome() throws Exception {
        BoardCanvas board = start(phone, 1, false);
        Piece mine = put(board, 0, 0, 5);
        // The CPU piece sits on player 0's step-7 cell: the wrapped distance from the CPU's step-1
        // cell to that cell, plus one.
        Piece theirs = put(board, 1, 0, (cell(board, 0, 7) - cell(board, 1, 1) + 40) % 40 + 1);
        rolls(board, 2, 2);
        roll(phone, board);
        assertTrue(turnOf(board, 0, 10000));
        // 5 + 2 = 7 lands on the CPU piece, which leaves the track and scores player 0 1000.
        assertEquals(7, mine.getStep());
        assertFalse(theirs.isActive());
        assertEquals(0, player(board, 1).activePieces);
        assertArrayEquals(new byte[] {1, 0}, board(board).cellInfo(cell(board, 0, 7)));
        assertEquals(1000, player(board, 0).getScore());
    }

    @Test
    public void aPieceEntersItsHomeColumnClimbsItAndFourFinishedWin() throws Exception {
        BoardCanvas board = start(phone, 1, false);
        Player me = player(board, 0);
        Piece piece = put(board, 0, 0, 40);
        // Dice alternate between human and CPU: the human gets 2, 3 and 1, the CPU 2 and 2.
        rolls(board, 2, 2, 3, 2, 1);
        roll(phone, board);
        assertTrue(turnOf(board, 0, 10000));
        // Step 40 plus 2 leaves the track for the home column, at cell 52.
        assertEquals(41, piece.getStep());
        assertEquals(52, piece.getCell());
        assertFalse(piece.isFinished());
        roll(phone, board); // a 3 climbs from slot 1 to slot 2
        assertTrue(turnOf(board, 0, 10000));
        assertEquals(53, piece.getCell());
        assertEquals(0, board(board).slotAt(1, 2));
        // The other three pieces go to step 40, then finish in slots 3, 2 and 1 (cells 54, 53,
        // 52). Piece 0 goes back to step 40 as the only active piece.
        for (int i = 1; i < 4; i++) {
            put(board, 0, i, 40);
        }
        // The slot piece 0 held after its climb is freed before the others fill the column.
        board(board).clearSlot(1, 2);
        board(board).markCell(0, -1, cell(board, 0, 40));
        for (int slot = 3; slot > 0; slot--) { // three finished from the top
            Piece done = me.piece(slot);
            done.setStep((byte) 41);
            done.setCell((byte) (51 + slot));
            board(board).place(1, slot, (byte) slot);
            me.finish(slot);
        }
        piece.setStep((byte) 40);
        piece.setCell((byte) cell(board, 0, 40));
        board(board).markCell(1, 0, cell(board, 0, 40));
        me.activePieces = 1;
        me.selected = 0;
        // From step 40, a roll r reaches slot r - 1, so a 2 needs slot 1, which is held.
        assertFalse("a 2 is too far: slot 1 is held", me.canMove(2, board(board)));
        roll(phone, board); // a 1: slot 0, the last piece finishes
        // Polled until playing turns false: the fourth piece finishing ends the game.
        assertTrue(Phone.waitFor(() -> !(Boolean) Phone.get(board, "playing"), 10000));
        assertTrue(piece.isFinished());
        assertEquals((byte) 1, Phone.get(board, "winner"));
        assertTrue(me.getScore() >= 4000);
    }

    @Test
    public void aPieceInTheHomeColumnWaitsForTheSlotAboveToBeFree() throws Exception {
        BoardCanvas board = start(phone, 1, false);
        Player me = player(board, 0);
        // Pieces 0 and 1 fill home slots 0 and 1 (cells 51 and 52), and their track cells are
        // unmarked.
        for (int slot = 0; slot < 2; slot++) {
            Piece piece = put(board, 0, slot, 40);
            board(board).markCell(0, -1, piece.getCell());
            piece.setStep((byte) 41);
            piece.setCell((byte) (51 + slot));
            board(board).place(me.getId(), slot, (byte) slot);
        }
        me.selected = 0;
        assertFalse("slot 1 is held", me.canMove(2, board(board)));
        Piece onTrack = put(board, 0, 2, 10);
        rolls(board, 2, 2);
        roll(phone, board);
        assertTrue("the piece on the track is the only one to move", turnOf(board, 0, 10000));
        // With piece 0 blocked, the 2 moves the track piece from 10 to 12.
        assertEquals(12, onTrack.getStep());
        assertEquals(51, me.piece(0).getCell());
    }

    @Test
    public void theRightSoftKeyDuringACpuTurnLeavesOneGameToContinue() throws Exception {
        BoardCanvas board = start(phone, 1, false);
        StringBuffer rolls = new StringBuffer(); // C: a roll of the CPU's turn, H: a human's; each a 2
        Field random = DiceRoller.class.getDeclaredField("random");
        random.setAccessible(true);
        // Every nextInt returns 1. Each call records whether autoPlay is on the call stack, so the
        // string shows whose roll came in what order.
        random.set(Phone.get(board, "dice"), new Random() {
            public int nextInt(int bound) {
                boolean cpu = false;
                for (StackTraceElement call : new Throwable().getStackTrace()) {
                    cpu |= call.getMethodName().equals("autoPlay");
                }
                rolls.append(cpu ? 'C' : 'H');
                return 1;
            }
        });
        new Thread(() -> roll(phone, board)).start(); // its press ends when the human's turn is back
        // Two rolls means the human rolled and the CPU's roll has begun.
        assertTrue(Phone.waitFor(() -> rolls.length() == 2, 5000));
        phone.press(Phone.SOFT2); // while the CPU's dice rolls
        phone.menu();
        ((SunnetMIDlet) phone.midlet()).setTimes(3);
        phone.press(Phone.DOWN, Phone.SELECT);
        assertSame(board, phone.waitFor(BoardCanvas.class, 2000));
        assertTrue(turnOf(board, 0, 10000));
        roll(phone, board);
        // HCH shows that the interrupted CPU turn was played once, not again, before the human
        // rolled.
        assertTrue("the CPU played once, then the human", rolls.toString().startsWith("HCH"));
    }

    @Test
    public void theRightSoftKeyShowsTheMenuAndContinueResumesTheGame() throws Exception {
        BoardCanvas board = start(phone, 1, false);
        Piece piece = put(board, 0, 0, 12);
        phone.press(Phone.SOFT2);
        MenuCanvas menu = phone.waitFor(MenuCanvas.class, 2000);
        // The menu keeps the paused board as its parent screen.
        assertSame(board, Phone.get(menu, "parentScreen"));
        ((SunnetMIDlet) phone.midlet()).setTimes(3);
        phone.press(Phone.DOWN, Phone.SELECT);
        assertSame(board, phone.waitFor(BoardCanvas.class, 2000));
        // After TIẾP TỤC, the same board shows and its running flag is true again.
        assertEquals(Boolean.TRUE, Phone.get(board, "running"));
        // Pausing kept the piece at step 12.
        assertEquals(12, piece.getStep());
        // The human's 2 takes the piece from 12 to 14; the CPU's 2 moves nothing, since it has no
        // piece out.
        rolls(board, 2, 2);
        roll(phone, board);
        assertTrue(turnOf(board, 0, 10000));
        assertEquals("the game goes on", 14, piece.getStep());
    }
}
