/*
 * Paints a white splash with two centred lines of text. A thread started by the constructor waits
 * up to two seconds, then puts a new MenuCanvas on the midlet's display.
 */
package IxreRen;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The flash screen shown when the game starts; after two seconds it brings up the menu.
 */
public class SunnetFlash extends Canvas implements Runnable {

    private static final int SHOW_TIME = 2000;

    /**
     * If another thread clears this, the wait ends early and the menu is not shown from here. run
     * also clears it before switching, so that switch happens at most once.
     */
    public boolean running;
    private SunnetMIDlet midlet;

    public SunnetFlash(SunnetMIDlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        running = true;
        new Thread(this).start();
    }

    protected void paint(Graphics g) {
        g.setColor(0xffffff);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0x000000);
        g.drawString("Cờ cá ngựa", getWidth() / 2, getHeight() / 2, Graphics.BOTTOM | Graphics.HCENTER);
        g.drawString("IxreRen", getWidth() / 2, getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
    }

    public void run() {
        long end = System.currentTimeMillis() + SHOW_TIME;
        // Sleeps in 100 ms steps, so a cleared flag is seen within about a tenth of a second.
        while (running && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
        }
        if (running) {
            running = false;
            midlet.display.setCurrent(new MenuCanvas(midlet, null));
        }
    }
}
