/*
 * Runs the full-screen start menu of a board game: it draws a scrolling main list, an options list
 * that picks the player mode, a high-score table and a character picker, and turns key actions
 * into changes of that state. Three screen flags, menuState and the selection fields are shared
 * between paint, which only reads them to draw, and keyPressed, which changes them and then asks
 * for a repaint. A confirm action goes through onFireAction, which either moves between screens or
 * hands control to a BoardCanvas. Once a game canvas is shown, releaseResources drops the menu's
 * references and sets disposed, after which paint only clears the screen.
 */
package IxreRen;

import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;

import unnamed.BoardCanvas;
import unnamed.ScoreBoard;
import unnamed.ScoreStore;

/**
 * Menu screen that also serves as a GameCallback; one instance drives every menu screen by
 * switching flags rather than by creating new canvases.
 */
public final class MenuCanvas extends Canvas implements GameCallback
{
    /**
     * Built only when the high-score item is chosen; paint reads its lines while showingScores is
     * true.
     */
    private ScoreBoard scores;
    /**
     * Score storage opened under a fixed record name when the high-score item is chosen, and
     * loaded before the table is shown.
     */
    private ScoreStore recordStore;

    //Constants defining different menus.
    private static final byte MAIN_MENU = 10;
    private static final byte UNGUIDED = 11;
    private static final byte CHARACTER_SELECT = 12;
    /**
     * Values below 20 form the main-menu group and values from 30 to 39 the versus group; the
     * scroll-up wrap tests menuState < 20 and < 40 to tell the groups apart, so new states must
     * keep to these ranges.
     */
    private static final byte VS_MENU = 30;
    private static final byte GUIDED = 31;

    //menu resource files
    private static final String backgroundPath = "/menu.png";

    /**
     * Owning midlet, used for the display, the turn counter, the help form, platform requests and
     * shutdown; it is null with the no-argument constructor and after releaseResources.
     */
    private SunnetMIDlet midlet;

    /**
     * Screen flags: paint draws, and keyPressed and onFireAction act on, whichever of inMainMenu,
     * showingScores and inCharacterSelect is set, and every transition in this class leaves
     * exactly one of them true.
     */
    private boolean inMainMenu;
    private boolean showingScores;
    private boolean inCharacterSelect;
    /**
     * Absolute index into currentItems, not a row of the visible window; the highlighted row on
     * screen is selectedIndex - scrollOffset.
     */
    private int selectedIndex;
    /**
     * One of the byte menu constants; it decides which list the main-menu screen shows and which
     * labels the other screens draw.
     */
    private int menuState;

    /**
     * Index of the first of the five visible main-menu rows, so the window covers scrollOffset to
     * scrollOffset + 4; with eight main items it ranges from 0 to 3.
     */
    private int scrollOffset;

    //Game mode in which two humans play against each other; 1 to 3 give the number of CPU players.
    private static final byte MODE_TWO_HUMANS = 4;
    /**
     * Holds 1 to 3 for that many CPU opponents or MODE_TWO_HUMANS; it is passed to the BoardCanvas
     * constructor and changes how character keys move the selection.
     */
    private byte playerMode;
    //Which human player (1 or 2) is choosing a character.
    private byte choosingPlayer;

    //Current menu options.
    private String currentItems[];

    //Menu items.
    private String mainMenuItems[];
    private String vsItems[];

    //Fonts in menu.
    private Font mediumFont;
    private Font smallFont;
    /**
     * Scratch buffer rebuilt for every string drawn, one byte per character, so its length always
     * matches the count handed to TextRenderer.
     */
    private byte[] encodedText;
    /**
     * Color argument passed to TextRenderer: 10 for the highlighted row and 1 for the others.
     */
    private int textColor;

    //Image for menu background.
    private Image menu = null;

    /**
     * Set once the menu has handed over to a game canvas; paint then stops after clearing the
     * screen.
     */
    private boolean disposed;

    /**
     * Picked character, 1 to 4 in a grid of 1 and 2 on the top row and 3 and 4 below. With two
     * humans, player 1's pick is kept as 10 to 40 and player 2's is added as the units digit, so
     * 31 means player 1 took 3 and player 2 took 1.
     */
    private byte characterChoice;

    /**
     * Game being played before the menu opened; when it is set, "continue" resumes it, and
     * starting a new game stops and releases it first.
     */
    private BoardCanvas parentScreen = null;
    /**
     * Copy of the midlet's turn counter, read at construction and updated by addTime.
     */
    private int times = 1;

    /**
     * Builds the menu with the game to resume (which may be null) and reads the current turn count
     * from the midlet, so the midlet must not be null here.
     */
    public MenuCanvas(SunnetMIDlet midlet, BoardCanvas game)
    {
        inMainMenu = true;
        showingScores = false;
        inCharacterSelect = false;
        selectedIndex = 0;
        menuState = MAIN_MENU;
        scrollOffset = 0;
        playerMode = 1;
        choosingPlayer = 1;
        menu = null;
        mediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        textColor = 0;
        disposed = false;
        characterChoice = 1;
        parentScreen = null;
        times = 1;
        mainMenuItems = new String[] {
            "VÁN MỚI", "TIẾP TỤC", "THÊM 150 LƯỢT", "TÙY CHỌN",
            "HƯỚNG DẪN", "ĐIỂM CAO", "GAME KHÁC", "THOÁT"
        };
        vsItems = new String[] {
            "ĐẤU VỚI NGƯỜI CHƠI KHÁC", "ĐẤU VỚI 1 CPU",
            "ĐẤU VỚI 2 CPU", "ĐẤU VỚI 3 CPU", "QUAY LẠI"
        };
        currentItems = mainMenuItems; //start on the main menu
        parentScreen = game; //game to resume with "continue"
        // Full-screen mode lets getWidth and getHeight cover the whole display, which the
        // centering maths and the width thresholds in paint depend on.
        setFullScreenMode(true);
        this.midlet = midlet;
        // Overwrites the default of 1 with the midlet's stored count.
        times = this.midlet.getTimes();
    }

