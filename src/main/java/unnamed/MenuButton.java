package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The item menu: the shield on the first row, the clover on the second, each with its count.
 */
public class MenuButton {

    /** Where the counts are written. */
    public int x;
    /** Top of the shield row and of the clover row. */
    public int[] yPositions = new int[2];

    private Sprite sprite;
    private boolean visible;

    public MenuButton() throws IOException {
        sprite = new Sprite(Image.createImage("/menu-vat-pham.png"));
    }

    public void show(byte variant) {
        int left = variant == 6 ? 10 : 6;
        int top = variant == 6 ? 236 : variant == 8 ? 50 : 40;
        sprite.setPosition(left, top);
        x = left + sprite.getWidth() + 2;
        yPositions[0] = top;
        yPositions[1] = top + sprite.getHeight() / 2 + 2;
        visible = true;
    }

    public void hide() {
        visible = false;
    }

    public boolean isVisible() {
        return visible;
    }

    public Sprite getSprite() {
        return sprite;
    }

    public void release() {
        visible = false;
        sprite = null;
    }
}
