package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;

import IxreRen.TextRenderer;

/**
 * A player: its seat, its four pieces, its score and the items it keeps (shields and clovers).
 */
public class Player {

    /** Colour of each seat 1..4. */
    static final int[] COLORS = {0, 0xffc080, 0xa0c8ff, 0xa8e8a0, 0xf8e878};
    /** Squares of the stable in seat 3's quarter, one a piece, apart so each can be told. */
    private static final byte[] STABLE_ROW = {7, 7, 8, 8};
    private static final byte[] STABLE_COLUMN = {0, 2, 1, 3};

    /** Pieces on the board that have not finished. */
    public byte activePieces;
    /** The piece chosen to move. */
    public byte selected;
    public int color;

    private final byte seat;
    private final byte id;
    private final byte variant;
    private final boolean auto;
    private final Piece[] pieces = new Piece[4];
    private final byte[] label;
    /** The protected piece, 5 for none. */
    private byte current = 5;
    private byte shields;
    private byte clovers;
    private int score;

    public Player(byte seat, byte id, byte variant, boolean auto) throws IOException {
        this.seat = seat;
        this.id = id;
        this.variant = variant;
        this.auto = auto;
        this.color = COLORS[seat];
        Image image = Image.createImage(variant == 6 ? "/quan.png" : "/quan-128.png");
        for (int i = 0; i < 4; i++) {
            // Each seat owns four frames of the sheet: seat 1 has frames 0..3 and seat 4 has
            // frames 12..15.
            pieces[i] = new Piece(new Sprite(image, Piece.width(variant), Piece.height(variant)), (seat - 1) * 4);
            toStable(i);
        }
        String text = "P" + id;
        label = new byte[text.length()];
        TextRenderer.encode(text, label);
    }

    private void toStable(int i) {
        Piece piece = pieces[i];
        short[] xy = Board.placeOnSquare(variant, Board.turns(seat), STABLE_ROW[i], STABLE_COLUMN[i],
                Piece.width(variant), Piece.height(variant));
        piece.setXY(xy[0], xy[1]);
        // Only the piece is reset here; the board's cell marks and activePieces are left to the
        // caller.
        piece.step = 0;
        piece.cell = -1;
        piece.active = false;
        piece.finished = false;
        piece.setFrame(0);
        piece.setVisible(true);
    }

    /** Keeps the choice on a piece that can still move, where there is one. */
    private void reselect() {
        // Stops as soon as the chosen piece is active and not finished, so a movable choice is
        // kept; when no piece can move, selected ends at 3.
        for (byte i = 0; i < 4 && !(pieces[selected].active && !pieces[selected].finished); i++) {
            selected = i;
        }
    }

    public byte getSeat() {
        return seat;
    }

    public byte getId() {
        return id;
    }

    public boolean isAuto() {
        return auto;
    }

    public Piece piece(int i) {
        return pieces[i];
    }

    public Sprite pieceSprite(int i) {
        return pieces[i].sprite;
    }

    public byte getPosition(int i) {
        return pieces[i].cell;
    }

    public void setCell(int i, int cell) {
        pieces[i].cell = (byte) cell;
    }

    public byte getCurrent() {
        return current;
    }

    public void setCurrent(byte piece) {
        current = piece;
    }

    /** Sends piece i back to the stable. */
    public void returnToStable(int i, Board board) {
        // Only a piece counted by enter() and not yet by finish() lowers the count.
        if (pieces[i].active && !pieces[i].finished) {
            activePieces--;
        }
        toStable(i);
        // A protected piece sent home loses its shield.
        if (current == i) {
            current = 5;
        }
        reselect();
    }

    public void addScore(int points) {
        score += points;
    }

    public int getScore() {
        return score;
    }

    /** Keeps an item taken on the board: kind 5 a shield, 6 a clover. */
    public void keepItem(int kind) {
        if (kind == 5) {
            shields++;
        } else if (kind == 6) {
            clovers++;
        }
    }

    /** @return {shields, clovers} */
    public byte[] getCounts() {
        // A new array on each call, so changing it does not change the counts.
        return new byte[] {shields, clovers};
    }

    /** @return whether a clover is kept, for another roll */
    public boolean hasClover() {
        return clovers > 0;
    }

