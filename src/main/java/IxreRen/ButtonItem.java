package IxreRen;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;

/**
 * The help form's button: Select on it shows the next hint.
 * It is a choice group of one entry, the kind of item the phone (MicroEmulator) lets a user
 * focus and press on a form; pressing it never ticks the entry.
 */
public class ButtonItem extends ChoiceGroup {

    public ButtonItem(String label) {
        super(null, Choice.MULTIPLE, new String[] {label}, null);
    }

    /** The entry was pressed: the next hint instead of a tick. */
    public void setSelectedIndex(int index, boolean selected) {
        SunnetMIDlet.nextText();
    }
}
