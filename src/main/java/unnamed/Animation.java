/*
 * Wraps a Sprite cut into frames from one PNG. It starts hidden, and its visibility doubles as the
 * alive flag: isAlive stays false until setVisible(true) and turns false again after
 * setVisible(false).
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A short animation played over the board, frame by frame.
 */
public class Animation {

    private final Sprite sprite;

    public Animation(String png, int frameWidth, int frameHeight) throws IOException {
        // A missing or unreadable image makes the constructor throw IOException.
        sprite = new Sprite(Image.createImage(png), frameWidth, frameHeight);
        sprite.setVisible(false);
    }

    public void place(int x, int y) {
        sprite.setPosition(x, y);
    }

    public void setVisible(boolean visible) {
        sprite.setVisible(visible);
    }

    public void setFrame(int frame) {
        sprite.setFrame(frame);
    }

    public void nextFrame() {
        // Sprite.nextFrame wraps from the last frame back to the first.
        sprite.nextFrame();
    }

    public int getFrame() {
        return sprite.getFrame();
    }

    /** @return whether it still plays */
    public boolean isAlive() {
        return sprite.isVisible();
    }

    public void paint(Graphics g) {
        sprite.paint(g);
    }
}
