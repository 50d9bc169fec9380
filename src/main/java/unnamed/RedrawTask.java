package unnamed;

import java.util.TimerTask;

import javax.microedition.lcdui.game.Sprite;

/**
 * Animates the shield over a player's protected piece for as long as it is protected.
 */
public class RedrawTask extends TimerTask {

    private final BoardCanvas canvas;
    private final byte playerIndex;

    public RedrawTask(BoardCanvas canvas, byte playerIndex) {
        this.canvas = canvas;
        this.playerIndex = playerIndex;
    }

    public void run() {
        // The array is read once; setting this seat to null in that array ends the loop.
        Player[] players = canvas.getPlayers();
        Sprite shield = canvas.getShield();
        // Runs until the shield is gone, showing a frame every 150 ms and holding its Timer's
        // thread meanwhile.
        while (players[playerIndex] != null && players[playerIndex].getCurrent() != 5) {
            shield.nextFrame();
            Pacer.pause(150);
        }
    }
}
