/*
 * Checks the high-score flow: a game pushed straight onto its end banner by reflection, the name
 * form that Soft1 brings when the score can enter, the save through ScoreStore, and the ĐIỂM CAO
 * screen listing the table. Tests seed and read the table through new ScoreStore objects loaded
 * from the record store, so they see what was stored rather than what a screen holds in memory. A
 * malformed record checks that the screen still shows its title. The last tests check save(int),
 * which says whether a score would enter, and the order kept for equal scores.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

import IxreRen.MenuCanvas;
import IxreRen.Phone;

/** The high-score table: the end banner asks whether the score enters, the name form saves it, ĐIỂM CAO lists it. */
public class ScoreTest {

    /**
     * A new phone with its default screen for each test, since JUnit 4 makes a new instance per
     * test.
     */
    private Phone phone = Phone.start();

    @After
    public void quit() {
        // Runs after every test, passed or failed.
        phone.midlet().notifyDestroyed();
    }

    /** A new game against 1 CPU set on its end banner: player 1 won with the score given (a game is random). */
    private void wonGame(int score) throws Exception {
        phone.menu();
        phone.press(Phone.SELECT, Phone.SELECT); // VÁN MỚI, the first character
        BoardCanvas board = phone.waitFor(BoardCanvas.class, 5000);
        ((Player[]) Phone.get(board, "players"))[0].addScore(score);
        set(board, "winner", (byte) 1);
        set(board, "playing", false);
    }

    private static void set(Object o, String name, Object value) throws ReflectiveOperationException {
        // Only fields declared on the object's own class are found, not inherited ones.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }

    private static ScoreStore table() throws Exception {
        // A new store on each call, loaded from the record store, so every read reflects what was
        // saved.
        ScoreStore store = new ScoreStore("IxreRenScore");
        store.load();
        return store;
    }

    private String[] scoreScreen() throws Exception {
        MenuCanvas menu = phone.menu();
        // Five downs from the top reach ĐIỂM CAO in the main menu.
        phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.SELECT); // ĐIỂM CAO
        assertEquals(true, Phone.get(menu, "showingScores"));
        return ((ScoreBoard) Phone.get(menu, "scores")).getLines();
    }

    @Test
    public void endBannerAsksTheNameOfAScoreThatEnters() throws Exception {
        wonGame(4500);
        phone.press(Phone.SOFT1);
        Form form = phone.waitFor(Form.class, 2000);
        assertNotNull("the name form shows", form);
        assertEquals("New High Score", form.getTitle());
        assertTrue(form.get(0) instanceof TextField);
    }

    @Test
    public void endBannerGoesToTheMenuWhenTheTableHoldsHigherScores() throws Exception {
        // Fills the table with ScoreStore.SIZE entries of 9000, so 4500 cannot enter.
        for (int i = 0; i < ScoreStore.SIZE; i++) {
            table().save(9000, "P" + i);
        }
        wonGame(4500);
        phone.press(Phone.SOFT1);
        assertNotNull("the menu follows", phone.waitFor(MenuCanvas.class, 2000));
    }

    @Test
    public void okWithNoNameKeepsTheForm() throws Exception {
        wonGame(4500);
        phone.press(Phone.SOFT1);
        Form form = phone.waitFor(Form.class, 2000);
        // With no name typed, OK must leave the form showing.
        phone.command("OK");
        assertSame(form, phone.current());
        assertEquals("nothing saved", 0, table().count);
    }

    @Test
    public void okWithANameSavesItAndTheScoreThenShowsTheMenu() throws Exception {
        wonGame(4500);
        phone.press(Phone.SOFT1);
        phone.waitFor(Form.class, 2000);
        // The name is typed into the form's text field before OK.
        phone.type("An");
        phone.command("OK");
        assertNotNull("the menu follows", phone.waitFor(MenuCanvas.class, 2000));
        ScoreStore table = table();
        assertEquals(1, table.count);
        assertEquals("An", table.names[0]);
        assertEquals(4500, table.scores[0]);
    }

    @Test
    public void tableListsNamesAndScoresBestFirstAfterARestartAndSoft1Returns() throws Exception {
        table().save(3000, "Binh");
        table().save(5000, "An");
        // Restarting makes the list come from the record store alone.
        phone = phone.restart();
        // Each line is rank, name and score, with two spaces before the score.
        assertArrayEquals(new String[] { "ĐIỂM CAO", "1. An  5000", "2. Binh  3000" }, scoreScreen());
        MenuCanvas menu = (MenuCanvas) phone.current();
        // Soft1 leaves the list for the main menu.
        phone.press(Phone.SOFT1);
        assertEquals(true, Phone.get(menu, "inMainMenu"));
        assertEquals(false, Phone.get(menu, "showingScores"));
    }

    @Test
    public void emptyTableShowsTheTitleOnlyAndSelectReturns() throws Exception {
        assertArrayEquals(new String[] { "ĐIỂM CAO" }, scoreScreen());
        MenuCanvas menu = (MenuCanvas) phone.current();
        phone.press(Phone.SELECT);
        assertEquals(true, Phone.get(menu, "inMainMenu"));
        assertEquals(false, Phone.get(menu, "showingScores"));
    }

    @Test
    public void aTableThatDoesNotLoadStillShowsItsTitle() throws Exception {
        // A one-byte record, which the table fails to load.
        RecordStore store = RecordStore.openRecordStore("IxreRenScore", true);
        store.addRecord(new byte[] {1}, 0, 1); // not a score and a name
        store.closeRecordStore();
        assertArrayEquals(new String[] { "ĐIỂM CAO" }, scoreScreen());
    }

    @Test
    public void fullTableTakesOnlyAScoreAboveItsLowest() throws Exception {
        // Four entries: 1000, 2000, 3000 and 4000.
        for (int score = 1000; score <= 4000; score += 1000) {
            table().save(score, "P" + score);
        }
        assertTrue("four entries: any score enters", table().save(0));
        // With 5000 the table holds five entries and its lowest is 1000, so 1001 enters while
        // 1000, equal to the lowest, and 999 do not.
        table().save(5000, "P5000");
        assertTrue(table().save(1001));
        assertFalse(table().save(1000));
        assertFalse(table().save(999));
    }

    @Test
    public void tableKeepsTheBestFiveBestFirstTheOlderFirstAmongEquals() throws Exception {
        // Six saves: D with 1000 drops out, and A comes before C at 2000 because it was saved
        // first.
        table().save(2000, "A");
        table().save(3000, "B");
        table().save(2000, "C");
        table().save(1000, "D");
        table().save(4000, "E");
        table().save(2500, "F");
        assertArrayEquals(new String[] { "ĐIỂM CAO", "1. E  4000", "2. B  3000", "3. F  2500", "4. A  2000",
                "5. C  2000" }, new ScoreBoard(table()).getLines());
    }
}
