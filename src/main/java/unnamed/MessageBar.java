package unnamed;

import IxreRen.TextRenderer;

/**
 * The yes/no bar under a question: "Có" or "Không".
 */
public class MessageBar {

    private final byte[] yes = new byte[2];
    private final byte[] no = new byte[5];
    private boolean open;
    private boolean yesSelected = true;

    public MessageBar() {
        TextRenderer.encode("Có", yes);
        TextRenderer.encode("Không", no);
    }

    public void setOpen(boolean open) {
        this.open = open;
    }

    /** Moves the choice to the other answer. */
    public void toggle() {
        yesSelected = !yesSelected;
    }

    /** Chooses "Có" again. */
    public void reset() {
        yesSelected = true;
    }

    public boolean isShowing() {
        return open;
    }

    public boolean isYesSelected() {
        return yesSelected;
    }

    public byte[] yesText() {
        return yes;
    }

    public byte[] noText() {
        return no;
    }
}