    /**
     * Same defaults as the other constructor, but with no midlet and no game; any action that
     * reaches the midlet (continue, help, more games, quit, starting a game, addTime) needs the
     * other constructor.
     */
    public MenuCanvas()
    {
        //Reset everything to initial values.
        inMainMenu = true;
        showingScores = false;
        inCharacterSelect = false;
        selectedIndex = 0;
        menuState = MAIN_MENU;
        scrollOffset = 0;
        playerMode = 1;
        choosingPlayer = 1;
        menu = null;
        mediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        textColor = 0;
        disposed = false;
        characterChoice = 1;
        parentScreen = null;
        times = 1;
        setFullScreenMode(true);
        midlet = null;
    }

    //paints any menu screen
    protected final void paint(Graphics g)
    {
        // The white clear runs before the disposed check, so a disposed menu still paints a blank
        // screen instead of leaving stale pixels.
        g.setColor(0xffffff);
        g.fillRect(0, 0, getWidth(), getHeight());

        if(disposed)
        {
            return;
        }

        //Load the menu graphic if it has not already been loaded.
        if(menu == null)
        {
            try
            {
                // Loaded lazily on the first paint and kept afterwards; if loading throws, the
                // exception is ignored, menu stays null and the load is tried again on the next
                // paint.
                menu = Image.createImage(backgroundPath);
            }
            catch(IOException e) { }
        }

        int y;
        int canvasWidth = getWidth();
        // Width and height are read once here; the image is drawn centered on them before any
        // text, so all text lies on top of the background.
        int canvasHeight = getHeight();

        //Draw the menu graphic.
        g.drawImage(menu, canvasWidth / 2, canvasHeight / 2, Graphics.HCENTER | Graphics.VCENTER);

        byte i;

        if(inMainMenu)
        {
            int titleWidth = getWidth();

            // Top of the list is chosen so that five rows of the medium font's height sit centered
            // vertically, even though the rows are drawn in the small font.
            y = (getHeight() - mediumFont.getHeight() * 5) / 2;

            // Only the five items from scrollOffset onward are drawn; with scrollOffset 3 the main
            // menu shows items 3 to 7.
            int lower = scrollOffset;
            int upper = scrollOffset + 5;

            if(menuState == MAIN_MENU)
            {
                currentItems = mainMenuItems;
            }
            else if(menuState == VS_MENU)
            {
                // The versus list has exactly five items, so it always shows all of them and
                // scrollOffset is forced back to 0; this keeps the window in range after leaving a
                // scrolled main menu.
                currentItems = vsItems;
                lower = 0;
                upper = 5;
                scrollOffset = 0;
            }

            g.setFont(smallFont);
            //Draw each of the five visible menu items.
            for(int j = lower; j < upper; j++)
            {
                //Draw the selected menu item in a different color.
                if(selectedIndex == j)
                {
                    // The highlighted row is the one whose absolute index equals selectedIndex, so
                    // it is only visible while selectedIndex lies in the current window.
                    textColor = 10;
                }
                else
                {
                    textColor = 1;
                }

                // Each string is encoded into a new array of its own length before drawing, and
                // the same length is passed as the character count.
                encodedText = new byte[currentItems[j].length()];
                TextRenderer.encode(currentItems[j], encodedText);
                // Rows are 16 pixels apart because (j - scrollOffset) << 4 multiplies by 16, with
                // subtraction binding tighter than the shift; for j = 6 and scrollOffset = 3 the
                // row is drawn at y - 6 + 48.
                TextRenderer.drawCentered(g, encodedText, 0, currentItems[j].length(), (byte) 0, textColor, getWidth() / 2, y - 6 + (j - scrollOffset << 4));

            }
            // Garbage collection is requested after each screen section to return the short-lived
            // encoding buffers on small heaps.
            Runtime.getRuntime().gc();
        }

        if(showingScores)
        {
            int y1 = (getHeight() - mediumFont.getHeight() * 5) / 2;

            // Table lines come from the ScoreBoard built on the chosen store; scores is only set
            // in onFireAction, so showingScores must never be set without it.
            String highScoreTable[] = scores.getLines();

            for(i = 0; i < highScoreTable.length; i++)
            {
                encodedText = new byte[highScoreTable[i].length()];
                TextRenderer.encode(highScoreTable[i], encodedText);
                // Score lines start at the same top as the menu and are spaced 16 pixels apart,
                // all in color 10.
                TextRenderer.drawCentered(g, encodedText, 0, highScoreTable[i].length(), (byte) 0, 10, getWidth() / 2, y1 - 6 + (i << 4));
            }

            // The back label is drawn bottom-left, 20 pixels above the bottom edge; its text
            // depends on menuState.
            if(menuState == MAIN_MENU)
            {
                String back = "Quay lại";

                encodedText = new byte[back.length()];
                TextRenderer.encode(back, encodedText);
                TextRenderer.drawLeft(g, encodedText, 0, encodedText.length, (byte) 0, 10, 5, getHeight() - 20);
            }
            else
            {
                String back = "Back";

                encodedText = new byte[back.length()];
                TextRenderer.encode(back, encodedText);
                TextRenderer.drawLeft(g, encodedText, 0, encodedText.length, (byte) 0, 10, 5, getHeight() - 20);
            }

            Runtime.getRuntime().gc();
        }



        if(inCharacterSelect)
        {
            // Three layouts by screen width: 240 and wider uses the large tiles drawn here, 172 to
            // 239 uses drawSelectMedium and anything narrower uses drawSelectSmall. onFireAction
            // uses the same thresholds to size the game.
            if(canvasWidth >= 240)
            {
                try
                {
                    Image image = Image.createImage("/2.png");
                    // The layer is 4 columns by 3 rows of 20 by 27 pixel tiles cut from the image;
                    // it is rebuilt on every paint.
                    TiledLayer person = new TiledLayer(4, 3, image, 20, 27);

                    byte chars[][] = new byte[4][3];

                    for(i = 0; i < 4; i++)
                    {
                        for(int j = 0; j < 3; j++)
                        {
                            chars[i][j] = 0;
                        }
                    }

                    // Tile 0 leaves a cell empty in a TiledLayer, so only the four corners show
                    // characters: tile 1 top-left, 2 top-right, 3 bottom-left, 4 bottom-right,
                    // matching the grid used by characterChoice. The first index is the column, as
                    // setCell takes column then row.
                    chars[0][0] = 1;
                    chars[0][2] = 3;
                    chars[3][0] = 2;
                    chars[3][2] = 4;

                    for(i = 0; i < 4; i++)
                    {
                        for(int j = 0; j < 3; j++)
                        {
                            person.setCell(i, j, chars[i][j]);
                        }
                    }

                    // At (84, 140) the right column starts at 84 + 3 × 20 = 144 and the bottom row
                    // at 140 + 2 × 27 = 194, which places each character inside one of the
                    // highlight boxes below.
                    person.setPosition(84, 140);

                    // The % 10 test covers single-player values 1 to 4 and player 2's units digit;
                    // the == 10 style test covers player 1's values, whose units digit is 0. For
                    // 31 the first test matches, so box 1 is lit while player 2 chooses.
                    if(characterChoice % 10 == 1 || characterChoice == 10)
                    {
                        g.setColor(0x0);
                        // The black outline is one pixel larger than the fill; box 1 fills 75 to
                        // 115 across and 135 to 175 down, around the character drawn at 84 to 104
                        // across and 140 to 167 down. The box is drawn before the layer so the
                        // character sits on top of it.
                        g.drawRoundRect(74, 134, 41, 41, 15, 15);
                        g.setColor(0xff006e);
                        g.fillRoundRect(75, 135, 40, 40, 15, 15);
                    }
                    else if(characterChoice % 10 == 3 || characterChoice == 30)
                    {
                        g.setColor(0x0);
                        g.drawRoundRect(74, 187, 41, 41, 15, 15);
                        g.setColor(0xff59dd);
                        g.fillRoundRect(75, 188, 40, 40, 15, 15);
                    }
                    else if(characterChoice % 10 == 2 || characterChoice == 20)
                    {
                        g.setColor(0x0);
                        g.drawRoundRect(133, 134, 41, 41, 15, 15);
                        g.setColor(0xff59dd);
                        g.fillRoundRect(134, 135, 40, 40, 15, 15);
                    }
                    else if(characterChoice % 10 == 4 || characterChoice == 40)
                    {
                        g.setColor(0x0);
                        g.drawRoundRect(133, 187, 41, 41, 15, 15);
                        g.setColor(0xff006e);
                        g.fillRoundRect(134, 188, 40, 40, 15, 15);
                    }

                    person.paint(g);
                }
                catch(IOException e) { }
                // Prompt text depends on whether one human or two are choosing, and on which
                // player's turn it is.
                if(playerMode != MODE_TWO_HUMANS)
                {
                    if(menuState == CHARACTER_SELECT)
                    {
                        String character = "Chọn nhân vật của bạn";
                        encodedText = new byte[character.length()];
                        TextRenderer.encode(character, encodedText);
                        TextRenderer.drawCentered(g, encodedText, 0, character.length(), (byte) 0, 10, getWidth() / 2, 100);

                        String back = "Quay lại";
                        encodedText = new byte[back.length()];
                        TextRenderer.encode(back, encodedText);
                        TextRenderer.drawLeft(g, encodedText, 0, encodedText.length, (byte) 0, 10, 5, getHeight() - 20);
                    }
                    else
                    {
                        String character = "Choose your character";
                        encodedText = new byte[character.length()];
                        TextRenderer.encode(character, encodedText);
                        TextRenderer.drawCentered(g, encodedText, 0, character.length(), (byte) 0, 10, getWidth() / 2, 100);

                        String back = "Back";
                        encodedText = new byte[back.length()];
                        TextRenderer.encode(back, encodedText);
                        TextRenderer.drawLeft(g, encodedText, 0, encodedText.length, (byte) 0, 10, 5, getHeight() - 20);
                    }
                }
                else
                {
                    // Two-human mode names the player who is choosing; choosingPlayer switches
                    // from 1 to 2 in onFireAction after the first pick.
                    if(choosingPlayer == 1)
                    {
                        if(menuState == CHARACTER_SELECT)
                        {
                            String character = "Chọn nhân vật của người chơi 1";
                            encodedText = new byte[character.length()];
                            TextRenderer.encode(character, encodedText);
                            TextRenderer.drawCentered(g, encodedText, 0, character.length(), (byte) 0, 10, getWidth() / 2, 100);

                            String back = "Quay lại";
                            encodedText = new byte[back.length()];
                            TextRenderer.encode(back, encodedText);
                            TextRenderer.drawLeft(g, encodedText, 0, encodedText.length, (byte) 0, 10, 5, getHeight() - 20);
                        }
                    }
                    else
                    {
                        if(menuState == CHARACTER_SELECT)
                        {
                            String character = "Chọn nhân vật của người chơi 2";
                            encodedText = new byte[character.length()];
                            TextRenderer.encode(character, encodedText);
                            TextRenderer.drawCentered(g, encodedText, 0, character.length(), (byte) 0, 10, getWidth() / 2, 100);

                            String back = "Quay lại";
                            encodedText = new byte[back.length()];
                            TextRenderer.encode(back, encodedText);
                            TextRenderer.drawLeft(g, encodedText, 0, encodedText.length, (byte) 0, 10, 5, getHeight() - 20);
                        }
                    }
                }

                Runtime.getRuntime().gc();
            }
            else if(canvasWidth >= 172)
            {
                // Medium screens draw the same picker with smaller tiles and positions.
                drawSelectMedium(g);
            }
            else
            {
                drawSelectSmall(g);
            }
        }
    }

