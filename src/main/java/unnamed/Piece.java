package unnamed;

import javax.microedition.lcdui.game.Sprite;

/**
 * One of a player's four pieces: how far it went, where it stands and its sprite.
 */
public class Piece {

    /** 0 in the stable, 1..40 on the track (40: the cell before its start), 41 in the home column. */
    byte step;
    /** Track cell 0..39, or 51..54 for slot 0..3 of the home column, -1 in the stable. */
    byte cell = -1;
    boolean active;
    boolean finished;
    final Sprite sprite;
    /** The sprite's frames for this piece's seat start here; each seat has four. */
    private final int firstFrame;
    private int x, y;

    Piece(Sprite sprite, int firstFrame) {
        this.sprite = sprite;
        this.firstFrame = firstFrame;
        // A new piece shows its seat's first frame.
        sprite.setFrame(firstFrame);
    }

    /** Piece sprite width in a layout. */
    static int width(byte variant) {
        return variant == 6 ? 20 : 14;
    }

    /** Piece sprite height in a layout. */
    static int height(byte variant) {
        return variant == 6 ? 27 : 20;
    }

    public byte getStep() {
        return step;
    }

    public void setStep(byte step) {
        this.step = step;
    }

    public byte getCell() {
        return cell;
    }

    /** Sets the cell code: 51..54 for the slots of the home column. */
    public void setCell(byte cell) {
        this.cell = cell;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public void setXY(int x, int y) {
        this.x = x;
        this.y = y;
        // Keeps the stored position and the sprite's position together, so move a piece only
        // through here.
        sprite.setPosition(x, y);
    }

    public boolean isActive() {
        return active;
    }

    public boolean isFinished() {
        return finished;
    }

    /** Shows or hides the piece. */
    public void setVisible(boolean visible) {
        sprite.setVisible(visible);
    }

    /** Shows frame 0..3 of the piece. */
    public void setFrame(int frame) {
        // frame must stay in 0..3, or another seat's frames show: for seat 3 (firstFrame 8), frame
        // 2 shows sprite frame 10.
        sprite.setFrame(firstFrame + frame);
    }
}
