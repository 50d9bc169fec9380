package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Markers under the chosen piece and on the square it would reach.
 */
public class PieceMarkers {

    /** The markers now shown. */
    public Sprite[] sprites;
    /** Where each marker stands. */
    public short[][] positions = new short[2][];

    private final Sprite[] one;
    private final Sprite[] two;
    private boolean shown;

    public PieceMarkers(byte variant) throws IOException {
        int size = variant == 6 ? 20 : 14;
        Image image = Image.createImage(variant == 6 ? "/chon.png" : "/chon-128.png");
        two = new Sprite[] {new Sprite(image, size, size), new Sprite(image, size, size)};
        two[1].setFrame(1);
        one = new Sprite[] {two[0]};
        sprites = two;
    }

    public Sprite markerAt(int i) {
        return sprites[i];
    }

    public void clear() {
        shown = false;
    }

    public boolean hasMarkers() {
        return shown;
    }

    /** Marks the player's chosen piece. */
    public void showMoves(byte variant, Player player, Board board) {
        positions[0] = under(variant, player, player.selected);
        sprites = one;
        shown = true;
    }

    /** Marks the player's chosen piece and the square it reaches with the dice. */
    public void showTargets(byte variant, Player player, short dice, Board board) {
        Piece piece = player.piece(player.selected);
        int size = sprites[0].getWidth();
        positions[0] = under(variant, player, player.selected);
        if (piece.getStep() + dice <= board.trackLength) {
            positions[1] = Board.placeOnCell(variant, (piece.getCell() + dice) % board.trackLength, size, size);
        } else {
            positions[1] = Board.placeOnSlot(variant, player.getSeat(), dice - 1, size, size);
        }
        sprites = two;
        shown = true;
    }

    /** Where the marker of a piece stands: over its head (the piece, drawn later, would hide it). */
    private short[] under(byte variant, Player player, int i) {
        Piece piece = player.piece(i);
        int size = sprites[0].getWidth();
        return new short[] {(short) (piece.getX() + (Piece.width(variant) - size) / 2), (short) (piece.getY() - size + 2)};
    }

    public void release() {
        sprites = null;
    }
}
