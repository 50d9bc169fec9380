/*
 * Runs one match of a race board game for two to four seats on a full-screen canvas. A game thread
 * polls keys or plays computer turns, and it redraws the whole scene after every small animation
 * step. A human turn moves through the handleAction states: the roll, an optional item prompt,
 * afterRoll's entry prompt and markMovable's choice, then finishTurn, which calls movePiece and
 * nextPlayer. Computer turns replace the human choices with chooseBestMove. These calls share
 * currentPlayer, diceValue, state, moveInfo and the pathFrom/pathTo scratch pairs, and they block
 * while they animate. Variants 6, 7 and 8 select drawing positions, animation step sizes and the
 * shield image.
 */
package unnamed;

import IxreRen.BackgroundSender;
import IxreRen.GameCallback;
import IxreRen.GameKeys;
import IxreRen.MenuCanvas;
import IxreRen.SunnetMIDlet;
import IxreRen.TextRenderer;

import java.io.IOException;
import java.util.Timer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;

/**
 * The main game canvas where the board, pieces, and user interactions happen.
 */
public final class BoardCanvas extends GameCanvas implements GameCallback,
        Runnable {

    /**
     * Built with this canvas. The code here only calls the static Pacer.pause, which every
     * animation uses to hold a frame on screen.
     */
    private Pacer pacer;
    /**
     * Milliseconds the game loop sleeps after each iteration. When nothing else blocks, key
     * polling and redraws run at most about 20 times a second (1000 / 50).
     */
    private short frameDelay = 50;
    /**
     * Layout selector. The values 6, 7 and 8 choose the draw routine, the end banner, the
     * animation step sizes and the shield image. Any other value makes drawFrame and the
     * end-screen switch draw nothing.
     */
    private byte variant;
    /**
     * Supplies the remaining play count through getTimes/setTimes, the display used to switch
     * screens, and the name form for a new score.
     */
    private SunnetMIDlet midlet;

    /**
     * 0 while nobody has won. Otherwise it holds the winner's players index plus one, which the
     * end screens turn back into an index with playerIdx - 1.
     */
    private byte winner = 0;
    /**
     * Index into players of the side whose turn it is. nextPlayer advances it and wraps it to 0 at
     * playerCount.
     */
    private byte currentPlayer = 0;
    /**
     * Last rolled value. rollDice shows face diceValue - 1 out of faces 0 to 5, so values 1 to 6
     * are expected. A 1 or 6 keeps the turn and may bring a new piece in.
     */
    private byte diceValue = 0;
    /**
     * Canvas size, read once after the switch to full screen mode. Banners, prompts and the
     * play-count line are laid out from these two values.
     */
    private int width, height;
    /**
     * Scratch coordinate pairs shared by every animation. In movePiece, pathFrom holds the
     * destination and pathTo the moving point, which the loops change in place one step at a time.
     * sendHome and bumpPiece overwrite them too, so no value survives from one call to the next.
     */
    private short[] pathFrom, pathTo;
    /**
     * Last cell description read from board.cellInfo. Element [0] is 0 for an empty cell, 1 to 4
     * for the owner's id, or above 10 for a special cell. Element [1] is the owner's piece index
     * or the special kind. afterRoll leaves the start cell here for the entry answer in state 21.
     */
    private byte[] moveInfo;
    /**
     * Turn state. 1 waits for a roll, 11 shows the item prompt, 12 picks the piece to shield, 21
     * asks whether to enter a new piece, 22 asks about the exhausted play count, and 31 picks
     * which piece moves. The values 2, 3 and 4 are set just before afterRoll, markMovable and
     * finishTurn, and handleAction does nothing for them.
     */
    private byte state = 1;

    /**
     * Key bit masks of the latest and the previous getKeyStates poll. Holding a key keeps them
     * equal, so a held key triggers its action once.
     */
    private int keyStates = 0;
    private int prevKeyStates = 0;
    private volatile int pendingKey = 0; // a key pressed, handled by the game loop between its steps

    /**
     * One flag per player and piece, true when that piece may be chosen in the current choice: the
     * piece to move in state 31, or the piece to shield in state 12. The cycling loops in
     * selectNext and selectPrevious need at least one true entry for the current player, or they
     * never end.
     */
    private boolean[][] selectable;
    private byte[] missedRolls; // rolls in a row with neither 1 nor 6 while no piece is out: the third brings a six
    /**
     * Keeps the run loop going. It is cleared by stopLoop and before each switch to another
     * screen, so the thread leaves after its current iteration.
     */
    private boolean running;
    private boolean playing = true; // false once a player has won: the end banner is shown
    /**
     * Answer of the entry prompt. During a computer turn it is set from canEnter instead, and each
     * entry resets it to false.
     */
    private boolean confirmed = false;
    /**
     * True from the start of movePiece until each of its exits clears it; isMoving reports it.
     */
    private boolean moving = false;

    /**
     * Dice sprite. roll and forceSix produce values, showFace picks the frame, and setPlayer
     * receives the current seat on every turn change.
     */
    private DiceRoller dice;
    /**
     * Holds the backdrop, the dice and, for variant 6 only, the player sprites. It is painted
     * first in every frame, so everything else draws over it.
     */
    private LayerManager layers;
    private Backdrop backdrop;
    private Player[] players;
    private Board board;
    /**
     * Marker sprites for a choice on screen. hasMarkers tells whether a choice is showing, which
     * markMovable checks so that it does not rebuild a choice in progress.
     */
    private PieceMarkers markers;
    /**
     * Yes/No prompt state. isYesSelected also picks the highlighted row of the item popup, and
     * toggle flips it.
     */
    private MessageBar messageBar;
    /**
     * The two special-cell effects, indexed by a special cell's code minus 11. Each one is paired
     * with the timer at the same index.
     */
    private Indicator[] effects;
    /**
     * Item popup listing the counts of the two item kinds. While it is visible, the soft-key label
     * reads Back instead of Menu.
     */
    private MenuButton menuButton;
    /**
     * Message banner. show takes the variant and a message number chosen by the caller, and
     * setShown(false) hides it.
     */
    private Notice notice;
    /**
     * One timer per effect. The constructor and every special-cell hit schedule a ResumeTask with
     * that index on it.
     */
    private Timer[] timers = new Timer[2];
    /**
     * Hit animation created by showEffect. The draw routines paint it while isAlive holds and set
     * it back to null on the first frame after that.
     */
    private Animation fx = null;

    /**
     * Number of seats in play, from 2 to 4. It sizes players, missedRolls and selectable, and it
     * is passed to the Board constructor.
     */
    private byte playerCount = 0;
    /**
     * Overlay drawn on the piece that a player's getCurrent names. It is loaded on first use of
     * the shield item, with 34-pixel frames for variant 6 and 20-pixel frames otherwise.
     */
    private Sprite shield = null;
    /**
     * Half height of the end banner. It grows by 8 on each end-screen frame until the result text
     * is shown.
     */
    private short bannerHeight = 0;

    /**
     * Player index and piece index of the piece being moved. drawBoard6 and drawBoard8 paint that
     * piece again after all the others so it stays on top. The pair 5, 6 means no piece, and only
     * the first byte is compared with 5.
     */
    private byte[] lastMove;
    /**
     * Four encoded bytes holding Menu or Back. Both words are four characters long, and only these
     * two are ever encoded into it, so the buffer size stays fixed.
     */
    private byte[] menuLabel;
    /**
     * Rebuilt in every frame from turnLabel and the remaining play count, sized to the length of
     * that string.
     */
    private byte[] timesLabel;
    /**
     * Prefix of the play-count line drawn at the bottom-left of every frame.
     */
    private String turnLabel = "Lượt chơi: ";

    /**
     * The players argument selects the match. 1 is the human against one computer, 2 adds a second
     * computer, 3 adds a third, and 4 is two humans. first is the human's seat from 1 to 4; for
     * mode 4 it packs two seats as tens and units. Any other players value leaves players and
     * board unset.
     */
    public BoardCanvas(SunnetMIDlet parent, byte variant, byte players,
            byte first) throws IOException {
        // Suppressing key events for the game keys means those keys reach the game only through
        // getKeyStates polling in run. Soft keys and other keys still arrive through keyPressed.
        super(true);
        this.midlet = parent;
        this.variant = variant;
        // Start with no piece marked as the last moved.
        this.lastMove = new byte[2];
        this.lastMove[0] = 5;
        this.lastMove[1] = 6;

        // Full screen mode is set before the size is read, so width and height cover the whole
        // display.
        this.setFullScreenMode(true);
        this.menuLabel = new byte[4];
        TextRenderer.encode("Menu", menuLabel);

        width = this.getWidth();
        height = this.getHeight();

        pacer = new Pacer(this);

        pathFrom = new short[2];
        pathTo = new short[2];
        moveInfo = new byte[2];

        layers = new LayerManager();
        backdrop = new Backdrop(variant);
        messageBar = new MessageBar();

        // The two indicators are built with 1 and 2. movePiece reaches them as effects[code - 11]
        // for special codes 11 and 12.
        effects = new Indicator[2];
        effects[0] = new Indicator(1);
        effects[1] = new Indicator(2);

        menuButton = new MenuButton();
        notice = new Notice();

        // Two seats: the human and one computer. Seats that are not in play are passed to Board as
        // 5.
        if (players == 1) {
            playerCount = 2;
            this.players = new Player[playerCount];
            missedRolls = new byte[playerCount];

            // players[0] is always the human, with id 1. Each id equals the array index plus one,
            // and movePiece, sendHome and the winner code depend on that.
            this.players[0] = new Player(first, (byte) 1, variant, false);

            // The computer takes the opposite seat: the human's seat plus 2, wrapping past 4. For
            // example, first 3 gives seat 1 and first 2 gives seat 4.
            switch (first) {
                case 1: this.players[1] = new Player((byte) 3, (byte) 2, variant, true); break;
                case 2: this.players[1] = new Player((byte) 4, (byte) 2, variant, true); break;
                case 3: this.players[1] = new Player((byte) 1, (byte) 2, variant, true); break;
                case 4: this.players[1] = new Player((byte) 2, (byte) 2, variant, true); break;
            }
            missedRolls[0] = 0;
            missedRolls[1] = 0;
            board = new Board(variant, this.players[0].getSeat(),
                    this.players[1].getSeat(), (byte) 5, (byte) 5, playerCount);

        } else if (players == 2) {
            // Three seats: the human and two computers.
            playerCount = 3;
            this.players = new Player[playerCount];
            missedRolls = new byte[playerCount];

            this.players[0] = new Player(first, (byte) 1, variant, false);

            // Computer seats follow the human's seat in order and wrap from 4 to 1. For example,
            // first 3 gives seats 4 and 1.
            switch (first) {
                case 1: 
                    this.players[1] = new Player((byte) 2, (byte) 2, variant, true);
                    this.players[2] = new Player((byte) 3, (byte) 3, variant, true);
                    break;
                case 2:
                    this.players[1] = new Player((byte) 3, (byte) 2, variant, true);
                    this.players[2] = new Player((byte) 4, (byte) 3, variant, true);
                    break;
                case 3:
                    this.players[1] = new Player((byte) 4, (byte) 2, variant, true);
                    this.players[2] = new Player((byte) 1, (byte) 3, variant, true);
                    break;
                case 4:
                    this.players[1] = new Player((byte) 1, (byte) 2, variant, true);
                    this.players[2] = new Player((byte) 2, (byte) 3, variant, true);
                    break;
            }
            missedRolls[0] = 0;
            missedRolls[1] = 0;
            missedRolls[2] = 0;
            board = new Board(variant, this.players[0].getSeat(),
                    this.players[1].getSeat(), this.players[2].getSeat(),
                    (byte) 5, playerCount);

        } else if (players == 3) {
            // Four seats: the human and three computers, in seat order after the human's. For
            // example, first 2 gives seats 3, 4 and 1.
            playerCount = 4;
            this.players = new Player[playerCount];
            missedRolls = new byte[playerCount];

            this.players[0] = new Player(first, (byte) 1, variant, false);
            
            switch (first) {
                case 1:
                    this.players[1] = new Player((byte) 2, (byte) 2, variant, true);
                    this.players[2] = new Player((byte) 3, (byte) 3, variant, true);
                    this.players[3] = new Player((byte) 4, (byte) 4, variant, true);
                    break;
                case 2:
                    this.players[1] = new Player((byte) 3, (byte) 2, variant, true);
                    this.players[2] = new Player((byte) 4, (byte) 3, variant, true);
                    this.players[3] = new Player((byte) 1, (byte) 4, variant, true);
                    break;
                case 3:
                    this.players[1] = new Player((byte) 4, (byte) 2, variant, true);
                    this.players[2] = new Player((byte) 1, (byte) 3, variant, true);
                    this.players[3] = new Player((byte) 2, (byte) 4, variant, true);
                    break;
                case 4:
                    this.players[1] = new Player((byte) 1, (byte) 2, variant, true);
                    this.players[2] = new Player((byte) 2, (byte) 3, variant, true);
                    this.players[3] = new Player((byte) 3, (byte) 4, variant, true);
                    break;
            }
            missedRolls[0] = 0;
            missedRolls[1] = 0;
            missedRolls[2] = 0;
            missedRolls[3] = 0;
            board = new Board(variant, this.players[0].getSeat(),
                    this.players[1].getSeat(), this.players[2].getSeat(),
                    this.players[3].getSeat(), playerCount);

        } else if (players == 4) {
            // Two humans, so neither player is marked auto.
            playerCount = 2;
            this.players = new Player[playerCount];
            missedRolls = new byte[playerCount];

            // Both seats are unpacked from first. For example, 24 gives seat 2 to players[0] and
            // seat 4 to players[1].
            this.players[0] = new Player((byte) (first / 10), (byte) 1, variant, false);
            this.players[1] = new Player((byte) (first % 10), (byte) 2, variant, false);
            
            missedRolls[0] = 0;
            missedRolls[1] = 0;

            board = new Board(variant, this.players[0].getSeat(),
                    this.players[1].getSeat(), (byte) 5, (byte) 5, playerCount);
        }

        // Nothing is selectable until a roll asks for a choice.
        selectable = new boolean[playerCount][4];
        for (byte i = 0; i < playerCount; i++) {
            for (byte j = 0; j < 4; j++) {
                selectable[i][j] = false;
            }
        }

        // Each effect timer gets an initial ResumeTask, at 3 and 6 seconds. Later, every
        // special-cell hit schedules another task on the timer of the same index.
        timers[0] = new Timer();
        timers[1] = new Timer();

        timers[0].schedule(new ResumeTask(this, 0), 3000L);
        timers[1].schedule(new ResumeTask(this, 1), 6000L);

        markers = new PieceMarkers(variant);

        dice = new DiceRoller(variant);
        // dice.setPlayer gets the seat of players[0], who moves first.
        dice.setPlayer(variant, this.players[this.currentPlayer].getSeat());
        dice.attach(layers);

        // Only variant 6 adds the player sprites to the layer manager. All three draw routines
        // also paint every piece sprite themselves.
        if (variant == 6) {
            if (players == 1 || players == 4) {
                this.players[0].attach(layers);
                this.players[1].attach(layers);
            } else if (players == 2) {
                this.players[0].attach(layers);
                this.players[1].attach(layers);
                this.players[2].attach(layers);
            } else if (players == 3) {
                this.players[0].attach(layers);
                this.players[1].attach(layers);
                this.players[2].attach(layers);
                this.players[3].attach(layers);
            }
        }

        // The backdrop is appended last. A LayerManager paints later-appended layers underneath
        // earlier ones, so it lies below the dice and the players.
        layers.append(backdrop.getLayer());

        // Each started game uses one play from the midlet's counter. At zero, the game opens the
        // state 22 prompt instead of waiting for a roll.
        if (midlet.getTimes() > 0) {
            SunnetMIDlet midletAlias = midlet;
            midletAlias.setTimes(midletAlias.getTimes() - 1);
        } else {
            notice.show(variant, 8);
            messageBar.setOpen(true);
            state = 22;
        }
    }

    /**
     * Marks the loop as running and repeats the play-count check, switching to state 22 with the
     * prompt open when no plays remain. It starts no thread; startLoop does that.
     */
    public final void begin() {
        running = true;
        
        if (midlet.getTimes() > 0) {
            return;
        }
        notice.show(variant, 8);
        messageBar.setOpen(true);
        state = 22;
        return;
    }

    /**
     * Releases the sprites and helpers and drops the references so the garbage collector can
     * reclaim them. It also cancels both timers so no ResumeTask fires later. run and drawFrame
     * dereference these fields, so the loop must have stopped before this is called.
     */
    public final void release() {
        dice.release();
        dice = null;
        pacer = null;
        midlet = null;
        layers = null;
        backdrop.release();
        backdrop = null;

        for (byte i = 0; i < playerCount; i++) {
            players[i].release();
            players[i] = null;
        }

        board = null;
        markers.release();
        markers = null;
        messageBar = null;
        effects[0].release();
        effects[0] = null;
        effects[1].release();
        effects[1] = null;
        notice.release();
        menuButton.release();
        menuButton = null;
        notice = null;
        timers[0].cancel();
        timers[0] = null;
        timers[1].cancel();
        timers[1] = null;
        fx = null;
        shield = null;
        Runtime.getRuntime().gc();
    }

    /**
     * Sets the running flag and starts a new thread that executes run. Each call starts another
     * thread.
     */
    public final void startLoop() {
        running = true;
        new Thread(this).start();
    }

    /**
     * Lets run exit after its current iteration. Any blocking animation inside that iteration
     * still finishes first.
     */
    public final void stopLoop() {
        running = false;
    }

    /**
     * Game thread body. Each iteration either grows the end banner, plays a whole computer turn,
     * or handles at most one change in the polled keys; it then applies any key from keyPressed
     * and sleeps frameDelay ms. Computer turns and animations block inside the iteration, so keys
     * pressed meanwhile are only handled afterwards.
     */
    public final void run() {
        while (running) {
            // After a win, only the end screen is drawn; soft keys still arrive through
            // pendingKey.
            if (!playing) {
                switch(variant) {
                    case 6: drawEndScreen6(winner); break;
                    case 7: drawEndScreen7(winner); break;
                    case 8: drawEndScreen8(winner); break;
                }
                
            } else if (players[currentPlayer].isAuto()) {
                // autoPlay rolls and moves for the computer before this frame is drawn.
                autoPlay();
                drawFrame();
            } else {
                // Keep the old bits before polling so the comparison below sees the change.
                prevKeyStates = keyStates;
                keyStates = getKeyStates();

                // Only react when the key state has actually changed
                if (keyStates != prevKeyStates) {
                    // Only the first set bit in this order counts: Right beats Up, Up beats Down,
                    // and so on.
                    if ((keyStates & RIGHT_PRESSED) != 0) {
                        if (playing) selectNext();
                    } else if ((keyStates & UP_PRESSED) != 0) {
                        // Up and Down both flip the Yes/No choice, but only while a prompt is
                        // showing or the turn is in state 11, where the choice also picks the item
                        // row.
                        if (playing && (messageBar.isShowing() || state == 11)) {
                            messageBar.toggle();
                        }
                    } else if ((keyStates & DOWN_PRESSED) != 0) {
                        if (playing && (messageBar.isShowing() || state == 11)) {
                            messageBar.toggle();
                        }
                    } else if ((keyStates & LEFT_PRESSED) != 0) {
                        // Left mirrors Right: it moves the selection back, or flips Yes/No while a
                        // prompt is open.
                        if (playing) selectPrevious();
                    } else if ((keyStates & FIRE_PRESSED) != 0) {
                        // Fire runs the action for the current state. The isAuto test repeats the
                        // condition of this branch.
                        if (playing && !players[currentPlayer].isAuto()) {
                            handleAction();
                        }
                    }
                }
                drawFrame();
            }
            // The value is read and cleared before handling, so a key pressed during handleKey is
            // kept for the next iteration.
            if (pendingKey != 0) {
                int key = pendingKey;
                pendingKey = 0;
                handleKey(key);
            }

            try {
                Thread.sleep(frameDelay);
            } catch (InterruptedException ignored) {
            }

            Runtime.getRuntime().gc();
        }
    }

    /**
     * Moves one piece by distance and animates it. The case depends on the piece's step: still on
     * the track (step plus distance at most trackLength), waiting at the track end (step equal to
     * trackLength), or already in the home column (step trackLength + 1). On the track it walks
     * one cell per iteration, capturing or bumping a piece on any cell it enters and applying
     * special cells, which may lengthen, shorten or end the walk. Every exit restores lastMove to
     * 5, 6 and clears moving.
     */
    private void movePiece(Player player, int pieceIndex, int distance) {
        // The step counts how far the piece has gone. For example, step 10 and distance 4 give
        // targetStep 14.
        int oldStep = player.piece(pieceIndex).getStep();
        int targetStep = oldStep + distance;
        // Record the mover so the draw routines paint it last, above any piece it passes.
        lastMove[0] = currentPlayer;
        lastMove[1] = (byte) pieceIndex;
        moving = true;

        // The walk runs only if the target stays on the track. A roll that would pass trackLength
        // while the piece is still short of it matches none of the three branches, so the method
        // just resets lastMove and moving.
        if (targetStep < board.trackLength + 1) {
            // nextCell starts at the piece's current cell and advances with wrap-around, and
            // oldStep advances with it.
            int nextCell = player.getPosition(pieceIndex);
            do {
                int curTrackCell = nextCell;
                nextCell++;
                oldStep++;

                // Track cells run from 0 to trackLength - 1. For example, if trackLength were 40,
                // a piece on cell 39 would enter cell 0.
                if (nextCell == board.trackLength) {
                    nextCell = 0;
                }

                // pathFrom is where the piece goes and pathTo where it stands; moveInfo describes
                // the cell being entered.
                pathFrom = board.coordAt(nextCell);
                pathTo = board.coordAt(curTrackCell);
                moveInfo = board.cellInfo(nextCell);

                // Cell held by player 1. If that player's shielded piece is on it, the mover
                // bounces back; any other piece, own or not, is sent to its stable and the mover
                // takes the cell. Every cell entered is checked, not only the last one. Owners 2
                // to 4 below work the same way.
                if (moveInfo[0] == 1) {
                    if (players[0].getCurrent() == moveInfo[1]) {
                        // A shielded piece blocks the move. The mover stays on the cell it came
                        // from with its step reduced by one to match, and the move ends there.
                        bumpPiece(players[0], moveInfo[1], player, pieceIndex);
                        player.piece(pieceIndex).setStep((byte) (oldStep - 1));
                        board.markCell(player.getId(), pieceIndex, curTrackCell);
                        player.setCell(pieceIndex, curTrackCell);
                        lastMove[0] = 5;
                        lastMove[1] = 6;
                        moving = false;
                        return;
                    }
                    // sendHome scores and animates the capture, returnToStable takes the hit piece
                    // off the track, and the mover is set on that cell's coordinates.
                    sendHome(players[0], moveInfo[1], player, pieceIndex);
                    players[0].returnToStable(moveInfo[1], board);
                    player.piece(pieceIndex).setXY(pathFrom[0], pathFrom[1]);
                } else if (moveInfo[0] == 2) {
                    if (players[1].getCurrent() == moveInfo[1]) {
                        bumpPiece(players[1], moveInfo[1], player, pieceIndex);
                        player.piece(pieceIndex).setStep((byte) (oldStep - 1));
                        board.markCell(player.getId(), pieceIndex, curTrackCell);
                        player.setCell(pieceIndex, curTrackCell);
                        lastMove[0] = 5;
                        lastMove[1] = 6;
                        moving = false;
                        return;
                    }
                    sendHome(players[1], moveInfo[1], player, pieceIndex);
                    players[1].returnToStable(moveInfo[1], board);
                    player.piece(pieceIndex).setXY(pathFrom[0], pathFrom[1]);
                } else if (moveInfo[0] == 3) {
                    if (players[2].getCurrent() == moveInfo[1]) {
                        bumpPiece(players[2], moveInfo[1], player, pieceIndex);
                        player.piece(pieceIndex).setStep((byte) (oldStep - 1));
                        board.markCell(player.getId(), pieceIndex, curTrackCell);
                        player.setCell(pieceIndex, curTrackCell);
                        lastMove[0] = 5;
                        lastMove[1] = 6;
                        moving = false;
                        return;
                    }
                    sendHome(players[2], moveInfo[1], player, pieceIndex);
                    players[2].returnToStable(moveInfo[1], board);
                    player.piece(pieceIndex).setXY(pathFrom[0], pathFrom[1]);
                } else if (moveInfo[0] == 4) {
                    if (players[3].getCurrent() == moveInfo[1]) {
                        bumpPiece(players[3], moveInfo[1], player, pieceIndex);
                        player.piece(pieceIndex).setStep((byte) (oldStep - 1));
                        board.markCell(player.getId(), pieceIndex, curTrackCell);
                        player.setCell(pieceIndex, curTrackCell);
                        lastMove[0] = 5;
                        lastMove[1] = 6;
                        moving = false;
                        return;
                    }
                    sendHome(players[3], moveInfo[1], player, pieceIndex);
                    players[3].returnToStable(moveInfo[1], board);
                    player.piece(pieceIndex).setXY(pathFrom[0], pathFrom[1]);
                } else {
                    // Hop animation from the previous cell to the next one
                    if (variant == 6) {
                        // Horizontal hops move x by 6 pixels a frame and arc y: up 3 before the
                        // midpoint, down 3 from it. For example, 24 pixels to the right puts x at
                        // 6, 12, 18 and 24 while y goes -3, 0, +3 and +6 from the start; the snap
                        // after the loops removes the leftover offset.
                        int distX = Math.abs(pathFrom[0] - pathTo[0]);
                        int midX;
                        
                        if (pathFrom[0] > pathTo[0]) {
                            midX = pathTo[0] + distX / 2;
                            while (pathTo[0] < pathFrom[0]) {
                                pathTo[0] += 6;
                                if (pathTo[0] < midX) pathTo[1] -= 3;
                                else pathTo[1] += 3;
                                player.piece(pieceIndex).setXY(pathTo[0], pathTo[1]);
                                Pacer.pause(50); drawFrame();
                            }
                        } else if (pathFrom[0] < pathTo[0]) {
                            midX = pathTo[0] - distX / 2;
                            while (pathTo[0] > pathFrom[0]) {
                                pathTo[0] -= 6;
                                if (pathTo[0] > midX) pathTo[1] -= 3;
                                else pathTo[1] += 3;
                                player.piece(pieceIndex).setXY(pathTo[0], pathTo[1]);
                                Pacer.pause(50); drawFrame();
                            }
                        } else if (pathFrom[1] > pathTo[1]) {
                            while (pathTo[1] < pathFrom[1]) {
                                pathTo[1] += 8;
                                player.piece(pieceIndex).setXY(pathTo[0], pathTo[1]); Pacer.pause(50); drawFrame();
                            }
                            while (pathTo[1] > pathFrom[1]) {
                                pathTo[1] -= 2;
                                player.piece(pieceIndex).setXY(pathTo[0], pathTo[1]); Pacer.pause(50); drawFrame();
                            }
                        } else if (pathFrom[1] < pathTo[1]) {
                            while (pathTo[1] > pathFrom[1]) {
                                pathTo[1] -= 8;
                                player.piece(pieceIndex).setXY(pathTo[0], pathTo[1]); Pacer.pause(50); drawFrame();
                            }
                            while (pathTo[1] < pathFrom[1]) {
                                pathTo[1] += 2;
                                player.piece(pieceIndex).setXY(pathTo[0], pathTo[1]); Pacer.pause(50); drawFrame();
                            }
                        }
                        
                    } else if (variant == 7) {
                        // Variant 7 uses smaller steps: 4 pixels across with 2-pixel arcs, and a
                        // 5-pixel overshoot that comes back 2 pixels at a time.
                        int distX = Math.abs(pathFrom[0] - pathTo[0]);
                        int midX;

                        if (pathFrom[0] > pathTo[0]) {
                            midX = pathTo[0] + distX / 2;
                            while (pathTo[0] < pathFrom[0]) {
                                pathTo[0] += 4;
                                if (pathTo[0] < midX) pathTo[1] -= 2;
                                else pathTo[1] += 2;
                                player.piece(pieceIndex).setXY(pathTo[0], pathTo[1]); Pacer.pause(50); drawFrame();
                            }
                        } else if (pathFrom[0] < pathTo[0]) {
                            midX = pathTo[0] - distX / 2;
                            while (pathTo[0] > pathFrom[0]) {
                                pathTo[0] -= 4;
                                if (pathTo[0] > midX) pathTo[1] -= 2;
                                else pathTo[1] += 2;
                                player.piece(pieceIndex).setXY(pathTo[0], pathTo[1]); Pacer.pause(50); drawFrame();
                            }
                        } else if (pathFrom[1] > pathTo[1]) {
                            while (pathTo[1] < pathFrom[1]) {
                                pathTo[1] += 5;
                                player.piece(pieceIndex).setXY(pathTo[0], pathTo[1]); Pacer.pause(50); drawFrame();
                            }
                            while (pathTo[1] > pathFrom[1]) {
                                pathTo[1] -= 2;
                                player.piece(pieceIndex).setXY(pathTo[0], pathTo[1]); Pacer.pause(50); drawFrame();
                            }
                        } else if (pathFrom[1] < pathTo[1]) {
                            while (pathTo[1] > pathFrom[1]) {
                                pathTo[1] -= 5;
                                player.piece(pieceIndex).setXY(pathTo[0], pathTo[1]); Pacer.pause(50); drawFrame();
                            }
                            while (pathTo[1] < pathFrom[1]) {
                                pathTo[1] += 2;
                                player.piece(pieceIndex).setXY(pathTo[0], pathTo[1]); Pacer.pause(50); drawFrame();
                            }
                        }
                        
                    } else if (variant == 8) {
                        // Variant 8 uses the same step sizes as variant 6.
                        int distX = Math.abs(pathFrom[0] - pathTo[0]);
                        int midX;

                        if (pathFrom[0] > pathTo[0]) {
                            midX = pathTo[0] + distX / 2;
                            while (pathTo[0] < pathFrom[0]) {
                                pathTo[0] += 6;
                                if (pathTo[0] < midX) pathTo[1] -= 3;
                                else pathTo[1] += 3;
                                player.piece(pieceIndex).setXY(pathTo[0], pathTo[1]); Pacer.pause(50); drawFrame();
                            }
                        } else if (pathFrom[0] < pathTo[0]) {
                            midX = pathTo[0] - distX / 2;
                            while (pathTo[0] > pathFrom[0]) {
                                pathTo[0] -= 6;
                                if (pathTo[0] > midX) pathTo[1] -= 3;
                                else pathTo[1] += 3;
                                player.piece(pieceIndex).setXY(pathTo[0], pathTo[1]); Pacer.pause(50); drawFrame();
                            }
                        } else if (pathFrom[1] > pathTo[1]) {
                            while (pathTo[1] < pathFrom[1]) {
                                pathTo[1] += 8;
                                player.piece(pieceIndex).setXY(pathTo[0], pathTo[1]); Pacer.pause(50); drawFrame();
                            }
                            while (pathTo[1] > pathFrom[1]) {
                                pathTo[1] -= 2;
                                player.piece(pieceIndex).setXY(pathTo[0], pathTo[1]); Pacer.pause(50); drawFrame();
                            }
                        } else if (pathFrom[1] < pathTo[1]) {
                            while (pathTo[1] > pathFrom[1]) {
                                pathTo[1] -= 8;
                                player.piece(pieceIndex).setXY(pathTo[0], pathTo[1]); Pacer.pause(50); drawFrame();
                            }
                            while (pathTo[1] < pathFrom[1]) {
                                pathTo[1] += 2;
                                player.piece(pieceIndex).setXY(pathTo[0], pathTo[1]); Pacer.pause(50); drawFrame();
                            }
                        }
                    }
                    
                    // Snap to the exact cell coordinates, because the step sizes rarely divide the
                    // distance evenly.
                    player.piece(pieceIndex).setXY(pathFrom[0], pathFrom[1]);
                    drawFrame();
                    
                    // Special cells carry codes above 10
                    if (moveInfo[0] - 10 > 0) {
                        // Codes 11 and 12 select effects and timers 0 and 1, so any other code
                        // above 10 would index past both arrays.
                        int animIndex = moveInfo[0] - 11;
                        
                        // The second byte gives the kind of cell. 0 and 1 lengthen the walk, 2
                        // shortens it, 3 ends it, 4 is a gamble on an even roll, and any other
                        // value is an item that the player keeps.
                        switch (moveInfo[1]) {
                            case 0:
                                // Adds 200 and two extra steps, but the steps only while
                                // targetStep + 2 still fits on the track; otherwise only the score
                                // changes and the effect starts. For example, with trackLength 40
                                // a target of 38 becomes 40.
                                players[currentPlayer].addScore(200);
                                if (targetStep + 2 < board.trackLength + 1) {
                                    targetStep += 2;
                                    if (!player.isAuto()) {
                                        notice.show(variant, 0);
                                    }
                                    effects[animIndex].setEffect(0);
                                }
                                effects[animIndex].start();
                                timers[animIndex].schedule(new ResumeTask(this, animIndex), 3000L);
                                break;
                            case 1:
                                // Adds 100 and one extra step, under the same bound.
                                players[currentPlayer].addScore(100);
                                if (targetStep + 1 < board.trackLength + 1) {
                                    ++targetStep;
                                    if (!player.isAuto()) {
                                        notice.show(variant, 1);
                                    }
                                    effects[animIndex].setEffect(1);
                                }
                                effects[animIndex].start();
                                timers[animIndex].schedule(new ResumeTask(this, animIndex), 3000L);
                                break;
                            case 2:
                                // A piece under its player's shield ignores the penalty and only
                                // sets the effect.
                                if (player.getCurrent() != pieceIndex) {
                                    // Subtracts 200 and one step. For example, step 10 with
                                    // distance 3 gives target 13; entering this cell at step 13
                                    // lowers it to 12.
                                    players[currentPlayer].addScore(-200);
                                    --targetStep;
                                    effects[animIndex].setEffect(2);
                                    
                                    if (!player.isAuto()) {
                                        notice.show(variant, 3);
                                    }
                                    
                                    // If the piece has already reached the lowered target, the
                                    // walk ends here and the piece steps back one cell. In the
                                    // example above, 13 > 11, so it finishes on step 12. Otherwise
                                    // the loop keeps walking toward the smaller target.
                                    if (oldStep > targetStep - 1) {
                                        // Commit the cell just entered before stepping back from
                                        // it.
                                        player.piece(pieceIndex).setStep((byte) oldStep);
                                        player.setCell(pieceIndex, nextCell);

                                        // Step the piece one cell back
                                        int backStep = player.piece(pieceIndex).getStep();
                                        int fromCell = player.getPosition(pieceIndex);
                                        backStep--;
                                        int backCell;
                                        // Stepping back from cell 0 wraps to the last cell.
                                        if ((backCell = fromCell - 1) < 0) {
                                            backCell = board.trackLength - 1;
                                        }
                                        
                                        // The hop animation runs in reverse, from the entered cell
                                        // back to the previous one, with the same per-variant step
                                        // sizes.
                                        pathFrom = board.coordAt(backCell);
                                        pathTo = board.coordAt(fromCell);
                                        
                                        if (variant == 6) {
                                            int distX = Math.abs(pathFrom[0] - pathTo[0]);
                                            int midX;
                                            if (pathFrom[0] > pathTo[0]) {
                                                midX = pathTo[0] + distX / 2;
                                                while (pathTo[0] < pathFrom[0]) {
                                                    pathTo[0] += 6;
                                                    if (pathTo[0] < midX) pathTo[1] -= 3;
                                                    else pathTo[1] += 3;
                                                    player.piece(pieceIndex).setXY(pathTo[0], pathTo[1]); Pacer.pause(50); drawFrame();
                                                }
                                            } else if (pathFrom[0] < pathTo[0]) {
                                                midX = pathTo[0] - distX / 2;
                                                while (pathTo[0] > pathFrom[0]) {
                                                    pathTo[0] -= 6;
                                                    if (pathTo[0] > midX) pathTo[1] -= 3;
                                                    else pathTo[1] += 3;
                                                    player.piece(pieceIndex).setXY(pathTo[0], pathTo[1]); Pacer.pause(50); drawFrame();
                                                }
                                            } else if (pathFrom[1] > pathTo[1]) {
                                                while (pathTo[1] < pathFrom[1]) {
                                                    pathTo[1] += 8;
                                                    player.piece(pieceIndex).setXY(pathTo[0], pathTo[1]); Pacer.pause(50); drawFrame();
                                                }
                                                while (pathTo[1] > pathFrom[1]) {
                                                    pathTo[1] -= 2;
                                                    player.piece(pieceIndex).setXY(pathTo[0], pathTo[1]); Pacer.pause(50); drawFrame();
                                                }
                                            } else if (pathFrom[1] < pathTo[1]) {
                                                while (pathTo[1] > pathFrom[1]) {
                                                    pathTo[1] -= 8;
                                                    player.piece(pieceIndex).setXY(pathTo[0], pathTo[1]); Pacer.pause(50); drawFrame();
                                                }
                                                while (pathTo[1] < pathFrom[1]) {
                                                    pathTo[1] += 2;
                                                    player.piece(pieceIndex).setXY(pathTo[0], pathTo[1]); Pacer.pause(50); drawFrame();
                                                }
                                            }
                                        } else if (variant == 7) {
                                            int distX = Math.abs(pathFrom[0] - pathTo[0]);
                                            int midX;
                                            if (pathFrom[0] > pathTo[0]) {
                                                midX = pathTo[0] + distX / 2;
                                                while (pathTo[0] < pathFrom[0]) {
                                                    pathTo[0] += 4;
                                                    if (pathTo[0] < midX) pathTo[1] -= 2;
                                                    else pathTo[1] += 2;
                                                    player.piece(pieceIndex).setXY(pathTo[0], pathTo[1]); Pacer.pause(50); drawFrame();
                                                }
                                            } else if (pathFrom[0] < pathTo[0]) {
                                                midX = pathTo[0] - distX / 2;
                                                while (pathTo[0] > pathFrom[0]) {
                                                    pathTo[0] -= 4;
                                                    if (pathTo[0] > midX) pathTo[1] -= 2;
                                                    else pathTo[1] += 2;
                                                    player.piece(pieceIndex).setXY(pathTo[0], pathTo[1]); Pacer.pause(50); drawFrame();
                                                }
                                            } else if (pathFrom[1] > pathTo[1]) {
                                                while (pathTo[1] < pathFrom[1]) {
                                                    pathTo[1] += 5;
                                                    player.piece(pieceIndex).setXY(pathTo[0], pathTo[1]); Pacer.pause(50); drawFrame();
                                                }
                                                while (pathTo[1] > pathFrom[1]) {
                                                    pathTo[1] -= 2;
                                                    player.piece(pieceIndex).setXY(pathTo[0], pathTo[1]); Pacer.pause(50); drawFrame();
                                                }
                                            } else if (pathFrom[1] < pathTo[1]) {
                                                while (pathTo[1] > pathFrom[1]) {
                                                    pathTo[1] -= 5;
                                                    player.piece(pieceIndex).setXY(pathTo[0], pathTo[1]); Pacer.pause(50); drawFrame();
                                                }
                                                while (pathTo[1] < pathFrom[1]) {
                                                    pathTo[1] += 2;
                                                    player.piece(pieceIndex).setXY(pathTo[0], pathTo[1]); Pacer.pause(50); drawFrame();
                                                }
                                            }
                                        } else if (variant == 8) {
                                            int distX = Math.abs(pathFrom[0] - pathTo[0]);
                                            int midX;
                                            if (pathFrom[0] > pathTo[0]) {
                                                midX = pathTo[0] + distX / 2;
                                                while (pathTo[0] < pathFrom[0]) {
                                                    pathTo[0] += 6;
                                                    if (pathTo[0] < midX) pathTo[1] -= 3;
                                                    else pathTo[1] += 3;
                                                    player.piece(pieceIndex).setXY(pathTo[0], pathTo[1]); Pacer.pause(50); drawFrame();
                                                }
                                            } else if (pathFrom[0] < pathTo[0]) {
                                                midX = pathTo[0] - distX / 2;
                                                while (pathTo[0] > pathFrom[0]) {
                                                    pathTo[0] -= 6;
                                                    if (pathTo[0] > midX) pathTo[1] -= 3;
                                                    else pathTo[1] += 3;
                                                    player.piece(pieceIndex).setXY(pathTo[0], pathTo[1]); Pacer.pause(50); drawFrame();
                                                }
                                            } else if (pathFrom[1] > pathTo[1]) {
                                                while (pathTo[1] < pathFrom[1]) {
                                                    pathTo[1] += 8;
                                                    player.piece(pieceIndex).setXY(pathTo[0], pathTo[1]); Pacer.pause(50); drawFrame();
                                                }
                                                while (pathTo[1] > pathFrom[1]) {
                                                    pathTo[1] -= 2;
                                                    player.piece(pieceIndex).setXY(pathTo[0], pathTo[1]); Pacer.pause(50); drawFrame();
                                                }
                                            } else if (pathFrom[1] < pathTo[1]) {
                                                while (pathTo[1] > pathFrom[1]) {
                                                    pathTo[1] -= 8;
                                                    player.piece(pieceIndex).setXY(pathTo[0], pathTo[1]); Pacer.pause(50); drawFrame();
                                                }
                                                while (pathTo[1] < pathFrom[1]) {
                                                    pathTo[1] += 2;
                                                    player.piece(pieceIndex).setXY(pathTo[0], pathTo[1]); Pacer.pause(50); drawFrame();
                                                }
                                            }
                                        }
                                        
                                        // Snap to the previous cell, clear the entered cell,
                                        // occupy the previous one, and store the step and cell
                                        // there.
                                        player.piece(pieceIndex).setXY(pathFrom[0], pathFrom[1]);
                                        board.markCell(0, -1, fromCell);
                                        board.markCell(player.getId(), pieceIndex, backCell);
                                        player.piece(pieceIndex).setStep((byte) backStep);
                                        player.setCell(pieceIndex, backCell);
                                        // Short hold before the effect timer is scheduled and the
                                        // method returns.
                                        Pacer.pause(300);
                                        timers[animIndex].schedule(new ResumeTask(this, animIndex), 3000L);
                                        lastMove[0] = 5;
                                        lastMove[1] = 6;
                                        moving = false;
                                        return;
                                    }
                                    timers[animIndex].schedule(new ResumeTask(this, animIndex), 3000L);
                                    break;
                                }
                                effects[animIndex].setEffect(2);
                                timers[animIndex].schedule(new ResumeTask(this, animIndex), 3000L);
                                break;
                            case 3:
                                // Unshielded pieces pay 200 and play a ten-frame animation before
                                // the move ends. A shielded piece only sets the effect and keeps
                                // walking.
                                if (player.getCurrent() != pieceIndex) {
                                    // The piece stops on this cell
                                    player.piece(pieceIndex).setStep((byte) oldStep);
                                    board.markCell(0, -1, curTrackCell);
                                    board.markCell(player.getId(), pieceIndex, nextCell);
                                    player.setCell(pieceIndex, nextCell);
                                    // The notice is skipped when oldStep equals targetStep - 1,
                                    // and always for a computer player.
                                    if (!player.isAuto() && oldStep != targetStep - 1) {
                                        notice.show(variant, 2);
                                    }
                                    
                                    players[currentPlayer].addScore(-200);
                                    effects[animIndex].setEffect(3);
                                    
                                    // Ten frames shown 200 ms apart, about two seconds in all. The
                                    // indices 0 to 3 select frames of the piece sprite.
                                    int[] steps = {0, 0, 1, 0, 1, 0, 1, 2, 2, 3};
                                    int stepIndex = 0;
                                    do {
                                        Pacer.pause(200);
                                        player.piece(pieceIndex).setFrame(steps[stepIndex]);
                                        drawFrame();
                                        stepIndex++;
                                    } while (stepIndex < steps.length);
                                    
                                    timers[animIndex].schedule(new ResumeTask(this, animIndex), 3000L);
                                    lastMove[0] = 5;
                                    lastMove[1] = 6;
                                    moving = false;
                                    return;
                                }
                                effects[animIndex].setEffect(3);
                                timers[animIndex].schedule(new ResumeTask(this, animIndex), 3000L);
                                break;
                            case 4:
                                if (player.getCurrent() != pieceIndex) {
                                    // A kind 4 cell rolls the dice again for an unshielded piece.
                                    // An odd roll costs 400 and sends the mover to its stable,
                                    // clearing both its old and its new cell. An even roll only
                                    // shows notice 4, and the walk continues.
                                    int rollResult = 0;
                                    effects[animIndex].start();
                                    
                                    // The roll is shown with the usual face animation but leaves
                                    // diceValue unchanged.
                                    rollResult = dice.roll();
                                    rollDice(rollResult);
                                    Pacer.pause(150);
                                    
                                    if (rollResult % 2 != 0) {
                                        players[currentPlayer].addScore(-400);
                                        if (!player.isAuto()) {
                                            notice.show(variant, 5);
                                        }
                                        effects[animIndex].setEffect(4);
                                        timers[animIndex].schedule(new ResumeTask(this, animIndex), 3000L);
                                        
                                        player.returnToStable(pieceIndex, board);
                                        board.markCell(0, -1, curTrackCell);
                                        board.markCell(0, -1, nextCell);
                                        lastMove[0] = 5;
                                        lastMove[1] = 6;
                                        moving = false;
                                        return;
                                    }
                                    if (!player.isAuto()) {
                                        notice.show(variant, 4);
                                    }
                                } else {
                                    // A shielded piece only starts the effect, with no roll.
                                    effects[animIndex].start();
                                }
                                timers[animIndex].schedule(new ResumeTask(this, animIndex), 3000L);
                                break;
                            default:
                                // Any other kind is an item: the player gains 500 and keeps the
                                // item, and the effect shows the item's kind.
                                players[currentPlayer].addScore(500);
                                player.keepItem(moveInfo[1]);
                                effects[animIndex].setEffect(moveInfo[1]);
                                timers[animIndex].schedule(new ResumeTask(this, animIndex), 3000L);
                                break;
                        }
                    }
                }
                // Commit this step: set the piece's cell, clear the cell it left and occupy the
                // new one.
                player.setCell(pieceIndex, nextCell);
                board.markCell(0, -1, curTrackCell);
                board.markCell(player.getId(), pieceIndex, nextCell);
                // Hold each cell for 150 ms.
                Pacer.pause(150);
                drawFrame();
            } while (oldStep < targetStep);

            // Store the final step, including any extra steps from kinds 0 and 1.
            player.piece(pieceIndex).setStep((byte) oldStep);
            lastMove[0] = 5;
            lastMove[1] = 6;
            moving = false;
            return;
        }

        // A piece at exactly trackLength waits to enter the home column, where a roll from 1 to 4
        // picks slot distance - 1 directly.
        if (oldStep == board.trackLength) {
            // Rolls of 5 and 6 cannot enter the home column, so nothing moves.
            if (distance > 4) {
                lastMove[0] = 5;
                lastMove[1] = 6;
                moving = false;
                return;
            }
            
            // -1 tells canPlace that the piece is not yet in any slot.
            if (board.canPlace(player.getId(), distance - 1, -1)) {
                pathFrom = board.slotCoordAt(player.getId(), distance - 1);
                player.piece(pieceIndex).setXY(pathFrom[0], pathFrom[1]);
                
                // Reaching the slot that exitSlot names marks the piece finished.
                if (distance - 1 == board.exitSlot(player.getId())) {
                    player.finish(pieceIndex);
                }
                
                // Clear the seat's last track cell, which the waiting piece held: 19, 29, 39 or 9
                // for seats 1 to 4.
                if (player.getSeat() == 1) {
                    board.markCell(0, -1, 19);
                } else if (player.getSeat() == 2) {
                    board.markCell(0, -1, 29);
                } else if (player.getSeat() == 3) {
                    board.markCell(0, -1, 39);
                } else if (player.getSeat() == 4) {
                    board.markCell(0, -1, 9);
                }
                
                // From now on, step trackLength + 1 means the piece is in the home column.
                player.piece(pieceIndex).setStep((byte) (board.trackLength + 1));
                // Leaving the track also removes the shield from this piece; 5 means no piece is
                // shielded.
                if (player.getCurrent() == pieceIndex) {
                    player.setCurrent((byte) 5);
                }
                
                // Home cells are stored as 50 + roll, that is 51 to 54 for slots 0 to 3.
                player.piece(pieceIndex).setCell((byte) (distance + 50));
                board.place(player.getId(), distance - 1, (byte) pieceIndex);
                drawFrame();
                lastMove[0] = 5;
                lastMove[1] = 6;
                moving = false;
                return;
            }
            lastMove[0] = 5;
            lastMove[1] = 6;
            moving = false;
            return;
        }
        
        // The piece is already in the home column. For example, from cell 52 (slot 1) a roll of 3
        // moves it to slot 2, cell 53.
        if (oldStep == board.trackLength + 1) {
            // A roll above 4, or a target at or below the cell that getSelectedCell reports, ends
            // the move with no change.
            if (distance > 4 || player.getSelectedCell() >= distance + 50) {
                lastMove[0] = 5;
                lastMove[1] = 6;
                moving = false;
                return;
            }
            
            // canPlace gets the current slot, cell - 51, as its third argument.
            if (board.canPlace(player.getId(), distance - 1, player.getPosition(pieceIndex) - 51)) {
                pathFrom = board.slotCoordAt(player.getId(), distance - 1);
                player.piece(pieceIndex).setXY(pathFrom[0], pathFrom[1]);
                
                if (distance - 1 == board.exitSlot(player.getId())) {
                    player.finish(pieceIndex);
                }
                
                // Free the old slot before taking the new one.
                board.clearSlot(player.getId(), player.getPosition(pieceIndex) - 51);
                player.piece(pieceIndex).setCell((byte) (distance + 50));
                board.place(player.getId(), distance - 1, (byte) pieceIndex);
                drawFrame();
                lastMove[0] = 5;
                lastMove[1] = 6;
                moving = false;
                return;
            }
        }
        
        // Reached when no branch moved the piece.
        moving = false;
        lastMove[0] = 5;
        lastMove[1] = 6;
    }

    /**
     * Called by the platform for keys the canvas does not suppress. It only records the code, so
     * handleKey runs on the game thread between steps. A second press before the loop reads the
     * first one replaces it.
     */
    protected final void keyPressed(int keyCode) {
        pendingKey = keyCode;
    }

    /**
     * Maps a raw key code through GameKeys to an action code and handles the soft-key and
     * direction actions that polling does not cover.
     */
    private void handleKey(int keyCode) {
        switch (GameKeys.getInstance().getAction(keyCode)) {
            // -202: with the item popup open, it closes the popup and, for a human, continues the
            // turn with the value already rolled. Otherwise it stops the loop and opens the menu
            // screen with this game passed in.
            case -202:
                if (menuButton.isVisible()) {
                    if (players[currentPlayer].isAuto()) {
                        hideMenu();
                        return;
                    }
                    hideMenu();
                    state = 2;
                    afterRoll();
                    return;
                }
                // Stop the loop before switching screens so that the thread ends.
                running = false;
                Runtime.getRuntime().gc();
                midlet.display.setCurrent(new MenuCanvas(midlet, this));
                break;
            // -201 acts only on the end screen. It stores players[0]'s score; if save returns
            // false the menu opens, otherwise the name form for that score. Exceptions are
            // swallowed, and the end screen then stays.
            case -201:
                if (!playing) {
                    ScoreStore scoreStore = new ScoreStore("IxreRenScore");
                    try {
                        if (!scoreStore.save(players[0].getScore())) {
                            midlet.display.setCurrent(new MenuCanvas(midlet, null));
                            break;
                        }
                        midlet.display.setCurrent(midlet.getNameForm(players[0].getScore()));
                    } catch (Exception ignored) {
                    }
                    return;
                }
                break;
            // 204 and 206 move the selection back and forward, without the edge check of the
            // polled keys.
            case 204:
                selectPrevious();
                return;
            // 205 closes the item popup and continues the turn, the same as -202 does with the
            // popup open.
            case 205:
                if (players[currentPlayer].isAuto()) {
                    hideMenu();
                    return;
                }
                hideMenu();
                state = 2;
                afterRoll();
                return;
            case 206:
                selectNext();
                return;
            default:
                break;
        }
    }

    /**
     * Moves the highlighted piece one place back among the selectable ones, wrapping from 0 to 3,
     * and refreshes the markers. While a prompt is open or the turn is in state 11, it flips
     * Yes/No instead. For example, with selected 0 and pieces 1 and 3 selectable, the candidate
     * wraps to 3, which is selectable, so 3 is chosen.
     */
    private void selectPrevious() {
        if (!messageBar.isShowing() && state != 11) {
            // State 31 picks the piece to move, and the markers show where it would land.
            if (state == 31 && markers.hasMarkers()) {
                short candidate;
                if (players[currentPlayer].selected - 1 > -1) {
                    candidate = (short) (players[currentPlayer].selected - 1);
                } else {
                    candidate = 3;
                }
                // Skip unselectable pieces. This needs at least one selectable entry, or the loop
                // never ends.
                while (!selectable[currentPlayer][candidate]) {
                    if (candidate - 1 > -1) {
                        candidate--;
                        continue;
                    }
                    candidate = 3;
                }
                players[currentPlayer].selected = (byte) candidate;
                markers.showTargets(variant, players[currentPlayer], diceValue,
                        board);
                return;
            }

            // State 12 picks the piece to shield, and the markers show the player's movable pieces
            // instead.
            if (state == 12) {
                short candidate;
                if (players[currentPlayer].selected - 1 > -1) {
                    candidate = (short) (players[currentPlayer].selected - 1);
                } else {
                    candidate = 3;
                }
                while (!selectable[currentPlayer][candidate]) {
                    if (candidate - 1 > -1) {
                        candidate--;
                        continue;
                    }
                    candidate = 3;
                }
                players[currentPlayer].selected = (byte) candidate;
                markers.clear();
                markers.showMoves(variant, players[currentPlayer], board);
                return;
            }
            return;
        }

        messageBar.toggle();
    }

    /**
     * Mirror of selectPrevious that moves forward and wraps from 3 to 0. For example, with
     * selected 3 and pieces 1 and 2 selectable, 0 is skipped and 1 is chosen.
     */
    private void selectNext() {
        if (!messageBar.isShowing() && state != 11) {
            if (state == 31 && markers.hasMarkers()) {
                short candidate;
                if (players[currentPlayer].selected + 1 < 4) {
                    candidate = (short) (players[currentPlayer].selected + 1);
                } else {
                    candidate = 0;
                }
                while (!selectable[currentPlayer][candidate]) {
                    if (candidate + 1 < 4) {
                        candidate++;
                        continue;
                    }
                    candidate = 0;
                }
                players[currentPlayer].selected = (byte) candidate;
                markers.showTargets(variant, players[currentPlayer], diceValue,
                        board);
                return;
            }

            if (state == 12) {
                short candidate;
                if (players[currentPlayer].selected + 1 < 4) {
                    candidate = (short) (players[currentPlayer].selected + 1);
                } else {
                    candidate = 0;
                }
                while (!selectable[currentPlayer][candidate]) {
                    if (candidate + 1 < 4) {
                        candidate++;
                        continue;
                    }
                    candidate = 0;
                }
                players[currentPlayer].selected = (byte) candidate;
                markers.clear();
                markers.showMoves(variant, players[currentPlayer], board);
                return;
            }
            return;
        }

        messageBar.toggle();
    }

    /**
     * Applies the Fire key for the current state; the state field lists what each value waits for.
     * The byte pieceIndex serves as a loop index and, in state 11, as a counter.
     */
    private void handleAction() {
        byte pieceIndex;

        switch (state) {
            case 1:
                // While no piece is out, a roll other than 1 or 6 counts as a miss. The third miss
                // in a row is replaced by a forced six and the count restarts. For example, rolls
                // of 3, 4 and 2 with no piece out bring the count to 3, which is above 2, so the
                // roll becomes 6.
                diceValue = dice.roll();
                if (players[currentPlayer].activePieces == 0 && diceValue != 6 && diceValue != 1) {
                    missedRolls[currentPlayer]++;
                }
                if (missedRolls[currentPlayer] > 2) {
                    diceValue = dice.forceSix();
                    rollDice(diceValue);
                    missedRolls[currentPlayer] = 0;
                } else {
                    rollDice(diceValue);
                }
                // Let the final face stay visible for a moment.
                Pacer.pause(300);

                // Offer items only when a piece is on the board, the player holds at least one
                // item of either kind, no prompt is open, and the player either holds a
                // second-kind item or has no shielded piece yet (getCurrent 5).
                boolean useItem = false;
                if (players[currentPlayer].activePieces > 0 && !(players[currentPlayer].getCounts()[0] == 0
                        && players[currentPlayer].getCounts()[1] == 0) && !messageBar.isShowing()) {
                    if (players[currentPlayer].getCounts()[1] != 0 ||
                            players[currentPlayer].getCurrent() == 5) {
                        useItem = true;
                    }
                }

                // With items to offer, ask first (notice 7, state 11); otherwise go straight to
                // the entry decision.
                if (useItem) {
                    notice.show(variant, 7);
                    messageBar.setOpen(true);
                    state = 11;
                } else {
                    state = 2;
                    afterRoll();
                }
                return;

            // State 11 answers the item prompt. With the item popup open, the Yes/No choice picks
            // its row: Yes is the shield and No the clover. Without the popup, Yes opens it and No
            // continues the turn.
            case 11:
                messageBar.setOpen(false);
                notice.setShown(false);

                if (menuButton.isVisible()) {
                    if (messageBar.isYesSelected()) {
                        if (players[currentPlayer].hasShield()) {
                            // Load the overlay image on its first use in this game.
                            if (shield == null) {
                                try {
                                    Image shieldImg;
                                    if (variant == 6) {
                                        shieldImg = Image.createImage("/hieu-ung-bao-ve.png");
                                        shield = new Sprite(shieldImg, 34, 34);
                                    } else {
                                        shieldImg = Image.createImage("/hieu-ung-bao-ve-128.png");
                                        shield = new Sprite(shieldImg, 20, 20);
                                    }
                                } catch (IOException ignored) {
                                }
                            }
                            // pieceIndex now counts the pieces that may take the shield.
                            pieceIndex = 0;
                            hideMenu();
                            shield.setVisible(true);

                            // With fewer than two pieces out, the selected piece gets the shield
                            // without asking.
                            if (players[currentPlayer].activePieces < 2) {
                                players[currentPlayer].protectSelected();
                                // RedrawTask runs on its own thread and receives the current
                                // player index.
                                new Thread(new RedrawTask(this, currentPlayer)).start();
                                players[currentPlayer].useItem(0);
                                state = 2;
                                afterRoll();
                                break;
                            }
                            // Candidates are pieces that are out and still on the track, with a
                            // step of at most trackLength.
                            for (byte i = 0; i < 4; i++) {
                                if (players[currentPlayer].piece(i).isActive() &&
                                        players[currentPlayer].piece(i).getStep() <= board.trackLength) {
                                    selectable[currentPlayer][i] = true;
                                    pieceIndex++;
                                }
                            }

                            // A single candidate is shielded right away and its flag cleared.
                            if (pieceIndex == 1) {
                                for (byte i = 0; i < 4; i++) {
                                    if (selectable[currentPlayer][i]) {
                                        players[currentPlayer].setCurrent(i);
                                        new Thread(new RedrawTask(this, currentPlayer)).start();
                                        players[currentPlayer].useItem(0);
                                        selectable[currentPlayer][i] = false;
                                        state = 2;
                                        afterRoll();
                                        return;
                                    }
                                }
                                return;
                            }
                            // With several candidates, show them and wait in state 12 for a
                            // choice.
                            markers.clear();
                            markers.showMoves(variant, players[currentPlayer], board);
                            state = 12;
                            return;
                        }
                        // No shield item: the popup stays open and the state stays 11.
                        break;
                    }
                    // The clover item spends one and rolls again under the same miss rule; the
                    // turn then continues with the new value.
                    if (players[currentPlayer].hasClover()) {
                        hideMenu();
                        players[currentPlayer].useItem(1);
                        
                        diceValue = dice.roll();
                        if (players[currentPlayer].activePieces == 0 && diceValue != 6 && diceValue != 1) {
                            missedRolls[currentPlayer]++;
                        }
                        if (missedRolls[currentPlayer] > 2) {
                            diceValue = dice.forceSix();
                            rollDice(diceValue);
                            missedRolls[currentPlayer] = 0;
                        } else {
                            rollDice(diceValue);
                        }
                        Pacer.pause(300);
                        
                        // A computer player picks its move directly.
                        if (players[currentPlayer].isAuto()) {
                            chooseBestMove();
                            break;
                        }
                        state = 2;
                        afterRoll();
                        return;
                    }
                    break;
                }
                // Popup closed and Yes chosen: show the popup and relabel the soft key Back. The
                // state stays 11, so the next Fire uses the item on the highlighted row.
                if (messageBar.isYesSelected()) {
                    menuButton.show(variant);
                    TextRenderer.encode("Back", menuLabel);
                    return;
                }
                // No: the turn continues with the value as rolled.
                state = 2;
                afterRoll();
                return;

            // State 12 confirms the shield target. It clears the choice, shields the selected
            // piece, continues the turn and then spends the item.
            case 12:
                markers.clear();
                for (pieceIndex = 0; pieceIndex < 4; pieceIndex++) {
                    selectable[currentPlayer][pieceIndex] = false;
                }
                players[currentPlayer].protectSelected();
                new Thread(new RedrawTask(this, currentPlayer)).start();
                state = 2;
                afterRoll();
                players[currentPlayer].useItem(0);
                return;

            // State 21 answers the entry prompt.
            case 21:
                confirmed = messageBar.isYesSelected();
                messageBar.setOpen(false);
                messageBar.reset();
                notice.setShown(false);

                // Yes: the piece enters the board, an opponent on the start cell is sent home with
                // the fly-off animation (targetIdx -1), the same player rolls again, and the
                // misses are reset.
                if (confirmed) {
                    // Seats 3 and 4 keep the start-cell information that afterRoll stored in
                    // moveInfo.
                    if (players[currentPlayer].getSeat() == 1) {
                        moveInfo = board.cellInfo(board.startOne);
                    } else if (players[currentPlayer].getSeat() == 2) {
                        moveInfo = board.cellInfo(board.startTwo);
                    }
                    players[currentPlayer].enter(board);
                    // Pieces of the entering player are left alone; afterRoll only asks when the
                    // start cell does not hold one.
                    if (moveInfo[0] > 0 && moveInfo[0] != players[currentPlayer].getId()) {
                        sendHome(players[moveInfo[0] - 1], moveInfo[1], players[currentPlayer], -1);
                        players[moveInfo[0] - 1].returnToStable(moveInfo[1], board);
                    }
                    state = 1;
                    confirmed = false;
                    missedRolls[currentPlayer] = 0;
                    return;
                }
                // No: move a piece that is already out instead.
                state = 3;
                markMovable();
                return;

            // State 22 answers the prompt shown when no plays remain.
            case 22:
                // Yes starts a BackgroundSender on a new thread and passes this canvas along; any
                // exception is printed and ignored.
                if (messageBar.isYesSelected()) {
                    messageBar.setOpen(false);
                    messageBar.reset();
                    notice.setShown(false);
                    try {
                        BackgroundSender sender = new BackgroundSender("TAI GDT2917", "189", this);
                        new Thread(sender).start();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // In both cases, stop the loop and leave for the menu screen.
                running = false;
                Runtime.getRuntime().gc();
                midlet.display.setCurrent(new MenuCanvas(midlet, this));
                return;

            // State 31 confirms the highlighted piece and moves it.
            case 31:
                markers.clear();
                for (pieceIndex = 0; pieceIndex < 4; pieceIndex++) {
                    selectable[currentPlayer][pieceIndex] = false;
                }
                state = 4;
                finishTurn();
                break;

            default:
                break;
        }
    }

    /**
     * Decides whether the roll can bring in a new piece: only a 1 or 6, when canEnterBoard allows
     * it and no prompt is open. Otherwise, or when the player's own piece already holds the start
     * cell, it moves on to choosing a piece (state 3). The 500 points are added as soon as entry
     * is possible, before the prompt is answered.
     */
    private void afterRoll() {
        if (diceValue != 6 && diceValue != 1 || !players[currentPlayer].canEnterBoard()
                || messageBar.isShowing()) {
            state = 3;
            markMovable();
            return;
        }

        // Each seat has its own start cell, and seat 3's is cell 0.
        switch (players[currentPlayer].getSeat()) {
            case 1: moveInfo = board.cellInfo(board.startOne); break;
            case 2: moveInfo = board.cellInfo(board.startTwo); break;
            case 3: moveInfo = board.cellInfo(0); break;
            case 4: moveInfo = board.cellInfo(board.startFour); break;
        }

        players[currentPlayer].addScore(500);

        // Ask before entering unless the start cell already holds one of our pieces
        if (moveInfo[0] != players[currentPlayer].getId()) {
            // Reset the prompt before opening it with notice 6.
            messageBar.reset();
            messageBar.setOpen(true);
            notice.show(variant, 6);
            state = 21;
            return;
        }

        state = 3;
        markMovable();
    }

    /**
     * Works out which pieces can use diceValue. It then moves the only such piece, passes the turn
     * when none can move, or shows the choice in state 31.
     */
    private void markMovable() {
        byte moveCount;
        byte moveIndex;

        // With zero or one piece out there is nothing to choose, so finishTurn decides.
        if (players[currentPlayer].activePieces < 2) {
            state = 4;
            finishTurn();
            return;
        }

        // Skipped when markers are already up, so a choice in progress is not rebuilt.
        if (players[currentPlayer].activePieces > 1 && !markers.hasMarkers()) {
            moveCount = 0;
            for (moveIndex = 0; moveIndex < 4; moveIndex++) {
                if (players[currentPlayer].piece(moveIndex).isActive() &&
                        !players[currentPlayer].piece(moveIndex).isFinished()) {

                    // A piece on the track is movable when the move ends at or before trackLength
                    // and canMoveFrom allows it.
                    if (players[currentPlayer].piece(moveIndex).getStep() + diceValue <=
                            board.trackLength && players[currentPlayer].canMoveFrom(moveIndex, diceValue, board)) {
                        selectable[currentPlayer][moveIndex] = true;
                        ++moveCount;
                    } else if (players[currentPlayer].piece(moveIndex).getStep() ==
                            board.trackLength + 1) {
                        // A piece in the home column may advance exactly one slot, and the roll
                        // names the target slot. For example, cell 52 (slot 1) needs a 3, because
                        // 3 - (52 - 50) = 1, and slot 2 must be empty.
                        if (diceValue < 5 && diceValue - (players[currentPlayer].piece(moveIndex).getCell() - 50) ==
                                1 && !board.isOccupied(players[currentPlayer].getId(), diceValue - 1)) {
                            selectable[currentPlayer][moveIndex] = true;
                            ++moveCount;
                        }
                    } else if (players[currentPlayer].piece(moveIndex).getStep() == board.trackLength
                            && diceValue < 5 && board.canPlace(players[currentPlayer].getId(), diceValue - 1, -1)) {
                        // A piece waiting at the track end is movable with a roll from 1 to 4 if
                        // canPlace allows slot roll - 1.
                        selectable[currentPlayer][moveIndex] = true;
                        ++moveCount;
                    }
                }
            }

            // Exactly one movable piece is chosen for the player and moved without asking.
            if (moveCount == 1) {
                byte firstSelectable = 0;
                for (moveIndex = 0; moveIndex < 4; moveIndex++) {
                    if (selectable[currentPlayer][moveIndex]) {
                        firstSelectable = moveIndex;
                        break;
                    }
                }
                players[currentPlayer].selected = firstSelectable;
                // Its flag is cleared because the choice is already made.
                selectable[currentPlayer][firstSelectable] = false;
                state = 4;
                finishTurn();
            } else if (moveCount == 0) {
                // No movable piece: the turn passes unless the roll was 1 or 6, and then the same
                // or the next player rolls.
                if (diceValue != 6 && diceValue != 1) {
                    nextPlayer();
                }
                Pacer.pause(150);
                drawFrame();
                state = 1;
            } else {
                // Several movable pieces: keep the previous selection if it is still movable,
                // otherwise pick the first movable piece, then show where it would land.
                if (!selectable[currentPlayer][players[currentPlayer].selected]) {
                    for (moveIndex = 0; moveIndex < 4; moveIndex++) {
                        if (selectable[currentPlayer][moveIndex]) {
                            players[currentPlayer].selected = moveIndex;
                            break;
                        }
                    }
                }
                markers.showTargets(variant, players[currentPlayer], diceValue, board);
                state = 31;
            }
        }
    }

    /**
     * Moves the selected piece, passes the turn unless a 1 or 6 was rolled, and then checks for a
     * winner. A win stops play and adds 4000 to the winner; otherwise the state returns to 1 for
     * the next roll.
     */
    private void finishTurn() {
        if (players[currentPlayer].activePieces == 0) {
            if (diceValue != 6 && diceValue != 1) {
                nextPlayer();
            }
        } else if (players[currentPlayer].activePieces == 1) {
            // With one piece out, a computer player moves without the canMove check, while a
            // human's piece moves only if canMove allows it.
            if (players[currentPlayer].isAuto()) {
                movePiece(players[currentPlayer], players[currentPlayer].selected, diceValue);
            } else if (players[currentPlayer].canMove(diceValue, board)) {
                movePiece(players[currentPlayer], players[currentPlayer].selected, diceValue);
            }
            if (diceValue != 6 && diceValue != 1) {
                nextPlayer();
            }
        } else if (players[currentPlayer].activePieces > 1) {
            movePiece(players[currentPlayer], players[currentPlayer].selected, diceValue);
            if (diceValue != 6 && diceValue != 1) {
                nextPlayer();
            }
        }
        
        // The first player in array order for whom hasWon holds wins, and winner stores that index
        // plus one.
        byte winIndex = 0;
        for (int i = 0; i < playerCount; i++) {
            if (players[i].hasWon()) {
                winIndex = (byte) (i + 1);
                break;
            }
        }
        winner = winIndex;
        
        if (winner > 0) {
            players[winner - 1].addScore(4000);
            // Clearing playing makes run draw the end screen from the next iteration on.
            playing = false;
        } else {
            Pacer.pause(150);
            drawFrame();
            state = 1;
        }
    }

    /*
     * Automatic turn logic. Same flow as the human controlled turn.
     */
    private void autoPlay() {
        // Leave the previous frame on screen before the computer rolls.
        Pacer.pause(350);
        diceValue = dice.roll();
        
        // Same miss rule as a human roll, so a computer's third miss also becomes a six.
        if (players[currentPlayer].activePieces == 0 && diceValue != 6 && diceValue != 1) {
            missedRolls[currentPlayer]++;
        }
        if (missedRolls[currentPlayer] > 2) {
            diceValue = dice.forceSix();
            rollDice(diceValue);
            missedRolls[currentPlayer] = 0;
        } else {
            rollDice(diceValue);
        }
        
        Pacer.pause(200);
        // chooseBestMove then moves a piece or enters a new one.
        chooseBestMove();
    }

    /**
     * Shows faces 0 to 5 for 100 ms each, then the face for result, about 700 ms in all. Faces are
     * zero-based, so a roll of 4 ends on face 3.
     */
    private void rollDice(int result) {
        for (byte i = 0; i < 6; i++) {
            dice.showFace(i);
            Pacer.pause(100);
            drawFrame();
        }
        dice.showFace((byte) (result - 1));
        Pacer.pause(100);
        drawFrame();
    }

    // -------------------------------------------------------------------------
    // DRAWING METHODS
    // -------------------------------------------------------------------------

    private void drawFrame() {
        // Redraws the whole screen for the current variant. It is called after every animation
        // step, so its cost adds to every frame.
        switch (variant) {
            case 6: drawBoard6(); break;
            case 7: drawBoard7(getGraphics()); break;
            case 8: drawBoard8(getGraphics()); break;
        }
    }

    /**
     * Paints one full frame for variant 6 in this order: background and layers, status text,
     * markers, item effects, notice, Yes/No, seat labels with pieces and shield overlays, the
     * last-moved piece again, indicator sprites, the hit animation, and finally the item popup. It
     * then flushes the frame to the screen. Later items cover earlier ones, so the order decides
     * what stays visible.
     */
    private void drawBoard6() {
        Graphics g = this.getGraphics();
        // 16777215 is 0xFFFFFF, white.
        g.setColor(16777215);
        g.fillRect(0, 0, width, height);
        layers.paint(g, 0, 0);

        // Rebuilt in every frame because the play count can change during the game, for example
        // through addTime.
        timesLabel = new byte[(turnLabel + midlet.getTimes()).length()];
        TextRenderer.encode((turnLabel + midlet.getTimes()), timesLabel);
        TextRenderer.drawText(g, timesLabel, 0, timesLabel.length, (byte) 0, 1, 10, height - 20);
        TextRenderer.drawLabel(g, menuLabel, 0, menuLabel.length, (byte) 0, 1, 210, height - 20);

        // Each marker is moved to its stored position before it is painted.
        if (markers.hasMarkers()) {
            for (int i = 0; i < markers.sprites.length; i++) {
                markers.markerAt(i).setPosition(markers.positions[i][0], markers.positions[i][1]);
                markers.markerAt(i).paint(g);
            }
        }

        // Sprites of the special-cell effects that are currently playing.
        if (effects[0].active && effects[0].isPlaying()) effects[0].getEffectSprite().paint(g);
        if (effects[1].active && effects[1].isPlaying()) effects[1].getEffectSprite().paint(g);

        // Notice banner in the current player's color across the full width, 62 pixels from the
        // bottom.
        if (notice.isShown()) {
            byte[] noticeText = notice.getText();
            g.setColor(players[currentPlayer].color);
            g.fillRect(0, height - 62, width, 25);
            TextRenderer.drawLabel(g, noticeText, 0, noticeText.length, (byte) 0, 10, width / 2, height - 60);
        }

        // The highlighted answer gets a rounded patch in the player's color behind it: a 20-pixel
        // patch left of center for Yes, or a 40-pixel patch right of center for No.
        if (messageBar.isShowing()) {
            if (messageBar.isYesSelected()) {
                g.setColor(players[currentPlayer].color);
                g.fillRoundRect(width / 2 - 30, height - 42, 20, 20, 10, 10);
            } else {
                g.setColor(players[currentPlayer].color);
                g.fillRoundRect(width / 2, height - 42, 40, 20, 10, 10);
            }
            byte[] yesLabel = messageBar.yesText();
            TextRenderer.drawLabel(g, yesLabel, 0, yesLabel.length, (byte) 0, 10, width / 2 - 20, height - 40);
            byte[] noLabel = messageBar.noText();
            TextRenderer.drawLabel(g, noLabel, 0, noLabel.length, (byte) 0, 10, width / 2 + 20, height - 40);
        }

        // Seat labels and pieces
        for (byte i = 0; i < playerCount; i++) {
            // Seat labels sit at fixed corner positions of the variant 6 layout.
            byte[] label = players[i].getLabel();
            switch (players[i].getSeat()) {
                case 1: TextRenderer.drawText(g, label, 0, label.length, (byte) 0, 10, 194, 16); break;
                case 2: TextRenderer.drawText(g, label, 0, label.length, (byte) 0, 10, 16, 16); break;
                case 3: TextRenderer.drawText(g, label, 0, label.length, (byte) 0, 10, 16, 197); break;
                case 4: TextRenderer.drawText(g, label, 0, label.length, (byte) 0, 10, 194, 202); break;
            }

            for (byte j = 0; j < 4; j++) {
                // Only pieces that are out are painted. The shield is drawn over the piece that
                // getCurrent names, offset 7 pixels left and 3 up.
                if (players[i].piece(j).isActive()) {
                    players[i].pieceSprite(j).setPosition(players[i].piece(j).getX(), players[i].piece(j).getY());
                    players[i].pieceSprite(j).paint(g);
                    if (players[i].getCurrent() == j) {
                        shield.setPosition(players[i].piece(j).getX() - 7, players[i].piece(j).getY() - 3);
                        shield.paint(g);
                    }
                    // Repaint any neighbour that this piece's sprite would cover.
                    repaintOverlapped(players[i], j);
                }
            }
        }

        // Repaint the moving piece last so that a piece it passes never hides it.
        if (lastMove[0] != 5) {
            players[lastMove[0]].pieceSprite(lastMove[1]).setPosition(
                    players[lastMove[0]].piece(lastMove[1]).getX(),
                    players[lastMove[0]].piece(lastMove[1]).getY());
            players[lastMove[0]].pieceSprite(lastMove[1]).paint(g);
            
            if (players[lastMove[0]].getCurrent() == lastMove[1]) {
                shield.setPosition(
                        players[lastMove[0]].piece(lastMove[1]).getX() - 7,
                        players[lastMove[0]].piece(lastMove[1]).getY() - 3);
                shield.paint(g);
            }
        }

        // Indicator sprites are placed at their own coordinates before painting.
        if (effects[0].isShowing()) {
            effects[0].getSprite().setPosition(effects[0].getX(), effects[0].getY());
            effects[0].getSprite().paint(g);
        }
        if (effects[1].isShowing()) {
            effects[1].getSprite().setPosition(effects[1].getX(), effects[1].getY());
            effects[1].getSprite().paint(g);
        }

        // Draw the hit animation while it runs, and drop the reference once it has finished.
        if (fx != null && fx.isAlive()) {
            fx.paint(g);
        } else {
            fx = null;
        }

        // Computer turns never show the item popup.
        if (players[currentPlayer].isAuto()) {
            hideMenu();
        } else if (menuButton.isVisible()) {
            // Item counts for rows 0 and 1, with a rounded highlight behind the row that
            // isYesSelected picks.
            menuButton.getSprite().paint(g);
            g.setColor(16761876);
            if (messageBar.isYesSelected()) {
                g.fillRoundRect(menuButton.x - 2, menuButton.yPositions[0] - 2, 35, 20, 15, 15);
            } else {
                g.fillRoundRect(menuButton.x - 2, menuButton.yPositions[1] - 2, 35, 20, 15, 15);
            }
            g.setColor(16720161);
            g.drawString(" x " + players[currentPlayer].getCounts()[0], menuButton.x, menuButton.yPositions[0], Graphics.TOP | Graphics.LEFT);
            g.drawString(" x " + players[currentPlayer].getCounts()[1], menuButton.x, menuButton.yPositions[1], Graphics.TOP | Graphics.LEFT);
        }

        // Show the frame; until this point all drawing went to the off-screen buffer.
        this.flushGraphics();
        Runtime.getRuntime().gc();
    }

    /**
     * Variant 7 frame. It has the same elements as drawBoard6 at fixed positions, with the notice
     * and the prompt drawn after the pieces. It does not repaint overlapped neighbours or the
     * last-moved piece.
     */
    private void drawBoard7(Graphics g) {
        g.setColor(16777215);
        g.fillRect(0, 0, width, height);
        layers.paint(g, 0, 0);

        timesLabel = new byte[(turnLabel + midlet.getTimes()).length()];
        TextRenderer.encode((turnLabel + midlet.getTimes()), timesLabel);
        TextRenderer.drawText(g, timesLabel, 0, timesLabel.length, (byte) 0, 1, 10, height - 20);
        TextRenderer.drawLabel(g, menuLabel, 0, menuLabel.length, (byte) 0, 1, 108, 140);

        if (markers.hasMarkers()) {
            for (int i = 0; i < markers.sprites.length; i++) {
                markers.markerAt(i).setPosition(markers.positions[i][0], markers.positions[i][1]);
                markers.markerAt(i).paint(g);
            }
        }

        if (effects[0].active && effects[0].isPlaying()) effects[0].getEffectSprite().paint(g);
        if (effects[1].active && effects[1].isPlaying()) effects[1].getEffectSprite().paint(g);

        for (byte i = 0; i < playerCount; i++) {
            byte[] label = players[i].getLabel();
            switch (players[i].getSeat()) {
                case 1: TextRenderer.drawText(g, label, 0, label.length, (byte) 0, 10, 85, 34); break;
                case 2: TextRenderer.drawText(g, label, 0, label.length, (byte) 0, 10, 13, 34); break;
                case 3: TextRenderer.drawText(g, label, 0, label.length, (byte) 0, 10, 13, 88); break;
                case 4: TextRenderer.drawText(g, label, 0, label.length, (byte) 0, 10, 85, 88); break;
            }
            for (byte j = 0; j < 4; j++) {
                if (players[i].piece(j).isActive()) {
                    players[i].pieceSprite(j).setPosition(players[i].piece(j).getX(), players[i].piece(j).getY());
                    players[i].pieceSprite(j).paint(g);
                    if (players[i].getCurrent() == j) {
                        // Here the shield sits 3 pixels left of the piece with no vertical offset.
                        shield.setPosition(players[i].piece(j).getX() - 3, players[i].piece(j).getY());
                        shield.paint(g);
                    }
                }
            }
        }

        if (notice.isShown()) {
            g.setColor(players[currentPlayer].color);
            g.fillRect(0, height - 62, width, 25);
            byte[] noticeText = notice.getText();
            TextRenderer.drawLabel(g, noticeText, 0, noticeText.length, (byte) 0, 10, 64, 100);
        }

        if (messageBar.isShowing()) {
            if (messageBar.isYesSelected()) {
                g.setColor(players[currentPlayer].color);
                g.fillRoundRect(34, 118, 20, 20, 10, 10);
            } else {
                g.setColor(players[currentPlayer].color);
                g.fillRoundRect(64, 118, 40, 20, 10, 10);
            }
            byte[] yesLabel = messageBar.yesText();
            TextRenderer.drawLabel(g, yesLabel, 0, yesLabel.length, (byte) 0, 10, 44, 120);
            byte[] noLabel = messageBar.noText();
            TextRenderer.drawLabel(g, noLabel, 0, noLabel.length, (byte) 0, 10, 84, 120);
        }

        if (effects[0].isShowing()) {
            effects[0].getSprite().setPosition(effects[0].getX(), effects[0].getY());
            effects[0].getSprite().paint(g);
        }
        if (effects[1].isShowing()) {
            effects[1].getSprite().setPosition(effects[1].getX(), effects[1].getY());
            effects[1].getSprite().paint(g);
        }

        if (fx != null && fx.isAlive()) {
            fx.paint(g);
        } else {
            fx = null;
        }

        if (players[currentPlayer].isAuto()) {
            hideMenu();
        } else if (menuButton.isVisible()) {
            // The popup gets a border in the player's color and a white inner panel before its
            // sprite.
            g.setColor(players[currentPlayer].color);
            g.fillRoundRect(2, menuButton.yPositions[0] - 8, 55, 50, 15, 15);
            g.setColor(16777215);
            g.fillRoundRect(4, menuButton.yPositions[0] - 6, 51, 46, 15, 15);
            menuButton.getSprite().paint(g);
            g.setColor(16761876);
            if (messageBar.isYesSelected()) {
                g.fillRoundRect(menuButton.x - 2, menuButton.yPositions[0] - 2, 30, 20, 15, 15);
            } else {
                g.fillRoundRect(menuButton.x - 2, menuButton.yPositions[1] - 2, 30, 20, 15, 15);
            }
            g.setColor(16720161);
            g.drawString(" x " + players[currentPlayer].getCounts()[0], menuButton.x, menuButton.yPositions[0], Graphics.TOP | Graphics.LEFT);
            g.drawString(" x " + players[currentPlayer].getCounts()[1], menuButton.x, menuButton.yPositions[1], Graphics.TOP | Graphics.LEFT);
        }

        Runtime.getRuntime().gc();
        this.flushGraphics();
    }

    /**
     * Variant 8 frame. It follows the order of drawBoard6 but draws the notice and the prompt
     * after the pieces, uses its own seat-label corners, and places the Menu label 20 pixels from
     * the right edge.
     */
    private void drawBoard8(Graphics g) {
        g.setColor(16777215);
        g.fillRect(0, 0, width, height);
        layers.paint(g, 0, 0);

        timesLabel = new byte[(turnLabel + midlet.getTimes()).length()];
        TextRenderer.encode((turnLabel + midlet.getTimes()), timesLabel);
        TextRenderer.drawText(g, timesLabel, 0, timesLabel.length, (byte) 0, 1, 10, height - 20);
        TextRenderer.drawLabel(g, menuLabel, 0, menuLabel.length, (byte) 0, 1, width - 20, height - 20);

        if (markers.hasMarkers()) {
            for (int i = 0; i < markers.sprites.length; i++) {
                markers.markerAt(i).setPosition(markers.positions[i][0], markers.positions[i][1]);
                markers.markerAt(i).paint(g);
            }
        }

        if (effects[0].active && effects[0].isPlaying()) effects[0].getEffectSprite().paint(g);
        if (effects[1].active && effects[1].isPlaying()) effects[1].getEffectSprite().paint(g);

        for (byte i = 0; i < playerCount; i++) {
            byte[] label = players[i].getLabel();
            switch (players[i].getSeat()) {
                case 1: TextRenderer.drawText(g, label, 0, label.length, (byte) 0, 10, 135, 40); break;
                case 2: TextRenderer.drawText(g, label, 0, label.length, (byte) 0, 10, 14, 40); break;
                case 3: TextRenderer.drawText(g, label, 0, label.length, (byte) 0, 10, 14, 125); break;
                case 4: TextRenderer.drawText(g, label, 0, label.length, (byte) 0, 10, 135, 125); break;
            }
            for (byte j = 0; j < 4; j++) {
                if (players[i].piece(j).isActive()) {
                    players[i].pieceSprite(j).setPosition(players[i].piece(j).getX(), players[i].piece(j).getY());
                    players[i].pieceSprite(j).paint(g);
                    if (players[i].getCurrent() == j) {
                        shield.setPosition(players[i].piece(j).getX() - 3, players[i].piece(j).getY());
                        shield.paint(g);
                    }
                    // Neighbour repaint as in variant 6; the last-moved piece is also redrawn
                    // below.
                    repaintOverlapped(players[i], j);
                }
            }
        }

        if (lastMove[0] != 5) {
            players[lastMove[0]].pieceSprite(lastMove[1]).setPosition(
                    players[lastMove[0]].piece(lastMove[1]).getX(),
                    players[lastMove[0]].piece(lastMove[1]).getY());
            players[lastMove[0]].pieceSprite(lastMove[1]).paint(g);
            if (players[lastMove[0]].getCurrent() == lastMove[1]) {
                shield.setPosition(
                        players[lastMove[0]].piece(lastMove[1]).getX() - 3,
                        players[lastMove[0]].piece(lastMove[1]).getY());
                shield.paint(g);
            }
        }

        if (notice.isShown()) {
            g.setColor(players[currentPlayer].color);
            g.fillRect(0, height - 62, width, 25);
            byte[] noticeText = notice.getText();
            TextRenderer.drawLabel(g, noticeText, 0, noticeText.length, (byte) 0, 10, width / 2, height - 60);
        }

        if (messageBar.isShowing()) {
            if (messageBar.isYesSelected()) {
                g.setColor(players[currentPlayer].color);
                g.fillRoundRect(width / 2 - 30, height - 42, 20, 20, 10, 10);
            } else {
                g.setColor(players[currentPlayer].color);
                g.fillRoundRect(width / 2, height - 42, 40, 20, 10, 10);
            }
            byte[] yesLabel = messageBar.yesText();
            TextRenderer.drawLabel(g, yesLabel, 0, yesLabel.length, (byte) 0, 10, width / 2 - 20, height - 40);
            byte[] noLabel = messageBar.noText();
            TextRenderer.drawLabel(g, noLabel, 0, noLabel.length, (byte) 0, 10, width / 2 + 20, height - 40);
        }

        if (effects[0].isShowing()) {
            effects[0].getSprite().setPosition(effects[0].getX(), effects[0].getY());
            effects[0].getSprite().paint(g);
        }
        if (effects[1].isShowing()) {
            effects[1].getSprite().setPosition(effects[1].getX(), effects[1].getY());
            effects[1].getSprite().paint(g);
        }

        if (fx != null && fx.isAlive()) {
            fx.paint(g);
        } else {
            fx = null;
        }

        if (players[currentPlayer].isAuto()) {
            hideMenu();
        } else if (menuButton.isVisible()) {
            g.setColor(players[currentPlayer].color);
            g.fillRoundRect(2, menuButton.yPositions[0] - 9, 56, 51, 15, 15);
            g.setColor(16777215);
            g.fillRoundRect(5, menuButton.yPositions[0] - 6, 50, 45, 15, 15);
            menuButton.getSprite().paint(g);
            g.setColor(16761876);
            if (messageBar.isYesSelected()) {
                g.fillRoundRect(menuButton.x - 2, menuButton.yPositions[0] - 2, 35, 20, 15, 15);
            } else {
                g.fillRoundRect(menuButton.x - 2, menuButton.yPositions[1] - 2, 35, 20, 15, 15);
            }
            g.setColor(16720161);
            g.drawString(" x " + players[currentPlayer].getCounts()[0], menuButton.x, menuButton.yPositions[0], Graphics.TOP | Graphics.LEFT);
            g.drawString(" x " + players[currentPlayer].getCounts()[1], menuButton.x, menuButton.yPositions[1], Graphics.TOP | Graphics.LEFT);
        }

        Runtime.getRuntime().gc();
        this.flushGraphics();
    }

    // -------------------------------------------------------------------------
    // END GAME SCREENS
    // -------------------------------------------------------------------------

    private void drawEndScreen6(byte playerIdx) {
        // Called on every loop iteration after a win. The white banner opens from the middle by 8
        // pixels per frame, 45 ms apart, with a 5-pixel stripe in the winner's color at each edge.
        // Once the half height reaches 50, the result text appears: starting from 0, this takes
        // seven growth frames and ends at 56.
        Graphics g = this.getGraphics();
        layers.paint(g, 0, 0);
        g.setColor(16777215);
        // bannerHeight << 1 is the full banner height, centred on height / 2.
        g.fillRect(0, height / 2 - this.bannerHeight, width, this.bannerHeight << 1);
        g.setColor(players[playerIdx - 1].color);
        g.fillRect(0, height / 2 - this.bannerHeight, width, 5);
        g.fillRect(0, height / 2 + this.bannerHeight - 5, width, 5);
        
        if (this.bannerHeight >= 50) {
            if (playerIdx != -1) {
                g.setColor(0);
                g.drawString("Game Over", width / 2, height / 2 - 35, Graphics.TOP | Graphics.HCENTER);
                // playerIdx is the winner, one-based, so it is shown as it is and used minus one
                // as an index.
                g.drawString("Player " + playerIdx + " win", width / 2, height / 2 - 10, Graphics.TOP | Graphics.HCENTER);
                g.drawString(Integer.toString(players[playerIdx - 1].getScore()), width / 2, height / 2 + 15, Graphics.TOP | Graphics.HCENTER);
            }
            // Bottom-left continue label, encoded for TextRenderer with one byte per character.
            String continueText = "Tiếp tục";
            byte[] continueLabel = new byte[continueText.length()];
            TextRenderer.encode(continueText, continueLabel);
            TextRenderer.drawText(g, continueLabel, 0, continueLabel.length, (byte) 0, 10, 5, getHeight() - 20);
            this.flushGraphics();
            Runtime.getRuntime().gc();
        } else {
            this.bannerHeight += 8;
            Pacer.pause(45);
            this.flushGraphics();
        }
    }

    private void drawEndScreen7(byte playerIdx) {
        // Same as drawEndScreen6, except that the text appears from a half height of 35, which is
        // reached at 40 after five growth frames.
        Graphics g = this.getGraphics();
        layers.paint(g, 0, 0);
        g.setColor(16777215);
        g.fillRect(0, height / 2 - this.bannerHeight, width, this.bannerHeight << 1);
        g.setColor(players[playerIdx - 1].color);
        g.fillRect(0, height / 2 - this.bannerHeight, width, 5);
        g.fillRect(0, height / 2 + this.bannerHeight - 5, width, 5);
        
        if (this.bannerHeight >= 35) {
            if (playerIdx != -1) {
                g.setColor(0);
                g.drawString("Game Over", width / 2, height / 2 - 35, Graphics.TOP | Graphics.HCENTER);
                g.drawString("Player " + playerIdx + " win", width / 2, height / 2 - 10, Graphics.TOP | Graphics.HCENTER);
                g.drawString(Integer.toString(players[playerIdx - 1].getScore()), width / 2, height / 2 + 15, Graphics.TOP | Graphics.HCENTER);
            }
            String continueText = "Tiếp tục";
            byte[] continueLabel = new byte[continueText.length()];
            TextRenderer.encode(continueText, continueLabel);
            TextRenderer.drawText(g, continueLabel, 0, continueLabel.length, (byte) 0, 10, 5, getHeight() - 20);
            this.flushGraphics();
            Runtime.getRuntime().gc();
        } else {
            this.bannerHeight += 8;
            Pacer.pause(45);
            this.flushGraphics();
        }
    }

    private void drawEndScreen8(byte playerIdx) {
        // Same as drawEndScreen6, drawn over the variant 8 layers.
        Graphics g = this.getGraphics();
        layers.paint(g, 0, 0);
        g.setColor(16777215);
        g.fillRect(0, height / 2 - bannerHeight, width, bannerHeight << 1);
        g.setColor(players[playerIdx - 1].color);
        g.fillRect(0, height / 2 - bannerHeight, width, 5);
        g.fillRect(0, height / 2 + bannerHeight - 5, width, 5);
        
        if (bannerHeight >= 50) {
            if (playerIdx != -1) {
                g.setColor(0);
                g.drawString("Game Over", width / 2, height / 2 - 35, Graphics.TOP | Graphics.HCENTER);
                g.drawString("Player " + playerIdx + " win", width / 2, height / 2 - 10, Graphics.TOP | Graphics.HCENTER);
                g.drawString(Integer.toString(players[playerIdx - 1].getScore()), width / 2, height / 2 + 15, Graphics.TOP | Graphics.HCENTER);
            }
            String continueText = "Tiếp tục";
            byte[] continueLabel = new byte[continueText.length()];
            TextRenderer.encode(continueText, continueLabel);
            TextRenderer.drawText(g, continueLabel, 0, continueLabel.length, (byte) 0, 10, 5, getHeight() - 20);
            this.flushGraphics();
            Runtime.getRuntime().gc();
        } else {
            bannerHeight += 8;
            Pacer.pause(45);
            this.flushGraphics();
        }
    }

    /**
     * Scores and animates a capture. sender owns the hit piece hitPiece, receiver is the mover,
     * and targetIdx is the mover's piece, or -1 when the capture comes from a piece entering. The
     * mover gains 1000, or loses 1000 if the hit piece is its own. This method only animates and
     * hides the hit piece; callers return it to its stable.
     */
    private void sendHome(Player sender, int hitPiece, Player receiver, int targetIdx) {
        short[] oldCoord = new short[]{0, 0};
        
        if (receiver != null) {
            if (sender.getId() != receiver.getId()) {
                players[receiver.getId() - 1].addScore(1000);
            } else {
                players[receiver.getId() - 1].addScore(-1000);
            }
        }
        
        // A moving piece jumps onto the hit piece: up to 25 pixels above the hit cell, across, and
        // down, hiding the hit piece as it lands. The hit animation plays afterwards.
        if (targetIdx != -1) {
            // oldCoord starts at the mover's current cell and moves frame by frame.
            oldCoord = board.coordAt(receiver.piece(targetIdx).getCell());
            pathFrom = board.coordAt(sender.piece(hitPiece).getCell());
            int liftY = pathFrom[1] - 25;

            if (variant == 6) {
                // Mover left of the target: it rises 6 per frame while drifting 5 right, covers
                // any remaining distance in 4-pixel steps, then falls 6 per frame. For example,
                // from (76, 50) toward a target at (100, 50), five rising frames reach (101, 20),
                // no crossing frames are needed, and five falling frames reach y 50, hiding the
                // hit piece once y passes 40.
                if (oldCoord[0] < pathFrom[0]) {
                    while (oldCoord[1] > liftY) {
                        oldCoord[1] = (short) (oldCoord[1] - 6);
                        if (oldCoord[0] < pathFrom[0]) oldCoord[0] = (short) (oldCoord[0] + 5);
                        receiver.piece(targetIdx).setXY(oldCoord[0], oldCoord[1]); drawFrame(); Pacer.pause(50);
                    }
                    while (oldCoord[0] < pathFrom[0]) {
                        oldCoord[0] = (short) (oldCoord[0] + 4);
                        receiver.piece(targetIdx).setXY(oldCoord[0], oldCoord[1]); drawFrame(); Pacer.pause(50);
                    }
                    int hideY = pathFrom[1] - 10;
                    while (oldCoord[1] < pathFrom[1]) {
                        oldCoord[1] = (short) (oldCoord[1] + 6);
                        receiver.piece(targetIdx).setXY(oldCoord[0], oldCoord[1]);
                        if(oldCoord[1] > hideY) sender.piece(hitPiece).setVisible(false);
                        drawFrame(); Pacer.pause(50);
                    }
                    // The hit animation appears 8 pixels below the landing point.
                    showEffect(oldCoord[0], oldCoord[1] + 8);
                    return;
                }
                // Mover right of the target: the same path, drifting 3 left while rising and
                // moving 4 left per crossing frame.
                if (oldCoord[0] > pathFrom[0]) {
                    while (oldCoord[1] > liftY) {
                        oldCoord[1] = (short) (oldCoord[1] - 6);
                        if (oldCoord[0] > pathFrom[0]) oldCoord[0] = (short) (oldCoord[0] - 3);
                        receiver.piece(targetIdx).setXY(oldCoord[0], oldCoord[1]); drawFrame(); Pacer.pause(50);
                    }
                    while (oldCoord[0] > pathFrom[0]) {
                        oldCoord[0] = (short) (oldCoord[0] - 4);
                        receiver.piece(targetIdx).setXY(oldCoord[0], oldCoord[1]); drawFrame(); Pacer.pause(50);
                    }
                    int hideY = pathFrom[1] - 10;
                    while (oldCoord[1] < pathFrom[1]) {
                        oldCoord[1] = (short) (oldCoord[1] + 6);
                        receiver.piece(targetIdx).setXY(oldCoord[0], oldCoord[1]);
                        if(oldCoord[1] > hideY) sender.piece(hitPiece).setVisible(false);
                        drawFrame(); Pacer.pause(50);
                    }
                    showEffect(oldCoord[0], oldCoord[1] + 8);
                    return;
                }
                // Same column with the mover below: it rises straight up and falls back, hiding
                // the hit piece in the last 5 pixels.
                if (oldCoord[1] > pathFrom[1]) {
                    while (oldCoord[1] > liftY) {
                        oldCoord[1] = (short) (oldCoord[1] - 6);
                        receiver.piece(targetIdx).setXY(oldCoord[0], oldCoord[1]); drawFrame(); Pacer.pause(50);
                    }
                    int hideY = pathFrom[1] - 5;
                    while (oldCoord[1] < pathFrom[1]) {
                        oldCoord[1] = (short) (oldCoord[1] + 6);
                        receiver.piece(targetIdx).setXY(oldCoord[0], oldCoord[1]);
                        if(oldCoord[1] > hideY) sender.piece(hitPiece).setVisible(false);
                        drawFrame(); Pacer.pause(50);
                    }
                    showEffect(oldCoord[0], oldCoord[1] + 8);
                    return;
                }
                // Same column with the mover above: it just drops 5 pixels per frame.
                if (oldCoord[1] < pathFrom[1]) {
                    int hideY = pathFrom[1] - 5;
                    while (oldCoord[1] < pathFrom[1]) {
                        oldCoord[1] = (short) (oldCoord[1] + 5);
                        receiver.piece(targetIdx).setXY(oldCoord[0], oldCoord[1]);
                        if(oldCoord[1] > hideY) sender.piece(hitPiece).setVisible(false);
                        drawFrame(); Pacer.pause(50);
                    }
                    showEffect(oldCoord[0], oldCoord[1] + 8);
                    return;
                }
            } else if (variant == 7) {
                 if (oldCoord[0] < pathFrom[0]) {
                    while (oldCoord[1] > liftY) {
                        oldCoord[1] = (short) (oldCoord[1] - 4);
                        if (oldCoord[0] < pathFrom[0]) oldCoord[0] = (short) (oldCoord[0] + 3);
                        receiver.piece(targetIdx).setXY(oldCoord[0], oldCoord[1]); drawFrame(); Pacer.pause(50);
                    }
                    while (oldCoord[0] < pathFrom[0]) {
                        oldCoord[0] = (short) (oldCoord[0] + 2);
                        receiver.piece(targetIdx).setXY(oldCoord[0], oldCoord[1]); drawFrame(); Pacer.pause(50);
                    }
                    int hideY = pathFrom[1] - 8;
                    while (oldCoord[1] < pathFrom[1]) {
                        oldCoord[1] = (short) (oldCoord[1] + 4);
                        receiver.piece(targetIdx).setXY(oldCoord[0], oldCoord[1]);
                        if(oldCoord[1] > hideY) sender.piece(hitPiece).setVisible(false);
                        drawFrame(); Pacer.pause(50);
                    }
                     showEffect(oldCoord[0], oldCoord[1] + 3);
                     return;
                 }
                 if (oldCoord[0] > pathFrom[0]) {
                    while (oldCoord[1] > liftY) {
                        oldCoord[1] = (short) (oldCoord[1] - 4);
                        if (oldCoord[0] > pathFrom[0]) oldCoord[0] = (short) (oldCoord[0] - 3);
                        receiver.piece(targetIdx).setXY(oldCoord[0], oldCoord[1]); drawFrame(); Pacer.pause(50);
                    }
                    while (oldCoord[0] > pathFrom[0]) {
                        oldCoord[0] = (short) (oldCoord[0] - 4);
                        receiver.piece(targetIdx).setXY(oldCoord[0], oldCoord[1]); drawFrame(); Pacer.pause(50);
                    }
                    int hideY = pathFrom[1] - 8;
                    while (oldCoord[1] < pathFrom[1]) {
                        oldCoord[1] = (short) (oldCoord[1] + 4);
                        receiver.piece(targetIdx).setXY(oldCoord[0], oldCoord[1]);
                        if(oldCoord[1] > hideY) sender.piece(hitPiece).setVisible(false);
                        drawFrame(); Pacer.pause(50);
                    }
                     showEffect(oldCoord[0], oldCoord[1] + 3);
                     return;
                 }
                 if (oldCoord[1] > pathFrom[1]) {
                    while (oldCoord[1] > liftY) {
                        oldCoord[1] = (short) (oldCoord[1] - 4);
                        receiver.piece(targetIdx).setXY(oldCoord[0], oldCoord[1]); drawFrame(); Pacer.pause(50);
                    }
                    int hideY = pathFrom[1] - 5;
                    while (oldCoord[1] < pathFrom[1]) {
                        oldCoord[1] = (short) (oldCoord[1] + 4);
                        receiver.piece(targetIdx).setXY(oldCoord[0], oldCoord[1]);
                        if(oldCoord[1] > hideY) sender.piece(hitPiece).setVisible(false);
                        drawFrame(); Pacer.pause(50);
                    }
                    showEffect(oldCoord[0], oldCoord[1] + 3);
                    return;
                 }
                 if (oldCoord[1] < pathFrom[1]) {
                    int hideY = pathFrom[1] - 5;
                    while (oldCoord[1] < pathFrom[1]) {
                        oldCoord[1] = (short) (oldCoord[1] + 5);
                        receiver.piece(targetIdx).setXY(oldCoord[0], oldCoord[1]);
                        if(oldCoord[1] > hideY) sender.piece(hitPiece).setVisible(false);
                        drawFrame(); Pacer.pause(50);
                    }
                    showEffect(oldCoord[0], oldCoord[1] + 3);
                    return;
                 }
            } else if (variant == 8) {
                 if (oldCoord[0] < pathFrom[0]) {
                    while (oldCoord[1] > liftY) {
                        oldCoord[1] = (short) (oldCoord[1] - 4);
                        if (oldCoord[0] < pathFrom[0]) oldCoord[0] = (short) (oldCoord[0] + 3);
                        receiver.piece(targetIdx).setXY(oldCoord[0], oldCoord[1]); drawFrame(); Pacer.pause(50);
                    }
                    while (oldCoord[0] < pathFrom[0]) {
                        oldCoord[0] = (short) (oldCoord[0] + 2);
                        receiver.piece(targetIdx).setXY(oldCoord[0], oldCoord[1]); drawFrame(); Pacer.pause(50);
                    }
                    int hideY = pathFrom[1] - 8;
                    while (oldCoord[1] < pathFrom[1]) {
                        oldCoord[1] = (short) (oldCoord[1] + 4);
                        receiver.piece(targetIdx).setXY(oldCoord[0], oldCoord[1]);
                        if(oldCoord[1] > hideY) sender.piece(hitPiece).setVisible(false);
                        drawFrame(); Pacer.pause(50);
                    }
                     showEffect(oldCoord[0], oldCoord[1] + 5);
                     return;
                 }
                 if (oldCoord[0] > pathFrom[0]) {
                    while (oldCoord[1] > liftY) {
                        oldCoord[1] = (short) (oldCoord[1] - 4);
                        if (oldCoord[0] > pathFrom[0]) oldCoord[0] = (short) (oldCoord[0] - 3);
                        receiver.piece(targetIdx).setXY(oldCoord[0], oldCoord[1]); drawFrame(); Pacer.pause(50);
                    }
                    while (oldCoord[0] > pathFrom[0]) {
                        oldCoord[0] = (short) (oldCoord[0] - 4);
                        receiver.piece(targetIdx).setXY(oldCoord[0], oldCoord[1]); drawFrame(); Pacer.pause(50);
                    }
                    int hideY = pathFrom[1] - 8;
                    while (oldCoord[1] < pathFrom[1]) {
                        oldCoord[1] = (short) (oldCoord[1] + 4);
                        receiver.piece(targetIdx).setXY(oldCoord[0], oldCoord[1]);
                        if(oldCoord[1] > hideY) sender.piece(hitPiece).setVisible(false);
                        drawFrame(); Pacer.pause(50);
                    }
                     showEffect(oldCoord[0], oldCoord[1] + 5);
                     return;
                 }
                 if (oldCoord[1] > pathFrom[1]) {
                    while (oldCoord[1] > liftY) {
                        oldCoord[1] = (short) (oldCoord[1] - 4);
                        receiver.piece(targetIdx).setXY(oldCoord[0], oldCoord[1]); drawFrame(); Pacer.pause(50);
                    }
                    int hideY = pathFrom[1] - 5;
                    while (oldCoord[1] < pathFrom[1]) {
                        oldCoord[1] = (short) (oldCoord[1] + 4);
                        receiver.piece(targetIdx).setXY(oldCoord[0], oldCoord[1]);
                        if(oldCoord[1] > hideY) sender.piece(hitPiece).setVisible(false);
                        drawFrame(); Pacer.pause(50);
                    }
                    showEffect(oldCoord[0], oldCoord[1] + 5);
                    return;
                 }
                 if (oldCoord[1] < pathFrom[1]) {
                    int hideY = pathFrom[1] - 5;
                    while (oldCoord[1] < pathFrom[1]) {
                        oldCoord[1] = (short) (oldCoord[1] + 5);
                        receiver.piece(targetIdx).setXY(oldCoord[0], oldCoord[1]);
                        if(oldCoord[1] > hideY) sender.piece(hitPiece).setVisible(false);
                        drawFrame(); Pacer.pause(50);
                    }
                     showEffect(oldCoord[0], oldCoord[1] + 8);
                     return;
                 }
            }
            
        } else {
            // Capture on entry: the hit piece flies 150 pixels sideways in 10-pixel steps, 25 ms
            // apart, and then disappears. It goes left when it sits on startOne or startFour and
            // right otherwise.
            pathFrom = board.coordAt(sender.piece(hitPiece).getCell());
            int targetX, arcY;
            
            if (sender.piece(hitPiece).getCell() != board.startOne 
                    && sender.piece(hitPiece).getCell() != board.startFour) {
                targetX = pathFrom[0] + 150;
            } else {
                targetX = pathFrom[0] - 150;
            }
            
            // The piece climbs 5 pixels per step until it is 60 above its cell, then alternates
            // between 55 and 60 above; 150 / 10 gives 15 steps in all.
            arcY = pathFrom[1] - 60;
            
            if (pathFrom[0] > targetX) {
                while (pathFrom[0] > targetX) {
                    pathFrom[0] = (short) (pathFrom[0] - 10);
                    if (pathFrom[1] > arcY) pathFrom[1] = (short) (pathFrom[1] - 5);
                    else pathFrom[1] = (short) (pathFrom[1] + 5);
                    sender.piece(hitPiece).setXY(pathFrom[0], pathFrom[1]);
                    drawFrame(); Pacer.pause(25);
                }
            } else if (pathFrom[0] < targetX) {
                while (pathFrom[0] < targetX) {
                    pathFrom[0] = (short) (pathFrom[0] + 10);
                    if (pathFrom[1] > arcY) pathFrom[1] = (short) (pathFrom[1] - 5);
                    else pathFrom[1] = (short) (pathFrom[1] + 5);
                    sender.piece(hitPiece).setXY(pathFrom[0], pathFrom[1]);
                    drawFrame(); Pacer.pause(25);
                }
            }
            
            sender.piece(hitPiece).setVisible(false);
            showEffect(pathFrom[0], pathFrom[1]);
        }
    }

    /**
     * Plays the hit animation at (x, y) and blocks until it finishes: frames advance every 210 ms,
     * each followed by a redraw, until getFrame reports 3. The new Animation is kept in fx so that
     * drawFrame paints it meanwhile.
     */
    private void showEffect(int x, int y) {
        try {
            fx = new Animation("/hieu-ung-12.png", 22, 20);
        } catch (IOException ignored) {
        }
        fx.place(x, y);
        fx.setVisible(true);
        fx.setFrame(0);
        
        do {
            Pacer.pause(210);
            fx.nextFrame();
            drawFrame();
        } while (fx.getFrame() != 3);
        
        // Hide it; drawFrame keeps painting fx only while isAlive holds.
        fx.setVisible(false);
    }

    /**
     * Closes the item popup and restores the Menu label that Back replaced. Does nothing when the
     * popup is already closed.
     */
    private void hideMenu() {
        if (menuButton.isVisible()) {
            menuButton.hide();
            TextRenderer.encode("Menu", menuLabel);
        }
    }

    /**
     * Animates a move that a shielded piece blocks. receiver owns the shielded piece hitPiece, and
     * sender is the mover with piece targetIdx. The mover jumps toward the target, stops short of
     * it and returns to its own cell; scores and the board are left unchanged. With targetIdx -1
     * it does nothing.
     */
    private void bumpPiece(Player receiver, int hitPiece, Player sender, int targetIdx) {
        if (targetIdx != -1) {
            short[] bumpPathTo = board.coordAt(sender.piece(targetIdx).getCell());
            pathFrom = board.coordAt(receiver.piece(hitPiece).getCell());
            // The jump peaks 22 pixels above the shielded piece's cell.
            int liftY = pathFrom[1] - 22;
            
             // The mover jumps towards the protected piece and bounces back to its own cell
             if (variant == 6) {
                // From the left: the mover rises 6 per frame drifting 5 right, crosses 4 per
                // frame, and drops until it is 18 pixels above the target. It then slides back 5
                // left and 3 down per frame to its own cell and snaps there.
                if (bumpPathTo[0] < pathFrom[0]) {
                    while (bumpPathTo[1] > liftY) {
                        bumpPathTo[1] = (short) (bumpPathTo[1] - 6);
                        if (bumpPathTo[0] < pathFrom[0]) bumpPathTo[0] = (short) (bumpPathTo[0] + 5);
                        sender.piece(targetIdx).setXY(bumpPathTo[0], bumpPathTo[1]); drawFrame(); Pacer.pause(50);
                    }
                    while (bumpPathTo[0] < pathFrom[0]) {
                        bumpPathTo[0] = (short) (bumpPathTo[0] + 4);
                        sender.piece(targetIdx).setXY(bumpPathTo[0], bumpPathTo[1]); drawFrame(); Pacer.pause(50);
                    }
                    int stopY = pathFrom[1] - 18;
                    while (bumpPathTo[1] < pathFrom[1]) {
                        bumpPathTo[1] = (short) (bumpPathTo[1] + 6);
                        sender.piece(targetIdx).setXY(bumpPathTo[0], bumpPathTo[1]);
                        // The break comes before drawFrame, so the lowest point is set but first
                        // shown in the return loop.
                        if (bumpPathTo[1] > stopY) break;
                        drawFrame(); Pacer.pause(50);
                    }
                    pathFrom[0] = bumpPathTo[0];
                    pathFrom[1] = bumpPathTo[1];
                     // The mover's cell has not changed yet, so its coordinates mark where it
                     // bounces back to.
                     short[] homeCoord = board.coordAt(sender.piece(targetIdx).getCell());
                    while (pathFrom[0] > homeCoord[0]) {
                        pathFrom[0] = (short) (pathFrom[0] - 5);
                        if (pathFrom[1] < homeCoord[1]) pathFrom[1] = (short) (pathFrom[1] + 3);
                        sender.piece(targetIdx).setXY(pathFrom[0], pathFrom[1]); drawFrame(); Pacer.pause(50);
                    }
                    sender.piece(targetIdx).setXY(homeCoord[0], homeCoord[1]); return;
                }
                if (bumpPathTo[0] > pathFrom[0]) {
                    while (bumpPathTo[1] > liftY) {
                        bumpPathTo[1] = (short) (bumpPathTo[1] - 6);
                        if (bumpPathTo[0] > pathFrom[0]) bumpPathTo[0] = (short) (bumpPathTo[0] - 3);
                        sender.piece(targetIdx).setXY(bumpPathTo[0], bumpPathTo[1]); drawFrame(); Pacer.pause(50);
                    }
                    while (bumpPathTo[0] > pathFrom[0]) {
                        bumpPathTo[0] = (short) (bumpPathTo[0] - 4);
                        sender.piece(targetIdx).setXY(bumpPathTo[0], bumpPathTo[1]); drawFrame(); Pacer.pause(50);
                    }
                     int stopY = pathFrom[1] - 17;
                    while (bumpPathTo[1] < pathFrom[1]) {
                        bumpPathTo[1] = (short) (bumpPathTo[1] + 6);
                        sender.piece(targetIdx).setXY(bumpPathTo[0], bumpPathTo[1]); if (bumpPathTo[1] > stopY) break; drawFrame(); Pacer.pause(50);
                    }
                    pathFrom[0] = bumpPathTo[0]; pathFrom[1] = bumpPathTo[1];
                     short[] homeCoord = board.coordAt(sender.piece(targetIdx).getCell());
                    while (pathFrom[0] < homeCoord[0]) {
                        pathFrom[0] = (short) (pathFrom[0] + 5);
                         if (pathFrom[1] < homeCoord[1]) pathFrom[1] = (short) (pathFrom[1] + 3);
                        sender.piece(targetIdx).setXY(pathFrom[0], pathFrom[1]); drawFrame(); Pacer.pause(50);
                    }
                     sender.piece(targetIdx).setXY(homeCoord[0], homeCoord[1]); return;
                }
                // From below: while rising, the mover shifts 3 right until it is level with the
                // target and 3 left above it; while falling back, it shifts 4 right until level
                // again and 2 left below.
                if (bumpPathTo[1] > pathFrom[1]) {
                    while (bumpPathTo[1] > liftY) {
                        bumpPathTo[1] = (short) (bumpPathTo[1] - 6);
                        if (bumpPathTo[1] > pathFrom[1]) bumpPathTo[0] = (short) (bumpPathTo[0] + 3);
                        else bumpPathTo[0] = (short) (bumpPathTo[0] - 3);
                        sender.piece(targetIdx).setXY(bumpPathTo[0], bumpPathTo[1]); drawFrame(); Pacer.pause(50);
                    }
                     // turnY keeps the target's y, because pathFrom is reused for the way back.
                     short turnY = pathFrom[1];
                    pathFrom[0] = bumpPathTo[0]; pathFrom[1] = bumpPathTo[1];
                     short[] homeCoord = board.coordAt(sender.piece(targetIdx).getCell());
                    while (pathFrom[1] < homeCoord[1]) {
                        pathFrom[1] = (short) (pathFrom[1] + 6);
                        if (pathFrom[1] < turnY) pathFrom[0] = (short) (pathFrom[0] + 4);
                        else pathFrom[0] = (short) (pathFrom[0] - 2);
                        sender.piece(targetIdx).setXY(pathFrom[0], pathFrom[1]); drawFrame(); Pacer.pause(50);
                    }
                     sender.piece(targetIdx).setXY(homeCoord[0], homeCoord[1]); return;
                }
                // From above: the mover drops to 15 pixels above the target in 5-pixel steps and
                // rises back the same way.
                if (bumpPathTo[1] < pathFrom[1]) {
                    int stopY = pathFrom[1] - 15;
                    while (bumpPathTo[1] < stopY) {
                        bumpPathTo[1] = (short) (bumpPathTo[1] + 5);
                        sender.piece(targetIdx).setXY(bumpPathTo[0], bumpPathTo[1]); drawFrame(); Pacer.pause(50);
                    }
                    pathFrom[0] = bumpPathTo[0]; pathFrom[1] = bumpPathTo[1];
                     short[] homeCoord = board.coordAt(sender.piece(targetIdx).getCell());
                    while (pathFrom[1] > homeCoord[1]) {
                        pathFrom[1] = (short) (pathFrom[1] - 5);
                        sender.piece(targetIdx).setXY(pathFrom[0], pathFrom[1]); drawFrame(); Pacer.pause(50);
                    }
                     sender.piece(targetIdx).setXY(homeCoord[0], homeCoord[1]); return;
                }
             } else if (variant == 7) {
                 if (bumpPathTo[0] < pathFrom[0]) {
                    while (bumpPathTo[1] > liftY) {
                        bumpPathTo[1] = (short) (bumpPathTo[1] - 6);
                        if (bumpPathTo[0] < pathFrom[0]) bumpPathTo[0] = (short) (bumpPathTo[0] + 5);
                        sender.piece(targetIdx).setXY(bumpPathTo[0], bumpPathTo[1]); drawFrame(); Pacer.pause(50);
                    }
                    while (bumpPathTo[0] < pathFrom[0]) {
                        bumpPathTo[0] = (short) (bumpPathTo[0] + 4);
                        sender.piece(targetIdx).setXY(bumpPathTo[0], bumpPathTo[1]); drawFrame(); Pacer.pause(50);
                    }
                    int stopY = pathFrom[1] - 18;
                    while (bumpPathTo[1] < pathFrom[1]) {
                        bumpPathTo[1] = (short) (bumpPathTo[1] + 6);
                        sender.piece(targetIdx).setXY(bumpPathTo[0], bumpPathTo[1]);
                        if (bumpPathTo[1] > stopY) break;
                        drawFrame(); Pacer.pause(50);
                    }
                    pathFrom[0] = bumpPathTo[0]; pathFrom[1] = bumpPathTo[1];
                     short[] homeCoord = board.coordAt(sender.piece(targetIdx).getCell());
                    while (pathFrom[0] > homeCoord[0]) {
                        pathFrom[0] = (short) (pathFrom[0] - 5);
                        if (pathFrom[1] < homeCoord[1]) pathFrom[1] = (short) (pathFrom[1] + 3);
                        sender.piece(targetIdx).setXY(pathFrom[0], pathFrom[1]); drawFrame(); Pacer.pause(50);
                    }
                     sender.piece(targetIdx).setXY(homeCoord[0], homeCoord[1]); return;
                }
                if (bumpPathTo[0] > pathFrom[0]) {
                    while (bumpPathTo[1] > liftY) {
                        bumpPathTo[1] = (short) (bumpPathTo[1] - 6);
                        if (bumpPathTo[0] > pathFrom[0]) bumpPathTo[0] = (short) (bumpPathTo[0] - 3);
                        sender.piece(targetIdx).setXY(bumpPathTo[0], bumpPathTo[1]); drawFrame(); Pacer.pause(50);
                    }
                    while (bumpPathTo[0] > pathFrom[0]) {
                        bumpPathTo[0] = (short) (bumpPathTo[0] - 4);
                        sender.piece(targetIdx).setXY(bumpPathTo[0], bumpPathTo[1]); drawFrame(); Pacer.pause(50);
                    }
                     int stopY = pathFrom[1] - 17;
                    while (bumpPathTo[1] < pathFrom[1]) {
                        bumpPathTo[1] = (short) (bumpPathTo[1] + 6);
                        sender.piece(targetIdx).setXY(bumpPathTo[0], bumpPathTo[1]); if (bumpPathTo[1] > stopY) break; drawFrame(); Pacer.pause(50);
                    }
                    pathFrom[0] = bumpPathTo[0]; pathFrom[1] = bumpPathTo[1];
                     short[] homeCoord = board.coordAt(sender.piece(targetIdx).getCell());
                    while (pathFrom[0] < homeCoord[0]) {
                        pathFrom[0] = (short) (pathFrom[0] + 5);
                         if (pathFrom[1] < homeCoord[1]) pathFrom[1] = (short) (pathFrom[1] + 3);
                        sender.piece(targetIdx).setXY(pathFrom[0], pathFrom[1]); drawFrame(); Pacer.pause(50);
                    }
                     sender.piece(targetIdx).setXY(homeCoord[0], homeCoord[1]); return;
                }
                 if (bumpPathTo[1] > pathFrom[1]) {
                    while (bumpPathTo[1] > liftY) {
                        bumpPathTo[1] = (short) (bumpPathTo[1] - 6);
                        if (bumpPathTo[1] > pathFrom[1]) bumpPathTo[0] = (short) (bumpPathTo[0] + 3);
                        else bumpPathTo[0] = (short) (bumpPathTo[0] - 3);
                        sender.piece(targetIdx).setXY(bumpPathTo[0], bumpPathTo[1]); drawFrame(); Pacer.pause(50);
                    }
                     short turnY = pathFrom[1];
                    pathFrom[0] = bumpPathTo[0]; pathFrom[1] = bumpPathTo[1];
                     short[] homeCoord = board.coordAt(sender.piece(targetIdx).getCell());
                    while (pathFrom[1] < homeCoord[1]) {
                        pathFrom[1] = (short) (pathFrom[1] + 6);
                        if (pathFrom[1] < turnY) pathFrom[0] = (short) (pathFrom[0] + 4);
                        else pathFrom[0] = (short) (pathFrom[0] - 2);
                        sender.piece(targetIdx).setXY(pathFrom[0], pathFrom[1]); drawFrame(); Pacer.pause(50);
                    }
                     sender.piece(targetIdx).setXY(homeCoord[0], homeCoord[1]); return;
                }
                 if (bumpPathTo[1] < pathFrom[1]) {
                    int stopY = pathFrom[1] - 15;
                    while (bumpPathTo[1] < stopY) {
                        bumpPathTo[1] = (short) (bumpPathTo[1] + 5);
                        sender.piece(targetIdx).setXY(bumpPathTo[0], bumpPathTo[1]); drawFrame(); Pacer.pause(50);
                    }
                    pathFrom[0] = bumpPathTo[0]; pathFrom[1] = bumpPathTo[1];
                     short[] homeCoord = board.coordAt(sender.piece(targetIdx).getCell());
                    while (pathFrom[1] > homeCoord[1]) {
                        pathFrom[1] = (short) (pathFrom[1] - 5);
                        sender.piece(targetIdx).setXY(pathFrom[0], pathFrom[1]); drawFrame(); Pacer.pause(50);
                    }
                     sender.piece(targetIdx).setXY(homeCoord[0], homeCoord[1]); return;
                }
             } else if (variant == 8) {
                 if (bumpPathTo[0] < pathFrom[0]) {
                    while (bumpPathTo[1] > liftY) {
                        bumpPathTo[1] = (short) (bumpPathTo[1] - 6);
                        if (bumpPathTo[0] < pathFrom[0]) bumpPathTo[0] = (short) (bumpPathTo[0] + 5);
                        sender.piece(targetIdx).setXY(bumpPathTo[0], bumpPathTo[1]); drawFrame(); Pacer.pause(50);
                    }
                    while (bumpPathTo[0] < pathFrom[0]) {
                        bumpPathTo[0] = (short) (bumpPathTo[0] + 4);
                        sender.piece(targetIdx).setXY(bumpPathTo[0], bumpPathTo[1]); drawFrame(); Pacer.pause(50);
                    }
                    int stopY = pathFrom[1] - 18;
                    while (bumpPathTo[1] < pathFrom[1]) {
                        bumpPathTo[1] = (short) (bumpPathTo[1] + 6);
                        sender.piece(targetIdx).setXY(bumpPathTo[0], bumpPathTo[1]);
                        if (bumpPathTo[1] > stopY) break;
                        drawFrame(); Pacer.pause(50);
                    }
                    pathFrom[0] = bumpPathTo[0]; pathFrom[1] = bumpPathTo[1];
                     short[] homeCoord = board.coordAt(sender.piece(targetIdx).getCell());
                    while (pathFrom[0] > homeCoord[0]) {
                        pathFrom[0] = (short) (pathFrom[0] - 5);
                        if (pathFrom[1] < homeCoord[1]) pathFrom[1] = (short) (pathFrom[1] + 3);
                        sender.piece(targetIdx).setXY(pathFrom[0], pathFrom[1]); drawFrame(); Pacer.pause(50);
                    }
                     sender.piece(targetIdx).setXY(homeCoord[0], homeCoord[1]); return;
                }
                if (bumpPathTo[0] > pathFrom[0]) {
                    while (bumpPathTo[1] > liftY) {
                        bumpPathTo[1] = (short) (bumpPathTo[1] - 6);
                        if (bumpPathTo[0] > pathFrom[0]) bumpPathTo[0] = (short) (bumpPathTo[0] - 3);
                        sender.piece(targetIdx).setXY(bumpPathTo[0], bumpPathTo[1]); drawFrame(); Pacer.pause(50);
                    }
                    while (bumpPathTo[0] > pathFrom[0]) {
                        bumpPathTo[0] = (short) (bumpPathTo[0] - 4);
                        sender.piece(targetIdx).setXY(bumpPathTo[0], bumpPathTo[1]); drawFrame(); Pacer.pause(50);
                    }
                     int stopY = pathFrom[1] - 17;
                    while (bumpPathTo[1] < pathFrom[1]) {
                        bumpPathTo[1] = (short) (bumpPathTo[1] + 6);
                        sender.piece(targetIdx).setXY(bumpPathTo[0], bumpPathTo[1]); if (bumpPathTo[1] > stopY) break; drawFrame(); Pacer.pause(50);
                    }
                    pathFrom[0] = bumpPathTo[0]; pathFrom[1] = bumpPathTo[1];
                     short[] homeCoord = board.coordAt(sender.piece(targetIdx).getCell());
                    while (pathFrom[0] < homeCoord[0]) {
                        pathFrom[0] = (short) (pathFrom[0] + 5);
                         if (pathFrom[1] < homeCoord[1]) pathFrom[1] = (short) (pathFrom[1] + 3);
                        sender.piece(targetIdx).setXY(pathFrom[0], pathFrom[1]); drawFrame(); Pacer.pause(50);
                    }
                     sender.piece(targetIdx).setXY(homeCoord[0], homeCoord[1]); return;
                }
                 if (bumpPathTo[1] > pathFrom[1]) {
                    while (bumpPathTo[1] > liftY) {
                        bumpPathTo[1] = (short) (bumpPathTo[1] - 6);
                        if (bumpPathTo[1] > pathFrom[1]) bumpPathTo[0] = (short) (bumpPathTo[0] + 3);
                        else bumpPathTo[0] = (short) (bumpPathTo[0] - 3);
                        sender.piece(targetIdx).setXY(bumpPathTo[0], bumpPathTo[1]); drawFrame(); Pacer.pause(50);
                    }
                     short turnY = pathFrom[1];
                    pathFrom[0] = bumpPathTo[0]; pathFrom[1] = bumpPathTo[1];
                     short[] homeCoord = board.coordAt(sender.piece(targetIdx).getCell());
                    while (pathFrom[1] < homeCoord[1]) {
                        pathFrom[1] = (short) (pathFrom[1] + 6);
                        if (pathFrom[1] < turnY) pathFrom[0] = (short) (pathFrom[0] + 4);
                        else pathFrom[0] = (short) (pathFrom[0] - 2);
                        sender.piece(targetIdx).setXY(pathFrom[0], pathFrom[1]); drawFrame(); Pacer.pause(50);
                    }
                     sender.piece(targetIdx).setXY(homeCoord[0], homeCoord[1]); return;
                }
                if (bumpPathTo[1] < pathFrom[1]) {
                    int stopY = pathFrom[1] - 15;
                    while (bumpPathTo[1] < stopY) {
                        bumpPathTo[1] = (short) (bumpPathTo[1] + 5);
                        sender.piece(targetIdx).setXY(bumpPathTo[0], bumpPathTo[1]); drawFrame(); Pacer.pause(50);
                    }
                    pathFrom[0] = bumpPathTo[0]; pathFrom[1] = bumpPathTo[1];
                     short[] homeCoord = board.coordAt(sender.piece(targetIdx).getCell());
                    while (pathFrom[1] > homeCoord[1]) {
                        pathFrom[1] = (short) (pathFrom[1] - 5);
                        sender.piece(targetIdx).setXY(pathFrom[0], pathFrom[1]); drawFrame(); Pacer.pause(50);
                    }
                     sender.piece(targetIdx).setXY(homeCoord[0], homeCoord[1]);
                }
             }
        }
    }

    /**
     * Advances to the next seat in array order, wrapping to 0; with 3 players, for example, index
     * 2 goes to 0.
     */
    private void nextPlayer() {
        ++currentPlayer;
        if (currentPlayer >= playerCount) {
            currentPlayer = 0;
        }
        // The notice is hidden, the dice gets the new seat, and beginTurn is called on the new
        // player.
        notice.setShown(false);
        dice.setPlayer(variant, players[currentPlayer].getSeat());
        players[currentPlayer].beginTurn();
    }

    /**
     * Adds 150 plays and returns to state 1, which also leaves the state 22 prompt.
     */
    public final void addTime() {
        midlet.setTimes(midlet.getTimes() + 150);
        state = 1;
    }

    /*
     * Repaints a piece that the given piece's sprite may overlap, so the
     * one drawn further back stays visible.
     */
    private void repaintOverlapped(Player player, byte pieceIndex) {
        // Uses fixed cell numbers of the board layout to find which neighbour, if any, this
        // piece's sprite can cover, and repaints that neighbour straight onto the graphics. Owner
        // bytes from 1 to 9 count as pieces and become players indexes after subtracting one.
        short cellIndex;
        // Home-column cells are above 49, and the slot is cell - 51.
        if ((cellIndex = player.piece(pieceIndex).getCell()) > 49) {
            // Seat 1's slots 0 to 3 are paired with track cells 18, 17, 16 and 15, and seat 3's
            // slots with cells 1 to 4. Other seats' home pieces return without repainting.
            if (player.getSeat() == 1) {
                cellIndex = (short) (cellIndex - 51);
                switch (cellIndex) {
                    case 0: {
                        byte[] occupant;
                        if ((occupant = board.cellInfo(18))[0] > 0 && occupant[0] < 10) {
                            occupant[0]--;
                            players[occupant[0]].pieceSprite(occupant[1]).setPosition(
                                    players[occupant[0]].piece(occupant[1]).getX(),
                                    players[occupant[0]].piece(occupant[1]).getY());
                            players[occupant[0]].pieceSprite(occupant[1]).paint(this.getGraphics());
                        }
                        return;
                    }
                    case 1: {
                        byte[] occupant;
                        if ((occupant = board.cellInfo(17))[0] > 0 && occupant[0] < 10) {
                            occupant[0]--;
                            players[occupant[0]].pieceSprite(occupant[1]).setPosition(
                                    players[occupant[0]].piece(occupant[1]).getX(),
                                    players[occupant[0]].piece(occupant[1]).getY());
                            players[occupant[0]].pieceSprite(occupant[1]).paint(this.getGraphics());
                        }
                        return;
                    }
                    case 2: {
                        byte[] occupant;
                        if ((occupant = board.cellInfo(16))[0] > 0 && occupant[0] < 10) {
                            occupant[0]--;
                            players[occupant[0]].pieceSprite(occupant[1]).setPosition(
                                    players[occupant[0]].piece(occupant[1]).getX(),
                                    players[occupant[0]].piece(occupant[1]).getY());
                            players[occupant[0]].pieceSprite(occupant[1]).paint(this.getGraphics());
                        }
                        return;
                    }
                    case 3: {
                        byte[] occupant;
                        if ((occupant = board.cellInfo(15))[0] > 0 && occupant[0] < 10) {
                            occupant[0]--;
                            players[occupant[0]].pieceSprite(occupant[1]).setPosition(
                                    players[occupant[0]].piece(occupant[1]).getX(),
                                    players[occupant[0]].piece(occupant[1]).getY());
                            players[occupant[0]].pieceSprite(occupant[1]).paint(this.getGraphics());
                        }
                        return;
                    }
                    default:
                        break;
                }
            } else {
                if (player.getSeat() != 3) {
                    return;
                }
                cellIndex = (short) (cellIndex - 51);
                switch (cellIndex) {
                    case 0: {
                        byte[] occupant;
                        if ((occupant = board.cellInfo(1))[0] > 0 && occupant[0] < 10) {
                            occupant[0]--;
                            players[occupant[0]].pieceSprite(occupant[1]).setPosition(
                                    players[occupant[0]].piece(occupant[1]).getX(),
                                    players[occupant[0]].piece(occupant[1]).getY());
                            players[occupant[0]].pieceSprite(occupant[1]).paint(this.getGraphics());
                        }
                        return;
                    }
                    case 1: {
                        byte[] occupant;
                        if ((occupant = board.cellInfo(2))[0] > 0 && occupant[0] < 10) {
                            occupant[0]--;
                            players[occupant[0]].pieceSprite(occupant[1]).setPosition(
                                    players[occupant[0]].piece(occupant[1]).getX(),
                                    players[occupant[0]].piece(occupant[1]).getY());
                            players[occupant[0]].pieceSprite(occupant[1]).paint(this.getGraphics());
                        }
                        return;
                    }
                    case 2: {
                        byte[] occupant;
                        if ((occupant = board.cellInfo(3))[0] > 0 && occupant[0] < 10) {
                            occupant[0]--;
                            players[occupant[0]].pieceSprite(occupant[1]).setPosition(
                                    players[occupant[0]].piece(occupant[1]).getX(),
                                    players[occupant[0]].piece(occupant[1]).getY());
                            players[occupant[0]].pieceSprite(occupant[1]).paint(this.getGraphics());
                        }
                        return;
                    }
                    case 3: {
                        byte[] occupant;
                        if ((occupant = board.cellInfo(4))[0] > 0 && occupant[0] < 10) {
                            occupant[0]--;
                            players[occupant[0]].pieceSprite(occupant[1]).setPosition(
                                    players[occupant[0]].piece(occupant[1]).getX(),
                                    players[occupant[0]].piece(occupant[1]).getY());
                            players[occupant[0]].pieceSprite(occupant[1]).paint(this.getGraphics());
                        }
                        return;
                    }
                    default:
                        break;
                }
            }
        }

        // Cells 5 to 8, 30 to 34, 38 and 39 repaint the piece on the next cell, wrapping to cell 0
        // after the last cell.
        if ((cellIndex >= 5 && cellIndex < 9) || cellIndex == 39 || cellIndex == 38 || (cellIndex >= 30 && cellIndex < 35)) {
            byte[] occupant;
            if (cellIndex + 1 < board.trackLength) {
                occupant = board.cellInfo(cellIndex + 1);
            } else {
                occupant = board.cellInfo(0);
            }
            if (occupant[0] > 0 && occupant[0] < 10) {
                occupant[0]--;
                if (players[occupant[0]].piece(occupant[1]).isActive()) {
                    players[occupant[0]].pieceSprite(occupant[1]).setPosition(
                            players[occupant[0]].piece(occupant[1]).getX(),
                            players[occupant[0]].piece(occupant[1]).getY());
                    players[occupant[0]].pieceSprite(occupant[1]).paint(this.getGraphics());
                }
            }
            return;
        }

        // Cells 10 to 12, 19, 20 and 24 to 27 repaint the piece on the previous cell.
        if ((cellIndex >= 10 && cellIndex < 13) || cellIndex == 20 || cellIndex == 19 || (cellIndex > 23 && cellIndex < 28)) {
            byte[] occupant;
            if ((occupant = board.cellInfo(cellIndex - 1))[0] > 0 && occupant[0] < 10) {
                occupant[0]--;
                if (players[occupant[0]].piece(occupant[1]).isActive()) {
                    players[occupant[0]].pieceSprite(occupant[1]).setPosition(
                            players[occupant[0]].piece(occupant[1]).getX(),
                            players[occupant[0]].piece(occupant[1]).getY());
                    players[occupant[0]].pieceSprite(occupant[1]).paint(this.getGraphics());
                }
            }
            return;
        }

        // Cells next to a home area: repaint the waiting piece in the matching home slot
        switch (cellIndex) {
            // Cells 37, 36 and 35 pair with seat 3's home slots 0, 1 and 2, and cells 23, 22 and
            // 21 with seat 1's slots 2, 1 and 0. The slot's piece is placed at the slot
            // coordinates before painting.
            case 37:
                for (byte i = 0; i < playerCount; i++) {
                    if (players[i].getSeat() == 3) {
                        // board.isOccupied, slotCoordAt and slotAt take the owner id, i + 1.
                        if (board.isOccupied(i + 1, 0)) {
                            byte seat = (byte) (i + 1);
                            short[] coord = board.slotCoordAt(seat, 0);
                            players[seat - 1].pieceSprite(board.slotAt(seat, 0)).setPosition(coord[0], coord[1]);
                            players[seat - 1].pieceSprite(board.slotAt(seat, 0)).paint(this.getGraphics());
                        }
                        return;
                    }
                }
            case 36:
                for (byte i = 0; i < playerCount; i++) {
                    if (players[i].getSeat() == 3) {
                        if (board.isOccupied(i + 1, 1)) {
                            byte seat = (byte) (i + 1);
                            short[] coord = board.slotCoordAt(seat, 1);
                            players[seat - 1].pieceSprite(board.slotAt(seat, 1)).setPosition(coord[0], coord[1]);
                            players[seat - 1].pieceSprite(board.slotAt(seat, 1)).paint(this.getGraphics());
                        }
                        return;
                    }
                }
            case 35:
                for (byte i = 0; i < playerCount; i++) {
                    if (players[i].getSeat() == 3) {
                        if (board.isOccupied(i + 1, 2)) {
                            byte seat = (byte) (i + 1);
                            short[] coord = board.slotCoordAt(seat, 2);
                            players[seat - 1].pieceSprite(board.slotAt(seat, 2)).setPosition(coord[0], coord[1]);
                            players[seat - 1].pieceSprite(board.slotAt(seat, 2)).paint(this.getGraphics());
                        }
                        return;
                    }
                }
            case 34:
                for (byte i = 0; i < playerCount; i++) {
                    if (players[i].getSeat() == 3) {
                        if (board.isOccupied(i + 1, 3)) {
                            byte seat = (byte) (i + 1);
                            short[] coord = board.slotCoordAt(seat, 3);
                            players[seat - 1].pieceSprite(board.slotAt(seat, 3)).setPosition(coord[0], coord[1]);
                            players[seat - 1].pieceSprite(board.slotAt(seat, 3)).paint(this.getGraphics());
                        }
                        return;
                    }
                }
            case 24:
                for (byte i = 0; i < playerCount; i++) {
                    if (players[i].getSeat() == 1) {
                        if (board.isOccupied(i + 1, 3)) {
                            byte seat = (byte) (i + 1);
                            short[] coord = board.slotCoordAt(seat, 3);
                            players[seat - 1].pieceSprite(board.slotAt(seat, 3)).setPosition(coord[0], coord[1]);
                            players[seat - 1].pieceSprite(board.slotAt(seat, 3)).paint(this.getGraphics());
                        }
                        return;
                    }
                }
            case 23:
                for (byte i = 0; i < playerCount; i++) {
                    if (players[i].getSeat() == 1) {
                        if (board.isOccupied(i + 1, 2)) {
                            byte seat = (byte) (i + 1);
                            short[] coord = board.slotCoordAt(seat, 2);
                            players[seat - 1].pieceSprite(board.slotAt(seat, 2)).setPosition(coord[0], coord[1]);
                            players[seat - 1].pieceSprite(board.slotAt(seat, 2)).paint(this.getGraphics());
                        }
                        return;
                    }
                }
            case 22:
                for (byte i = 0; i < playerCount; i++) {
                    if (players[i].getSeat() == 1) {
                        if (board.isOccupied(i + 1, 1)) {
                            byte seat = (byte) (i + 1);
                            short[] coord = board.slotCoordAt(seat, 1);
                            players[seat - 1].pieceSprite(board.slotAt(seat, 1)).setPosition(coord[0], coord[1]);
                            players[seat - 1].pieceSprite(board.slotAt(seat, 1)).paint(this.getGraphics());
                        }
                        return;
                    }
                }
            case 21:
                for (byte i = 0; i < playerCount; i++) {
                    if (players[i].getSeat() == 1) {
                        if (board.isOccupied(i + 1, 0)) {
                            byte seat = (byte) (i + 1);
                            short[] coord = board.slotCoordAt(seat, 0);
                            players[seat - 1].pieceSprite(board.slotAt(seat, 0)).setPosition(coord[0], coord[1]);
                            players[seat - 1].pieceSprite(board.slotAt(seat, 0)).paint(this.getGraphics());
                        }
                        return;
                    }
                }
                break;
            default:
                break;
        }
    }

    /*
     * Picks the piece a computer-controlled player moves after its roll.
     */
    private void chooseBestMove() {
        // Rates each piece's move by simulating its walk over the board cells, then moves or
        // enters a piece through finishTurn or enter. rolled holds the effective distance after
        // special cells, best the chosen piece or -1 for none, and capture whether a simulated
        // walk ends on an opponent.
        byte rolled = this.diceValue;
        byte bestRoll = 0;
        int capture = 0;
        byte best = players[currentPlayer].selected;
        // The else path below handles a 1 or 6 with no piece out, which always enters a piece.
        if (this.diceValue != 1 && this.diceValue != 6 || players[currentPlayer].activePieces != 0) {
            pieceLoop:
            for (byte i = 0; i < 4; i++) {
                // Only pieces that are out and not finished are considered.
                if (players[currentPlayer].piece(i).isActive() && !players[currentPlayer].piece(i).isFinished()) {
                    // reach is the step the piece would end on; for example, step 12 and a roll of
                    // 5 give 17.
                    byte reach = (byte) (players[currentPlayer].piece(i).getStep() + this.diceValue);
                    rolled = this.diceValue;
                    byte currentStep;
                    // A piece waiting at the track end is moved at once when a roll from 1 to 4
                    // fits a free home slot.
                    if ((currentStep = players[currentPlayer].piece(i).getStep()) == board.trackLength) {
                        if (this.diceValue <= 4 && board.canPlace(players[currentPlayer].getId(), this.diceValue - 1, -1)) {
                            players[currentPlayer].selected = i;
                            state = 4;
                            finishTurn();
                            return;
                        }
                    } else if (currentStep == board.trackLength + 1) {
                        // A piece in the home column is moved at once when the roll is at most 4,
                        // its cell is at most 50 + roll, and canPlace allows the move.
                        if (this.diceValue <= 4 && players[currentPlayer].getPosition(i) <= 50 + this.diceValue
                                && board.canPlace(players[currentPlayer].getId(), this.diceValue - 1,
                                        players[currentPlayer].getPosition(i) - 51)) {
                            players[currentPlayer].selected = i;
                            state = 4;
                            finishTurn();
                            return;
                        }
                    } else if (reach <= board.trackLength) {
                        // Simulate the walk cell by cell as movePiece does, wrapping at
                        // trackLength.
                        byte cell = players[currentPlayer].piece(i).getCell();
                        for (byte s = (byte) (currentStep + 1); s <= reach; s++) {
                            if (++cell == board.trackLength) {
                                cell = 0;
                            }
                            moveInfo = board.cellInfo(cell);
                            if (moveInfo[0] > 0 && moveInfo[0] < 10) {
                                // An own piece in the way rules this piece out, and if it was the
                                // current selection, the selection is dropped too.
                                if (moveInfo[0] == players[currentPlayer].getId()) {
                                    if (i == players[currentPlayer].selected && best == i) {
                                        best = -1;
                                    }
                                    continue pieceLoop;
                                }
                                // An opponent passed before the last step, or one under its
                                // shield, rules the piece out. An unshielded opponent on the last
                                // step marks a capture.
                                if (s != reach || players[moveInfo[0] - 1].getCurrent() == moveInfo[1]) {
                                    if (i == players[currentPlayer].selected && best == i) {
                                        best = -1;
                                    }
                                    continue pieceLoop;
                                }
                                capture = 1;
                            } else if (moveInfo[0] > 10) {
                                // Special cells change the simulated move as movePiece would: +2,
                                // +1 or -1 steps, or a stop on that cell.
                                switch (moveInfo[1]) {
                                    case 0:
                                        reach += 2;
                                        rolled += 2;
                                        break;
                                    case 1:
                                        reach++;
                                        rolled++;
                                        break;
                                    case 2:
                                        reach--;
                                        rolled--;
                                        break;
                                    case 3:
                                        // A stop cell makes the simulated move end at s.
                                        reach = s;
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                        // A move ending exactly at trackLength is taken at once.
                        if (reach == board.trackLength) {
                            players[currentPlayer].selected = i;
                            state = 4;
                            finishTurn();
                            return;
                        }
                        // A move that captures is also taken at once.
                        if (capture != 0) {
                            players[currentPlayer].selected = i;
                            state = 4;
                            finishTurn();
                            return;
                        }
                        // Look at the four cells behind the piece for opponents
                        byte behind = players[currentPlayer].piece(i).getCell();
                        for (byte k = 0; k < 4; k++) {
                            if (--behind < 0) {
                                behind = (byte) (board.trackLength - 1);
                            }
                            moveInfo = board.cellInfo(behind);
                            if (moveInfo[0] > 0 && moveInfo[0] < 10 && moveInfo[0] != players[currentPlayer].getId()) {
                                // Without a shield, an opponent close behind makes this piece move
                                // away at once.
                                if (!players[currentPlayer].hasShield()) {
                                    players[currentPlayer].selected = i;
                                    state = 4;
                                    finishTurn();
                                    return;
                                }
                                // With a shield, the overlay is loaded if needed; for a computer
                                // player, this piece is shielded and the item used. The scan then
                                // continues.
                                byte shielded = i;
                                if (shield == null) {
                                    try {
                                        if (variant == 6) {
                                            Image shieldImg = Image.createImage("/hieu-ung-bao-ve.png");
                                            shield = new Sprite(shieldImg, 34, 34);
                                        } else {
                                            Image shieldImg = Image.createImage("/hieu-ung-bao-ve-128.png");
                                            shield = new Sprite(shieldImg, 20, 20);
                                        }
                                    } catch (IOException ignored) {
                                    }
                                }
                                hideMenu();
                                shield.setVisible(true);
                                if (players[currentPlayer].isAuto()) {
                                    players[currentPlayer].setCurrent(shielded);
                                    new Thread(new RedrawTask(this, currentPlayer)).start();
                                    players[currentPlayer].useItem(0);
                                }
                            }
                        }
                        // Keep the piece with the largest effective distance. For example, a 3
                        // that crosses a +2 cell rates 5 and beats a plain 3.
                        if (rolled > bestRoll) {
                            bestRoll = rolled;
                            best = i;
                            rolled = this.diceValue;
                        } else {
                            // On a tie, switch to this piece when the current best is 9 to 19
                            // steps ahead of it. For example, a best piece at step 30 and this one
                            // at step 15 give a gap of 15, so this one is taken.
                            int gap;
                            if (rolled == bestRoll && best != -1 && ((gap = players[currentPlayer].piece(best).getStep()
                                    - players[currentPlayer].piece(i).getStep()) > 8 && gap < 20)) {
                                best = i;
                            }
                        }
                    } else {
                        // A move past trackLength rules the piece out.
                        if (i == players[currentPlayer].selected && best == i) {
                            best = -1;
                        }
                    }
                }
            }
            // If nothing was found and the roll is not a 1 or 6, the turn passes.
            if (best != -1) {
                players[currentPlayer].selected = best;
            } else if (this.diceValue != 6 && this.diceValue != 1) {
                nextPlayer();
                Pacer.pause(150);
                drawFrame();
                state = 1;
                return;
            }
            // With three pieces out, a move that was found is made without trying to enter.
            if (players[currentPlayer].activePieces == 3 && best != -1) {
                state = 4;
                finishTurn();
                return;
            }
            // Without a 1 or 6 no piece can enter, so the chosen move is made.
            if (this.diceValue != 1 && this.diceValue != 6) {
                state = 4;
                finishTurn();
                return;
            }
            // A 1 or 6: try to bring in a new piece, unless the player's own piece holds the start
            // cell.
            switch (players[currentPlayer].getSeat()) {
                case 1: moveInfo = board.cellInfo(board.startOne); break;
                case 2: moveInfo = board.cellInfo(board.startTwo); break;
                case 3: moveInfo = board.cellInfo(0); break;
                case 4: moveInfo = board.cellInfo(board.startFour); break;
            }
            if (moveInfo[0] != players[currentPlayer].getId()) {
                // canEnter decides. After entering, a piece on the start cell is captured, 500 is
                // added, and the computer rolls again through a recursive autoPlay call.
                confirmed = players[currentPlayer].canEnter(board);
                if (confirmed) {
                    players[currentPlayer].enter(board);
                    if (moveInfo[0] > 0 && moveInfo[0] < 10) {
                        sendHome(players[moveInfo[0] - 1], moveInfo[1], players[currentPlayer], -1);
                        players[moveInfo[0] - 1].returnToStable(moveInfo[1], board);
                    }
                    players[currentPlayer].addScore(500);
                    drawFrame();
                    Pacer.pause(200);
                    state = 1;
                    autoPlay();
                    confirmed = false;
                    missedRolls[currentPlayer] = 0;
                    return;
                }
                // Cannot enter, so the chosen move is made.
                state = 4;
                finishTurn();
                return;
            }
            state = 4;
            finishTurn();
            return;
        }
        // No piece out and a 1 or 6: enter without checking canEnter, capture any piece on the
        // start cell, add 500 and roll again.
        switch (players[currentPlayer].getSeat()) {
            case 1: moveInfo = board.cellInfo(board.startOne); break;
            case 2: moveInfo = board.cellInfo(board.startTwo); break;
            case 3: moveInfo = board.cellInfo(0); break;
            case 4: moveInfo = board.cellInfo(board.startFour); break;
        }
        players[currentPlayer].enter(board);
        players[currentPlayer].addScore(500);
        if (moveInfo[0] > 0 && moveInfo[0] < 10) {
            sendHome(players[moveInfo[0] - 1], moveInfo[1], players[currentPlayer], -1);
            players[moveInfo[0] - 1].returnToStable(moveInfo[1], board);
        }
        drawFrame();
        Pacer.pause(200);
        state = 1;
        autoPlay();
        confirmed = false;
        missedRolls[currentPlayer] = 0;
    }

    /**
     * True only while movePiece runs.
     */
    boolean isMoving() {
        return moving;
    }

    byte getVariant() {
        return variant;
    }

    Board getBoard() {
        return board;
    }

    Indicator[] getEffects() {
        return effects;
    }

    Player[] getPlayers() {
        return players;
    }

    /**
     * Null until a shield is first used in this game.
     */
    Sprite getShield() {
        return shield;
    }
}
