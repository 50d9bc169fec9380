/*
 * Checks how the play counter moves. Starting a game from the menu takes one play. A game started
 * or resumed with no plays left shows a notice with a yes/no bar. Choosing yes there, or the
 * menu's add entry, sends a purchase SMS. Sent messages are read from the SMS Connection's SENT
 * list, which Phone.start empties and marks unpaid; a test that calls setPaid(true) sees the
 * counter rise by 150.
 */
package IxreRen;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.microemu.cldc.sms.Connection;

import unnamed.BoardCanvas;
import unnamed.MessageBar;
import unnamed.Notice;

/** The play counter: a game takes one play, none left asks to buy 150 by SMS, THÊM 150 LƯỢT buys them. */
public class PlayCounterTest {

    /**
     * A fresh phone per test, so each begins with one play and nothing sent.
     */
    private Phone phone = Phone.start();

    @After
    public void quit() {
        phone.midlet().notifyDestroyed();
    }

    private SunnetMIDlet midlet() {
        return (SunnetMIDlet) phone.midlet();
    }

    /** VÁN MỚI and the first character from the menu: the board of a game against 1 CPU. */
    private BoardCanvas newGame() {
        phone.menu();
        phone.press(Phone.SELECT, Phone.SELECT);
        BoardCanvas board = phone.waitFor(BoardCanvas.class, 5000);
        assertNotNull("the board shows", board);
        return board;
    }

    private static void assertAsksToBuy(BoardCanvas board) throws Exception {
        // The same state, notice and bar are required whether the game is new or resumed.
        assertEquals((byte) 22, Phone.get(board, "state"));
        assertTrue("notice 8", ((Notice) Phone.get(board, "notice")).isShown());
        assertTrue("the yes/no bar", bar(board).isShowing());
    }

    private static MessageBar bar(BoardCanvas board) throws Exception {
        return (MessageBar) Phone.get(board, "messageBar");
    }

    private static void assertSent(String number, String text) {
        assertTrue("an SMS is sent", Phone.waitFor(() -> Connection.SENT.size() == 1, 2000));
        // Each entry of SENT is a String array: the number, then the text.
        assertArrayEquals(new String[] { number, text }, (String[]) Connection.SENT.get(0));
    }

    @Test
    public void startingAGameTakesOnePlayAndTheBoardShowsWhatIsLeft() throws Exception {
        phone.menu();
        assertEquals("a fresh store: one play", 1, midlet().getTimes());
        BoardCanvas board = newGame();
        // The new game took the only play, so 1 becomes 0.
        assertEquals(0, midlet().getTimes());
        // One byte per character of the label. encode fills it, and the board's timesLabel is
        // polled for up to two seconds until it holds the same bytes.
        byte[] label = new byte["Lượt chơi: 0".length()];
        TextRenderer.encode("Lượt chơi: 0", label);
        assertTrue(Phone.waitFor(() -> Arrays.equals(label, (byte[]) Phone.get(board, "timesLabel")), 2000));
    }

    @Test
    public void yesOnTheNoticeOfANewGameWithNoPlaysSendsTheSmsToBuy() throws Exception {
        phone.menu();
        // The counter is set to 0 before the game starts, so the board asks to buy instead of
        // taking a play.
        midlet().setTimes(0);
        BoardCanvas board = newGame();
        assertAsksToBuy(board);
        // The refused game takes no play: the counter stays at 0.
        assertEquals(0, midlet().getTimes());
        phone.press(Phone.SELECT); // "Có" is chosen
        assertNotNull("the menu follows", phone.waitFor(MenuCanvas.class, 2000));
        assertSent("189", "TAI GDT2917");
        // Unpaid, the sent message adds no plays.
        assertEquals("unpaid", 0, midlet().getTimes());
    }

    @Test
    public void noOnTheNoticeSendsNothing() throws Exception {
        phone.menu();
        midlet().setTimes(0);
        BoardCanvas board = newGame();
        // RIGHT moves the bar's choice from yes to no.
        phone.press(Phone.RIGHT);
        assertFalse(bar(board).isYesSelected());
        phone.press(Phone.SELECT);
        assertNotNull("the menu follows", phone.waitFor(MenuCanvas.class, 2000));
        // The pause gives a late message time to reach SENT before zero is checked.
        Thread.sleep(300);
        assertEquals(0, Connection.SENT.size());
    }

    @Test
    public void resumingAGameWithNoPlaysLeftAsksToBuy() throws Exception {
        BoardCanvas board = newGame(); // the last play
        // SOFT2 leaves the board for the menu, which keeps the board as its parent screen.
        phone.press(Phone.SOFT2);
        MenuCanvas menu = phone.waitFor(MenuCanvas.class, 2000);
        assertSame(board, Phone.get(menu, "parentScreen"));
        phone.press(Phone.DOWN, Phone.SELECT); // TIẾP TỤC
        assertSame(board, phone.waitFor(BoardCanvas.class, 2000));
        // Resuming with no plays shows the same notice as a new game does.
        assertAsksToBuy(board);
    }

    @Test
    public void addingPlaysUnpaidSendsTheSmsAndChangesNothing() throws Exception {
        MenuCanvas menu = phone.menu();
        phone.press(Phone.DOWN, Phone.DOWN, Phone.SELECT); // THÊM 150 LƯỢT
        // The menu entry sends to a different number, with a different text, than the notice.
        assertSent("5550", "TAI CODE0001");
        // Unpaid, the fresh store's one play is unchanged.
        assertEquals(1, midlet().getTimes());
        phone.press(Phone.DOWN);
        // DOWN goes from index 2 to 3, so the menu still takes keys after the send.
        assertEquals("the menu goes on", 3, Phone.get(menu, "selectedIndex"));
    }

    @Test
    public void addingPlaysPaidAdds150() throws Exception {
        // Set after Phone.start, which resets the connection to unpaid.
        Connection.setPaid(true);
        phone.menu();
        phone.press(Phone.DOWN, Phone.DOWN, Phone.SELECT);
        // 1 + 150 = 151, polled for up to two seconds.
        assertTrue(Phone.waitFor(() -> midlet().getTimes() == 151, 2000));
    }

    @Test
    public void buyingFromTheNoticePaidAdds150() throws Exception {
        Connection.setPaid(true);
        phone.menu();
        midlet().setTimes(0);
        newGame();
        phone.press(Phone.SELECT);
        // Yes on the notice at 0 plays gives 0 + 150 = 150, since the refused game took none.
        assertTrue(Phone.waitFor(() -> midlet().getTimes() == 150, 2000));
    }
}
