package unnamed;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;

/**
 * The dice: rolls, and shows its face beside the player whose turn it is.
 */
public class DiceRoller {

    private final Random random = new Random();
    private Sprite sprite;

    public DiceRoller(byte variant) throws IOException {
        int size = variant == 6 ? 20 : 14;
        sprite = new Sprite(Image.createImage(variant == 6 ? "/xuc-xac.png" : "/xuc-xac-128.png"), size, size);
    }

    /** @return 1..6 */
    public byte roll() {
        return (byte) (random.nextInt(6) + 1);
    }

    /** @return the six given after three rolls with no piece out */
    public byte forceSix() {
        return 6;
    }

    /** Shows face 0..5 (one to six). */
    public void showFace(byte face) {
        sprite.setFrame(face);
    }

    /** Puts the dice beside the seat's stable. */
    public void setPlayer(byte variant, byte seat) {
        short[] xy = Board.placeOnSquare(variant, Board.turns(seat), 9, 3, sprite.getWidth(), sprite.getHeight());
        sprite.setPosition(xy[0], xy[1]);
    }

    public void attach(LayerManager layers) {
        layers.append(sprite);
    }

    public void release() {
        sprite = null;
    }
}