    /**
     * Draws the picker for widths from 172 to 239 using 16 by 20 pixel tiles, with the same corner
     * layout, highlight rules and prompt logic as the large layout in paint, but the prompt sits
     * at y = 50.
     */
    private void drawSelectMedium(Graphics g)
    {
        try
        {
            Image image = Image.createImage("/1.png");
            // The image here is a different resource from the large layout's, sliced into 16 by 20
            // pixel tiles.
            TiledLayer person = new TiledLayer(4, 3, image, 16, 20);

            byte chars[][] = new byte[4][3];

            byte i;

            for(i = 0; i < 4; i++)
            {
                for(int j = 0; j < 3; j++)
                {
                    chars[i][j] = 0;
                }
            }

            chars[0][0] = 1;
            chars[0][2] = 3;
            chars[3][0] = 2;
            chars[3][2] = 4;

            for(i = 0; i < 4; i++)
            {
                for(int j = 0; j < 3; j++)
                {
                    person.setCell(i, j, chars[i][j]);
                }
            }

            // At (50, 80) the right column starts at 50 + 48 = 98 and the bottom row at 80 + 40 =
            // 120.
            person.setPosition(50, 80);

            // Box 1 fills 45 to 75 across and 75 to 105 down, around character 1 at 50 to 66
            // across and 80 to 100 down; box 2 fills 91 to 121 across, around character 2 at 98 to
            // 114.
            if(characterChoice % 10 == 1 || characterChoice == 10)
            {
                g.setColor(0x0);
                g.drawRoundRect(44, 74, 31, 31, 15, 15);
                g.setColor(0xff006e);
                g.fillRoundRect(45, 75, 30, 30, 15, 15);
            }
            else if(characterChoice % 10 == 3 || characterChoice == 30)
            {
                g.setColor(0x0);
                g.drawRoundRect(44, 116, 31, 31, 15, 15);
                g.setColor(0xff59dd);
                g.fillRoundRect(45, 117, 30, 30, 15, 15);
            }
            else if(characterChoice % 10 == 2 || characterChoice == 20)
            {
                g.setColor(0x0);
                g.drawRoundRect(90, 74, 31, 31, 15, 15);
                g.setColor(0xff59dd);
                g.fillRoundRect(91, 75, 30, 30, 15, 15);
            }
            else if(characterChoice % 10 == 4 || characterChoice == 40)
            {
                g.setColor(0x0);
                g.drawRoundRect(90, 116, 31, 31, 15, 15);
                g.setColor(0xff006e);
                g.fillRoundRect(91, 117, 30, 30, 15, 15);
            }

            person.paint(g);
        }
        catch(IOException e) { }
        // Text is drawn only when menuState is CHARACTER_SELECT, which onFireAction sets together
        // with inCharacterSelect.
        if(playerMode != MODE_TWO_HUMANS)
        {
            if(menuState == CHARACTER_SELECT)
            {
                String character = "Chọn nhân vật của bạn";
                encodedText = new byte[character.length()];
                TextRenderer.encode(character, encodedText);
                TextRenderer.drawCentered(g, encodedText, 0, character.length(), (byte) 0, 10, getWidth() / 2, 50);

                String back = "Quay lại";
                encodedText = new byte[back.length()];
                TextRenderer.encode(back, encodedText);
                TextRenderer.drawLeft(g, encodedText, 0, encodedText.length, (byte) 0, 10, 5, getHeight() - 20);
            }
        }
        else
        {
            if(choosingPlayer == 1)
            {
                if(menuState == CHARACTER_SELECT)
                {
                    String character = "Chọn nhân vật của người chơi 1";
                    encodedText = new byte[character.length()];
                    TextRenderer.encode(character, encodedText);
                    TextRenderer.drawCentered(g, encodedText, 0, character.length(), (byte) 0, 10, getWidth() / 2, 50);

                    String back = "Quay lại";
                    encodedText = new byte[back.length()];
                    TextRenderer.encode(back, encodedText);
                    TextRenderer.drawLeft(g, encodedText, 0, encodedText.length, (byte) 0, 10, 5, getHeight() - 20);
                }
            }
            else
            {
                if(menuState == CHARACTER_SELECT)
                {
                    String character = "Chọn nhân vật của người chơi 2";
                    encodedText = new byte[character.length()];
                    TextRenderer.encode(character, encodedText);
                    TextRenderer.drawCentered(g, encodedText, 0, character.length(), (byte) 0, 10, getWidth() / 2, 50);

                    String back = "Quay lại";
                    encodedText = new byte[back.length()];
                    TextRenderer.encode(back, encodedText);
                    TextRenderer.drawLeft(g, encodedText, 0, encodedText.length, (byte) 0, 10, 5, getHeight() - 20);
                }
            }
        }

        Runtime.getRuntime().gc();
    }