    /** @return whether a piece waits in the stable */
    public boolean canEnterBoard() {
        for (int i = 0; i < 4; i++) {
            if (!pieces[i].active) {
                return true;
            }
        }
        return false;
    }

    /** @return whether a piece can come out: one waits and none of ours stands on the start cell */
    public boolean canEnter(Board board) {
        // Another player's piece on our start cell does not block entering; only our own does.
        return canEnterBoard() && board.cellInfo(board.startOf(seat))[0] != id;
    }

    /** Brings a piece out of the stable onto the start cell; it becomes the chosen one. */
    public void enter(Board board) {
        // Takes the first waiting piece by index, and does nothing when none waits.
        for (byte i = 0; i < 4; i++) {
            if (!pieces[i].active) {
                int start = board.startOf(seat);
                short[] xy = board.coordAt(start);
                pieces[i].setXY(xy[0], xy[1]);
                pieces[i].active = true;
                pieces[i].step = 1;
                pieces[i].cell = (byte) start;
                // The cell records the player id and the piece index.
                board.markCell(id, i, start);
                activePieces++;
                selected = i;
                return;
            }
        }
    }

    /** Protects the chosen piece. */
    public void protectSelected() {
        current = selected;
    }

    /** Uses a kept item: 0 a shield, 1 a clover. */
    public void useItem(int item) {
        if (item == 0) {
            // Any item other than 0 is taken as a clover.
            shields--;
        } else {
            clovers--;
        }
    }

    public boolean hasShield() {
        return shields > 0;
    }

    /**
     * @return whether piece i on the track can go dice cells on: no piece stands in its way and
     *         none of ours on the cell it reaches
     */
    public boolean canMoveFrom(int i, int dice, Board board) {
        // Cells wrap past the track's end: on a 40-cell track, cell 38 with dice 4 checks cells
        // 39, 0, 1 and 2.
        for (int s = 1; s <= dice; s++) {
            byte[] info = board.cellInfo((pieces[i].cell + s) % board.trackLength);
            // Codes 1..9 are players' pieces. Any of them on a passed cell blocks the move, but on
            // the last cell only our own does, so other players' pieces can be landed on.
            if (info[0] > 0 && info[0] < 10 && (info[0] == id || s < dice)) {
                return false;
            }
        }
        return true;
    }

    /** @return whether the chosen piece can move by dice */
    public boolean canMove(int dice, Board board) {
        Piece piece = pieces[selected];
        // The piece stays on the track: step 37 plus dice 3 on a 40-cell track reaches step 40.
        if (piece.step + dice <= board.trackLength) {
            return canMoveFrom(selected, dice, board);
        }
        // In the home column a piece only climbs one slot: from cell 51 (slot 0) only dice 2 moves
        // it, into slot 1.
        if (piece.step == board.trackLength + 1) {
            return dice < 5 && dice - (piece.cell - 50) == 1 && !board.isOccupied(id, dice - 1);
        }
        // From the cell before its start, dice 1..4 takes the piece into slot dice - 1; any other
        // overshoot cannot move.
        return piece.step == board.trackLength && dice < 5 && board.canPlace(id, dice - 1, -1);
    }

    public void finish(int i) {
        pieces[i].finished = true;
        // Each call lowers activePieces, so call it only once per piece.
        activePieces--;
        reselect();
    }

    /** @return the cell code of the chosen piece */
    public int getSelectedCell() {
        return pieces[selected].cell;
    }

    public boolean hasWon() {
        for (int i = 0; i < 4; i++) {
            if (!pieces[i].finished) {
                return false;
            }
        }
        return true;
    }

    /** A new turn: the shield put on a piece last turn is gone. */
    public void beginTurn() {
        // Setting 5 also ends RedrawTask's loop for this player.
        current = 5;
    }

    public byte[] getLabel() {
        return label;
    }

    public void attach(LayerManager layers) {
        for (int i = 0; i < 4; i++) {
            layers.append(pieces[i].sprite);
        }
    }

    public void release() {
        for (int i = 0; i < 4; i++) {
            // After this, any call that reaches a piece throws NullPointerException.
            pieces[i] = null;
        }
    }
}
