package unnamed;

/**
 * Paces the board: the pauses between the frames of its animations.
 */
public class Pacer {

    private final BoardCanvas canvas;

    public Pacer(BoardCanvas canvas) {
        this.canvas = canvas;
    }

    public static void pause(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }
}