    /**
     * Draws the picker for widths below 172, using the same tiles as the medium layout but placed
     * higher and further left, with shorter prompts at y = 25.
     */
    private void drawSelectSmall(Graphics g)
    {
        try
        {
            Image image = Image.createImage("/1.png");
            TiledLayer person = new TiledLayer(4, 3, image, 16, 20);

            byte chars[][] = new byte[4][3];

            byte i;

            for(i = 0; i < 4; i++)
            {
                for(int j = 0; j < 3; j++)
                {
                    chars[i][j] = 0;
                }
            }

            chars[0][0] = 1;
            chars[0][2] = 3;
            chars[3][0] = 2;
            chars[3][2] = 4;

            for(i = 0; i < 4; i++)
            {
                for(int j = 0; j < 3; j++)
                {
                    person.setCell(i, j, chars[i][j]);
                }
            }

            // At (35, 50) the right column starts at 35 + 48 = 83 and the bottom row at 50 + 40 =
            // 90.
            person.setPosition(35, 50);

            // Box 1 fills 30 to 60 across and 45 to 75 down, around character 1 at 35 to 51 across
            // and 50 to 70 down; box 3 fills 85 to 115 down, around character 3 at 90 to 110.
            if(characterChoice % 10 == 1 || characterChoice == 10)
            {
                g.setColor(0x0);
                g.drawRoundRect(29, 44, 31, 31, 15, 15);
                g.setColor(0xff006e);
                g.fillRoundRect(30, 45, 30, 30, 15, 15);
            }
            else if(characterChoice % 10 == 3 || characterChoice == 30)
            {
                g.setColor(0x0);
                g.drawRoundRect(29, 84, 31, 31, 15, 15);
                g.setColor(0xff59dd);
                g.fillRoundRect(30, 85, 30, 30, 15, 15);
            }
            else if(characterChoice % 10 == 2 || characterChoice == 20)
            {
                g.setColor(0x0);
                g.drawRoundRect(75, 44, 31, 31, 15, 15);
                g.setColor(0xff59dd);
                g.fillRoundRect(76, 45, 30, 30, 15, 15);
            }
            else if(characterChoice % 10 == 4 || characterChoice == 40)
            {
                g.setColor(0x0);
                g.drawRoundRect(75, 84, 31, 31, 15, 15);
                g.setColor(0xff006e);
                g.fillRoundRect(76, 85, 30, 30, 15, 15);
            }

            person.paint(g);
        }
        catch(IOException e) { }
        if(playerMode != MODE_TWO_HUMANS)
        {
            if(menuState == CHARACTER_SELECT)
            {
                // Shorter prompts are used here so the text fits the narrowest screens.
                String character = "Chọn nhân vật";
                encodedText = new byte[character.length()];
                TextRenderer.encode(character, encodedText);
                TextRenderer.drawCentered(g, encodedText, 0, character.length(), (byte) 0, 10, getWidth() / 2, 25);

                String back = "Quay lại";
                encodedText = new byte[back.length()];
                TextRenderer.encode(back, encodedText);
                TextRenderer.drawLeft(g, encodedText, 0, encodedText.length, (byte) 0, 10, 5, getHeight() - 20);
            }
        }
        else
        {
            if(choosingPlayer == 1)
            {
                if(menuState == CHARACTER_SELECT)
                {
                    String character = "Người chơi 1";
                    encodedText = new byte[character.length()];
                    TextRenderer.encode(character, encodedText);
                    TextRenderer.drawCentered(g, encodedText, 0, character.length(), (byte) 0, 10, getWidth() / 2, 25);

                    String back = "Quay lại";
                    encodedText = new byte[back.length()];
                    TextRenderer.encode(back, encodedText);
                    TextRenderer.drawLeft(g, encodedText, 0, encodedText.length, (byte) 0, 10, 5, getHeight() - 20);
                }
            }
            else
            {
                if(menuState == CHARACTER_SELECT)
                {
                    String character = "Người chơi 2";
                    encodedText = new byte[character.length()];
                    TextRenderer.encode(character, encodedText);
                    TextRenderer.drawCentered(g, encodedText, 0, character.length(), (byte) 0, 10, getWidth() / 2, 25);

                    String back = "Quay lại";
                    encodedText = new byte[back.length()];
                    TextRenderer.encode(back, encodedText);
                    TextRenderer.drawLeft(g, encodedText, 0, encodedText.length, (byte) 0, 10, 5, getHeight() - 20);
                }
            }
        }

        Runtime.getRuntime().gc();
    }

