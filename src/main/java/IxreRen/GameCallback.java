package IxreRen;

/**
 * Told by BackgroundSender when the SMS that buys plays went through.
 */
public interface GameCallback {

    /** Adds the 150 plays that were bought. */
    void addTime();
}
