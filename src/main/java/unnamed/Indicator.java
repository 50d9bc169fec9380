package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A board item (cell code 10 + n): the item on its cell and the effect shown when it is taken.
 * Kinds: 0 cake, 1 pill, 2 spikes, 3 cannon, 4 skull, 5 shield, 6 clover.
 */
public class Indicator {

    private static final int EFFECT_TIME = 1500;

    /** Whether the effect plays. */
    public boolean active;

    private final int n;
    private Sprite sprite;
    private Sprite effect;
    private boolean showing;
    private int x, y;
    private long started;

    public Indicator(int n) throws IOException {
        this.n = n;
        effect = new Sprite(Image.createImage("/hieu-ung-vat-pham.png"), 22, 20);
    }

    /** Puts the item of a kind on a free track cell. */
    void place(Board board, byte variant, int cell, byte kind) throws IOException {
        // Made once, on the first placement, in the size of the layout then in use; later
        // placements keep that sheet.
        if (sprite == null) {
            int size = variant == 6 ? 20 : 14;
            sprite = new Sprite(Image.createImage(variant == 6 ? "/vat-pham.png" : "/vat-pham-128.png"), size, size);
        }
        short[] xy = Board.placeOnCell(variant, cell, sprite.getWidth(), sprite.getHeight());
        x = xy[0];
        y = xy[1];
        sprite.setFrame(kind);
        effect.setFrame(kind);
        // Centres the effect over the item: a 14x14 item under a 22x20 effect puts the effect 4
        // left and 3 up.
        effect.setPosition(x + (sprite.getWidth() - effect.getWidth()) / 2, y + (sprite.getHeight() - effect.getHeight()) / 2);
        // Item codes start at 10, so a cell holding an item never passes for a player's piece.
        board.markCell(10 + n, kind, cell);
        showing = true;
    }

    /** The item was taken: it leaves the board, its effect will be the kind's. */
    public void setEffect(int kind) {
        // Unlike start(), this leaves active and the start time as they were.
        showing = false;
        effect.setFrame(kind);
    }

    /** The item was taken: it leaves the board and its effect plays. */
    public void start() {
        showing = false;
        active = true;
        started = System.currentTimeMillis();
    }

    /** @return whether the effect still plays; it stops after a moment */
    public boolean isPlaying() {
        // Recomputed on every call: false from 1500 ms after start() onwards.
        active = System.currentTimeMillis() - started < EFFECT_TIME;
        return active;
    }

    public Sprite getEffectSprite() {
        return effect;
    }

    /** @return whether the item stands on the board */
    public boolean isShowing() {
        return showing;
    }

    public Sprite getSprite() {
        return sprite;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public void release() {
        showing = false;
        sprite = null;
        effect = null;
    }
}