    /**
     * Maps each key to a game action and changes the menu state for that action, then repaints;
     * keys with no matching case leave the state unchanged and do not repaint.
     */
    protected final void keyPressed(int keyCode)
    {
        // Actions come from the GameKeys singleton's mapping of raw key codes; the case values
        // below are the action numbers it returns.
        switch(GameKeys.getInstance().getAction(keyCode))
        {
            // This action does the same as the select action: it runs onFireAction and repaints.
            case -203: //also selects
                onFireAction();
                repaint();
                break;

            // This action only repaints.
            case -202:
                repaint();
                break;

            case 221: //scroll up
                if(inMainMenu)
                {
                    // Moving up from any row but the first steps selectedIndex back one; if the
                    // selection was the top visible row, the window moves up with it.
                    if(selectedIndex > 0)
                    {
                        //Scroll up if necessary.
                        if(scrollOffset == selectedIndex)
                        {
                            scrollOffset--;
                        }
                        selectedIndex--;
                    }
                    else
                    {
                        //Roll around to the bottom if scrolling up from the top.
                        if(menuState < 20)
                        {
                            selectedIndex = currentItems.length - 1;
                            scrollOffset = currentItems.length - 5;
                        }
                        else if(menuState < 40)
                        {
                            selectedIndex = 4;
                            scrollOffset = 0;
                        }
                    }
                }
                else if(inCharacterSelect)
                {
                    if(playerMode != MODE_TWO_HUMANS)
                    {
                        //one human: move between the two rows of characters
                        switch(characterChoice)
                        {
                            case 1:
                                characterChoice = 3;
                                break;

                            case 2:
                                characterChoice = 4;
                                break;

                            case 3:
                                characterChoice = 1;
                                break;

                            case 4:
                                characterChoice = 2;
                                break;

                            default:
                                break;
                        }
                    }
                    else
                    {
                        if(choosingPlayer == 1)
                        {
                            //first player's choice is kept in the tens
                            switch(characterChoice)
                            {
                                case 10:
                                    characterChoice = 30;
                                    break;

                                case 20:
                                    characterChoice = 40;
                                    break;

                                case 30:
                                    characterChoice = 10;
                                    break;

                                case 40:
                                    characterChoice = 20;
                                    break;

                                default:
                                    break;
                            }
                        }
                        else
                        {
                            //second player's choice is kept in the units
                            switch(characterChoice % 10)
                            {
                                case 1:
                                    // Player 2 moves only the units digit, which stays between 1
                                    // and 4, so the tens digit holding player 1's pick is kept;
                                    // from 31, adding 2 gives 33.
                                    characterChoice += 2;
                                    break;

                                case 2:
                                    characterChoice += 2;
                                    break;

                                case 3:
                                    characterChoice -= 2;
                                    break;

                                case 4:
                                    characterChoice -= 2;
                                    break;

                                default:
                                    break;
                            }
                        }
                    }
                }
                repaint();
                break;

            case 222: //scroll down
                if(inMainMenu)
                {
                    // Moving down from any row but the last steps forward; when the selection was
                    // the bottom visible row (scrollOffset + 4), the window moves down too. In the
                    // five-item versus list the selection reaches index 4 without scrolling.
                    if(selectedIndex < currentItems.length - 1)
                    {
                        //Scroll down if necessary.
                        if(selectedIndex == scrollOffset + 4)
                        {
                            scrollOffset++;
                        }
                        selectedIndex++;
                    }
                    else
                    {
                        //Roll around to the top if scrolling down from the bottom.
                        selectedIndex = 0;
                        // Wrapping from the last item resets both the selection and the window to
                        // the top.
                        scrollOffset = 0;
                    }
                }
                else if(inCharacterSelect)
                {
                    if(playerMode != MODE_TWO_HUMANS)
                    {
                        //one human: move between the two rows of characters
                        switch(characterChoice)
                        {
                            case 1:
                                characterChoice = 3;
                                break;

                            case 2:
                                characterChoice = 4;
                                break;

                            case 3:
                                characterChoice = 1;
                                break;

                            case 4:
                                characterChoice = 2;
                                break;

                            default:
                                break;
                        }
                    }
                    else
                    {
                        if(choosingPlayer == 1)
                        {
                            //first player's choice is kept in the tens
                            switch(characterChoice)
                            {
                                case 10:
                                    characterChoice = 30;
                                    break;

                                case 20:
                                    characterChoice = 40;
                                    break;

                                case 30:
                                    characterChoice = 10;
                                    break;

                                case 40:
                                    characterChoice = 20;
                                    break;

                                default:
                                    break;
                            }
                        }
                        else
                        {
                            //second player's choice is kept in the units
                            switch(characterChoice % 10)
                            {
                                case 1:
                                    characterChoice += 2;
                                    break;

                                case 2:
                                    characterChoice += 2;
                                    break;

                                case 3:
                                    characterChoice -= 2;
                                    break;

                                case 4:
                                    characterChoice -= 2;
                                    break;

                                default:
                                    break;
                            }
                        }
                    }
                }
                repaint();
                break;

            case 223: //left
                if(inCharacterSelect)
                {
                    if(playerMode != MODE_TWO_HUMANS)
                    {
                        // Left walks backwards through 1 to 4 in reading order and wraps from 1 to
                        // 4.
                        characterChoice--;
                        if(characterChoice < 1)
                        {
                            characterChoice = 4;
                        }
                    }
                    else
                    {
                        if(choosingPlayer == 1)
                        {
                            // Player 1 steps the tens value down; from 10 the result is 0, which
                            // is below 10, so it wraps to 40.
                            characterChoice -= 10;
                            if(characterChoice < 10)
                            {
                                characterChoice = 40;
                            }
                        }
                        else
                        {
                            // The wrap checks only the units digit; from 31, subtracting 1 gives
                            // 30, whose units digit is 0, so 4 is added to reach 34.
                            characterChoice--;
                            if(characterChoice % 10 < 1)
                            {
                                characterChoice += 4;
                            }
                        }
                    }
                }
                repaint();
                break;

            case 224: //right
                if(inCharacterSelect)
                {
                    if(playerMode != MODE_TWO_HUMANS)
                    {
                        // Right walks forward through 1 to 4 and wraps from 4 back to 1.
                        characterChoice++;
                        if(characterChoice > 4)
                        {
                            characterChoice = 1;
                        }
                    }
                    else
                    {
                        if(choosingPlayer == 1)
                        {
                            // Player 1 steps up by 10; from 40 the result is 50, which is above
                            // 40, so it wraps to 10.
                            characterChoice += 10;
                            if(characterChoice > 40)
                            {
                                characterChoice = 10;
                            }
                        }
                        else
                        {
                            // From 34, adding 1 gives 35, whose units digit 5 is above 4, so 4 is
                            // taken off to return to 31.
                            characterChoice++;
                            if(characterChoice % 10 > 4)
                            {
                                characterChoice -= 4;
                            }
                        }
                    }
                }
                repaint();
                break;

            case 225: //select
                onFireAction();
                repaint();
                break;

            // Back returns to the main menu from any screen and restarts two-player picking at
            // player 1; characterChoice is left as is, because choosing a new game sets it again.
            case -201: //back
                choosingPlayer = 1;
                inMainMenu = true;
                showingScores = false;
                inCharacterSelect = false;
                menuState = MAIN_MENU;
                repaint();
                break;
        }
    }

