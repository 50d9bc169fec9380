package IxreRen;

import javax.microedition.lcdui.Canvas;

/**
 * Translates the phone's key codes into the actions the menu and the board read.
 */
public final class GameKeys {

    private static GameKeys instance;

    public static GameKeys getInstance() {
        if (instance == null) {
            instance = new GameKeys();
        }
        return instance;
    }

    /**
     * @param keyCode key code from keyPressed
     * @return the action: 221 up, 222 down, 223 left, 224 right, 225 select, -201 left soft key,
     *         -202 right soft key, -203 select (key 5), 204 previous piece (key 4),
     *         205 close the item menu (key 0), 206 next piece (key 6); 0 for any other key
     */
    public int getAction(int keyCode) {
        switch (keyCode) {
            case -1: return 221;
            case -2: return 222;
            case -3: return 223;
            case -4: return 224;
            case -5: return 225;
            case -6: return -201;
            case -7: return -202;
            case Canvas.KEY_NUM5: return -203;
            case Canvas.KEY_NUM4: return 204;
            case Canvas.KEY_NUM0: return 205;
            case Canvas.KEY_NUM6: return 206;
            default: return 0;
        }
    }
}
