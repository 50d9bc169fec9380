package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.TiledLayer;

/**
 * The board drawn under the pieces: the track in two alternating tiles, each seat's start cell
 * and home column in its colour, its stable in a paler one, the centre.
 * Tiles: 1 and 2 track, 3..6 seat 1..4, 7..10 stable of seat 1..4, 11 centre.
 */
public class Backdrop {

    private TiledLayer layer;

    public Backdrop(byte variant) throws IOException {
        int size = Board.squareSize(variant);
        String tiles = variant == 6 ? "/o.png" : variant == 8 ? "/o-176.png" : "/o-128.png";
        layer = new TiledLayer(11, 11, Image.createImage(tiles), size, size);
        short[] origin = Board.placeOnSquare(variant, 0, 0, 0, size, size);
        layer.setPosition(origin[0], origin[1]);
        for (int quarter = 0; quarter < 4; quarter++) {
            int seat = (quarter + 2) % 4 + 1;
            for (int row = 7; row < 11; row++) {
                for (int column = 0; column < 4; column++) {
                    setTile(Board.placeOnSquare(variant, quarter, row, column, size, size), size, 6 + seat);
                }
            }
            for (int slot = 0; slot < 4; slot++) {
                setTile(Board.placeOnSlot(variant, seat, slot, size, size), size, 2 + seat);
            }
            setTile(Board.placeOnCell(variant, quarter * 10, size, size), size, 2 + seat);
            for (int cell = quarter * 10 + 1; cell < quarter * 10 + 10; cell++) {
                setTile(Board.placeOnCell(variant, cell, size, size), size, 1 + cell % 2);
            }
        }
        layer.setCell(5, 5, 11);
    }

    private void setTile(short[] xy, int size, int tile) {
        layer.setCell((xy[0] - layer.getX()) / size, (xy[1] - layer.getY()) / size, tile);
    }

    public Layer getLayer() {
        return layer;
    }

    public void release() {
        layer = null;
    }
}