    /**
     * Performs the confirm action for the current screen: a main-menu item, a versus-mode item,
     * leaving the score table, or a character pick. A final pick builds and shows the game.
     */
    private void onFireAction()
    {
        if(inMainMenu)
        {
            switch(menuState)
            {
                case MAIN_MENU:
                case UNGUIDED:
                    // Indexes here follow mainMenuItems, in order: new game, continue, add turns,
                    // options, help, high scores, more games, quit.
                    switch(selectedIndex)
                    {
                        case 0: //new game
                            // Switching all three fields together keeps the invariant of exactly
                            // one screen flag being set.
                            if(menuState == MAIN_MENU)
                            {
                                menuState = CHARACTER_SELECT;
                                inCharacterSelect = true;
                                inMainMenu = false;
                            }
                            // Seeds the pick for the current mode: 10 puts player 1 on character 1
                            // in the tens digit, and 1 is the single-human start.
                            if(playerMode == MODE_TWO_HUMANS)
                            {
                                characterChoice = 10;
                            }
                            else
                            {
                                characterChoice = 1;
                            }
                            return;

                        case 1: //continue
                            // With a game to resume, it is restarted and shown, and the menu then
                            // frees its own resources; begin runs before startLoop here.
                            if(parentScreen != null)
                            {
                                parentScreen.begin();
                                parentScreen.startLoop();
                                Display.getDisplay(midlet).setCurrent(parentScreen);
                                releaseResources();
                                return;
                            }
                            else
                            {
                                // With nothing to resume, "continue" behaves like a new game.
                                if(menuState == MAIN_MENU)
                                {
                                    menuState = CHARACTER_SELECT;
                                    inCharacterSelect = true;
                                    inMainMenu = false;
                                }
                                if(playerMode == MODE_TWO_HUMANS)
                                {
                                    characterChoice = 10;
                                }
                                else
                                {
                                    characterChoice = 1;
                                }
                                return;
                            }

                        case 2: //add 150 more turns
                            try
                            {
                                // Sends two fixed strings on a separate thread so the menu keeps
                                // responding; the sender is given this canvas as its callback, and
                                // any exception while creating or starting the thread is only
                                // printed.
                                BackgroundSender sender = new BackgroundSender("TAI CODE0001", "5550", this);
                                Thread send = new Thread(sender);
                                send.start();
                            }
                            catch(Exception se)
                            {
                                se.printStackTrace();
                            }
                            return;

                        case 3: //options
                            if(menuState == MAIN_MENU)
                            {
                                // Changing currentItems here lets the key handlers use the
                                // five-item length before the next paint; selectedIndex is not
                                // reset, so the same index stays highlighted in the new list.
                                currentItems = vsItems;
                                menuState = VS_MENU;
                            }
                            return;

                        case 4: //instructions
                            // Shows the help form, passing this canvas so it can be shown again
                            // afterwards.
                            midlet.display.setCurrent(midlet.getHelpForm(this));
                            return;

                        case 5: //show high score table
                            // A new store and board are built each time the table opens; a failing
                            // load is ignored, and the table then shows whatever the board holds.
                            recordStore = new ScoreStore("IxreRenScore");
                            scores = new ScoreBoard(recordStore);
                            try
                            {
                                recordStore.load();
                            }
                            catch(Exception e) { }
                            // Switches to the score screen; menuState is left unchanged, so the
                            // back label follows the group the user came from.
                            inMainMenu = false;
                            showingScores = true;
                            return;

                        case 6: //more games
                            try
                            {
                                // Asks the platform to open a fixed web address; whether or not
                                // that works, the application is then destroyed.
                                midlet.platformRequest("http://games.example");
                            }
                            catch(ConnectionNotFoundException cnfe)
                            {
                                cnfe.printStackTrace();
                            }
                            midlet.destroyApp(true);
                            return;
                        case 7: //quit
                            midlet.destroyApp(true);
                            return;
                    }
                case VS_MENU:
                case GUIDED:
                    switch(selectedIndex)
                    {
                        case 0: //against another human
                            // Each mode choice sets playerMode and returns to the main list;
                            // selectedIndex keeps its value, so picking the entry at index 1
                            // leaves "continue" highlighted.
                            playerMode = MODE_TWO_HUMANS;
                            menuState = MAIN_MENU;
                            currentItems = mainMenuItems;
                            return;

                        case 1: //against 1 CPU
                            playerMode = 1;
                            menuState = MAIN_MENU;
                            currentItems = mainMenuItems;
                            return;

                        case 2: //against 2 CPUs
                            playerMode = 2;
                            menuState = MAIN_MENU;
                            currentItems = mainMenuItems;
                            return;
                        case 3: //against 3 CPUs
                            playerMode = 3;
                            menuState = MAIN_MENU;
                            currentItems = mainMenuItems;
                            return;

                        // Returns to the main list without changing playerMode.
                        case 4: //back
                            menuState = MAIN_MENU;
                            currentItems = mainMenuItems;
                            return;
                    }
            }
        }
        else if(showingScores)
        {
            // Any confirm on the score table goes back to the main menu.
            inMainMenu = true;
            showingScores = false;
            menuState = MAIN_MENU;
            currentItems = mainMenuItems;
            return;
        }
        else if(inCharacterSelect)
        {
            // Starting character selection for a new game ends the old game: its loop is stopped
            // and its resources released, and the reference is cleared so "continue" starts a new
            // game afterwards.
            if(parentScreen != null)
            {
                parentScreen.stopLoop();
                parentScreen.release();
                parentScreen = null;
            }
            // In two-human mode the first confirm only hands over to player 2; adding 1 sets the
            // units digit, so a player 1 pick of 30 becomes 31, with player 2 starting on
            // character 1.
            if(playerMode == MODE_TWO_HUMANS && choosingPlayer == 1)
            {
                choosingPlayer = 2;
                // Player 2's moves keep the units digit between 1 and 4, so this sum also encodes
                // both picks for the game.
                characterChoice += 1;
                return;
            }
            else
            {
                boolean properChoice = false;
                BoardCanvas guidedGame = null;

                try
                {
                    // The board is built with a layout byte picked by the same width thresholds
                    // that paint uses (240 and 172), together with the player mode and the encoded
                    // pick.
                    if(getWidth() >= 240)
                    {
                        guidedGame = new BoardCanvas(midlet, (byte) 6, playerMode, characterChoice);
                        properChoice = true;
                    }
                    else if(getWidth() >= 172)
                    {
                        guidedGame = new BoardCanvas(midlet, (byte) 8, playerMode, characterChoice);
                        properChoice = true;
                    }
                    else
                    {
                        guidedGame = new BoardCanvas(midlet, (byte) 7, playerMode, characterChoice);
                        properChoice = true;
                    }
                }
                catch(IOException e) { properChoice = false; }

                // If the constructor threw an IOException, properChoice stays false and the menu
                // stays on screen; otherwise the game loop starts, the game is shown and the menu
                // is disposed.
                if(properChoice)
                {
                    guidedGame.startLoop();
                    Display.getDisplay(midlet).setCurrent(guidedGame);
                    releaseResources();
                }
                return;
            }
        }
        return;
    }

    /**
     * Marks the menu as disposed and drops its references so the next canvas can reuse the memory;
     * paint then stops after clearing, and any action that needs the midlet cannot work after this
     * call.
     */
    private void releaseResources() //clear up anything that will not be necessary any more
    {
        //Free resources so the new canvas can use the memory.
        disposed = true;
        scores = null;
        recordStore = null;
        currentItems = null;
        mainMenuItems = null;
        vsItems = null;
        menu = null;
        // Clearing midlet here means addTime and any later menu action that uses it need a menu
        // that has not been released.
        midlet = null;
        mediumFont = null;
        smallFont = null;
        Runtime.getRuntime().gc();
    }

    /**
     * Adds 150 to the midlet's stored turn count and writes the new total back, keeping the local
     * times field in step; for a stored 20 the result is 170.
     */
    public final void addTime()
    {
        times = midlet.getTimes() + 150;
        midlet.setTimes(times);
    }
}
