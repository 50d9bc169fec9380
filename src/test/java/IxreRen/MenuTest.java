/*
 * Drives the MIDlet's menu with key presses on an emulated phone and reads its fields by
 * reflection: the item list, the selection, the scroll offset, the player mode, the help form's
 * cycle of hints, and what the quit and more-games entries do. Key sequences count from index 0 of
 * the eight main items, where UP from 0 wraps to the last.
 */
package IxreRen;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/** What the MIDlet and its menu do, run as the phone starts them. */
public class MenuTest {

    /**
     * JUnit builds a new instance for each test, so every test gets its own phone with empty
     * in-memory record stores.
     */
    private Phone phone = Phone.start();

    @After
    public void quit() {
        // Runs after every test, even one whose MIDlet has already quit.
        phone.midlet().notifyDestroyed();
    }

    @Test
    public void startShowsFlashThenMenu() throws Exception {
        // The flash screen must show within one second, before menu() waits for the menu.
        assertNotNull(phone.waitFor(SunnetFlash.class, 1000));
        MenuCanvas menu = phone.menu();
        assertEquals(8, ((String[]) Phone.get(menu, "currentItems")).length);
        assertEquals(0, Phone.get(menu, "selectedIndex"));
    }

    @Test
    public void upAndDownScrollFiveAtATimeAndWrap() throws Exception {
        MenuCanvas menu = phone.menu();
        phone.press(Phone.UP);
        // UP from index 0 wraps to 7; a window of five rows then starts at 7 - 5 + 1 = 3 and shows
        // rows 3 to 7.
        assertEquals(7, Phone.get(menu, "selectedIndex"));
        assertEquals(3, Phone.get(menu, "scrollOffset"));
        phone.press(Phone.DOWN);
        // DOWN from the last item wraps to 0, and the window goes back to the top.
        assertEquals(0, Phone.get(menu, "selectedIndex"));
        assertEquals(0, Phone.get(menu, "scrollOffset"));
        phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN);
        assertEquals(5, Phone.get(menu, "selectedIndex"));
        // Five DOWNs reach index 5, one past rows 0 to 4, so the window moves down by one.
        assertEquals(1, Phone.get(menu, "scrollOffset"));
    }

    @Test
    public void optionsSetTheModeOfTheNextGame() throws Exception {
        MenuCanvas menu = phone.menu();
        // Index 3 of the main menu opens a submenu of five items.
        phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.SELECT);
        assertEquals(5, ((String[]) Phone.get(menu, "currentItems")).length);
        phone.press(Phone.SELECT); // the choice stays on the fourth item: against 3 CPU players
        assertEquals((byte) 3, Phone.get(menu, "playerMode"));
        phone.press(Phone.SELECT, Phone.UP, Phone.UP, Phone.UP, Phone.SELECT); // against another human
        assertEquals((byte) 4, Phone.get(menu, "playerMode"));
        // The mode chosen last stays after the menu goes back to its eight main items.
        phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.SELECT, Phone.DOWN, Phone.SELECT); // QUAY LẠI
        assertEquals(8, ((String[]) Phone.get(menu, "currentItems")).length);
        assertEquals((byte) 4, Phone.get(menu, "playerMode"));
    }

    @Test
    public void helpButtonStepsThroughTheHintsAndBackReturns() throws Exception {
        MenuCanvas menu = phone.menu();
        // Four UPs from 0 wrap to index 4, which opens the help form.
        phone.press(Phone.UP, Phone.UP, Phone.UP, Phone.UP, Phone.SELECT);
        Form help = phone.waitFor(Form.class, 2000);
        StringItem hint = (StringItem) help.get(0);
        assertTrue(hint.getText().contains("Bánh kem"));
        phone.press(Phone.SELECT);
        assertTrue(hint.getText().contains("Viên thuốc"));
        // Five more presses go from the second hint to the seventh.
        phone.press(Phone.SELECT, Phone.SELECT, Phone.SELECT, Phone.SELECT, Phone.SELECT);
        assertTrue(hint.getText().contains("Cỏ 4"));
        // After the seventh hint, one more SELECT wraps to the first.
        phone.press(Phone.SELECT);
        assertTrue(hint.getText().contains("Bánh kem"));
        phone.press(Phone.SELECT);
        // The command runs on the test thread while the form shows the second hint.
        phone.command("Trở về");
        assertSame(menu, phone.current());
        phone.press(Phone.SELECT);
        // The same StringItem is read, so reopening the help starts it over at the first hint.
        assertTrue("opened again: the first hint", hint.getText().contains("Bánh kem"));
    }

    /** The play counter survives THOÁT and a start with the store kept. */
    @Test
    public void quitWritesThePlayCounterAndTheNextStartReadsIt() throws Exception {
        phone.menu();
        // getTimes gives 1 when no counter is stored.
        assertEquals("nothing stored yet: one play", 1, ((SunnetMIDlet) phone.midlet()).getTimes());
        ((SunnetMIDlet) phone.midlet()).setTimes(7);
        // UP from 0 reaches index 7, the last item, whose SELECT quits.
        phone.press(Phone.UP, Phone.SELECT);
        assertTrue(phone.destroyed());
        RecordStore store = RecordStore.openRecordStore("IxreRenTimes", false);
        // The counter takes a single record.
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
        // restart keeps the same Common, so the in-memory stores carry over to the new MIDlet.
        phone = phone.restart();
        assertEquals(7, ((SunnetMIDlet) phone.midlet()).getTimes());
    }

    @Test
    public void moreGamesHandsTheAddressToThePhoneAndEnds() throws Exception {
        phone.menu();
        // Two UPs from 0 reach index 6.
        phone.press(Phone.UP, Phone.UP, Phone.SELECT);
        // The phone's proxy records each URL passed to platformRequest; exactly one is expected
        // before the MIDlet ends.
        assertEquals(1, phone.requests().size());
        assertTrue(phone.requests().get(0).startsWith("http://"));
        assertTrue(phone.destroyed());
    }
}
