package IxreRen;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * The phone for tests: MicroEmulator 2.0.4 headless and in-process, as org.microemu.app.Headless runs it, the
 * MIDlet loaded by the system class loader (the test's own classes). One phone at a time: starting one destroys
 * the MIDlet of the one before (destroyApp(true)), as the phone does.
 */
public final class Phone {
    public static final String MIDLET = "IxreRen.SunnetMIDlet";
    /** MicroEmulator's key codes; digits are '0'..'9' (48..57), '*' 42, '#' 35. */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT1 = -6, SOFT2 = -7;

    private final Common common;
    private final MIDlet midlet;
    private final Vector<String> requests = new Vector<String>();
    private volatile boolean destroyed;

    /**
     * A fresh phone: empty record stores in memory, the SMS stand-in emptied and unpaid, a screen of width x height
     * (MicroEmulator's resizable device: a Canvas in full screen mode gets all of it; any other Displayable, like
     * a Form or a Canvas not in full screen mode, gets 176x176 whatever the size, as in the window).
     */
    public static Phone start(int width, int height) {
        try {
            // Headless keeps its Common in a private field; reading it runs the emulator without a
            // window.
            Field f = Headless.class.getDeclaredField("emulator");
            f.setAccessible(true);
            Common common = (Common) f.get(new Headless()); // the headless EmulatorContext: no window
            // The system class loader makes the MIDlet's classes the test's own. Record stores
            // live in memory: each start() gives empty ones, while restart() keeps them.
            common.initParams(new ArrayList<String>(Arrays.asList("--usesystemclassloader", "--rms", "memory",
                    "--resizableDevice", "" + width, "" + height, MIDLET)), null, J2SEDevice.class);
            // The SMS Connection's sent list and paid flag are static, so they are reset for each
            // phone.
            org.microemu.cldc.sms.Connection.SENT.removeAllElements();
            org.microemu.cldc.sms.Connection.setPaid(false);
            return new Phone(common);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A fresh phone of 176x220, the size of MicroEmulator's default device. */
    public static Phone start() {
        return start(176, 220);
    }

    private Phone(final Common common) {
        this.common = common;
        // Records platformRequest and notifyDestroyed, then forwards every call to the emulator
        // unchanged.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { MicroEmulator.class }, (proxy, m, a) -> {
                    if (m.getName().equals("platformRequest")) {
                        requests.add((String) a[0]);
                    } else if (m.getName().equals("notifyDestroyed")) {
                        destroyed = true;
                    }
                    return m.invoke(common, a);
                }));
        common.initMIDlet(true); // destroys the MIDlet running now, if any, then starts ours
        midlet = MIDletBridge.getCurrentMIDlet();
        // Compared by name, so a launcher screen or any other MIDlet fails here.
        if (midlet == null || !midlet.getClass().getName().equals(MIDLET)) {
            throw new AssertionError("the MIDlet did not start (see the log above)");
        }
    }

    /** Quits the MIDlet (destroyApp(true) unless it called notifyDestroyed), starts it again: same record stores. */
    public Phone restart() {
        return new Phone(common);
    }

    public MIDlet midlet() {
        return midlet;
    }

    /** The Displayable the phone shows now (after notifyDestroyed: MicroEmulator's launcher list). */
    public Object current() {
        DisplayAccess d = display();
        return d == null ? null : d.getCurrent();
    }

    /** Whether the MIDlet called notifyDestroyed(). MicroEmulator then shows its launcher; the JVM keeps running. */
    public boolean destroyed() {
        return destroyed;
    }

    /** The URLs the MIDlet passed to platformRequest, oldest first (MicroEmulator answers false: nothing opens). */
    public List<String> requests() {
        return new ArrayList<String>(requests);
    }

    /**
     * Presses keys one after another through MicroEmulator's key path (J2SEInputMethod, as the window's keyboard),
     * each held 100 ms. Returns once the phone handled each: on a GameCanvas, once its loop read the press in
     * getKeyStates() (latched there until read) and had a poll to see it released (up to 2 s).
     */
    public void press(int... keyCodes) {
        for (int key : keyCodes) {
            J2SEButton button = button(key);
            J2SEInputMethod im = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
            // '\0' is a key press with no character.
            im.buttonPressed(button, '\0');
            pause(100);
            im.buttonReleased(button, '\0'); // MicroEmulator delivers the release 50 ms later
            // The 60 ms pause covers the release arriving 50 ms later.
            pause(60);
            Object now = current();
            if (now instanceof GameCanvas) {
                // The game action's bit as getKeyStates() reports it: UP, action 1, gives bit 2.
                int bit = 1 << ((GameCanvas) now).getGameAction(key);
                // A field of the emulator's GameCanvas, cleared when the loop reads it.
                waitFor(() -> ((Integer) get(now, "latchedKeyState") & bit) == 0, 2000);
                pause(100); // one more poll of the loop to see the key up
            }
            sync();
        }
    }

    /** Types text into the focused TextField, a character at a time, through MicroEmulator's input method. */
    public void type(String text) {
        J2SEInputMethod im = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        // Any button works, because the character passed carries the text.
        J2SEButton any = button('0');
        for (char c : text.toCharArray()) {
            im.buttonPressed(any, c);
            im.buttonReleased(any, c);
        }
        pause(60);
        sync();
    }

    /** Runs the Command so labelled on the Displayable shown, as its soft key or menu entry does (on this thread). */
    public void command(String label) throws ReflectiveOperationException {
        Displayable d = (Displayable) current();
        // getCommands is not public, so it is reached by reflection.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object c : (Vector<?>) commands.invoke(d)) {
            if (((Command) c).getLabel().equals(label)) {
                // Runs on the calling thread, not the event thread; sync() then drains whatever it
                // queued.
                display().commandAction((Command) c, d);
                sync();
                return;
            }
        }
        throw new AssertionError("no command '" + label + "' on " + d);
    }

    /**
     * Taps a CustomItem: pointerPressed(1, 1) then pointerReleased(1, 1) on the phone's event thread, as a touch
     * screen would. MicroEmulator 2.0.4 itself never reaches a CustomItem: it is not focusable there, Select on a
     * Form only runs a focused Item's default command, and the Form drops pointer events.
     */
    public void tap(CustomItem item) throws ReflectiveOperationException {
        for (String name : new String[] { "pointerPressed", "pointerReleased" }) {
            Method m = CustomItem.class.getDeclaredMethod(name, int.class, int.class);
            m.setAccessible(true);
            // Both events queue on the event thread in order, pressed before released.
            display().getDisplay().callSerially(() -> {
                try {
                    m.invoke(item, 1, 1);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            });
        }
        sync();
    }

    /** Waits until the phone's event thread has handled every key, paint and callSerially queued so far. */
    public void sync() {
        CountDownLatch done = new CountDownLatch(1);
        if (display() != null) {
            // callSerially runs after everything queued before it, so the latch falling means the
            // queue is drained up to here. After 5 s the wait gives up without failing.
            display().getDisplay().callSerially(done::countDown);
            waitFor(() -> done.getCount() == 0, 5000);
        }
    }

    public interface Check {
        boolean ok() throws Exception;
    }

    /** Polls every 20 ms until the check holds (true) or the time is up (false). */
    public static boolean waitFor(Check check, long timeoutMillis) {
        // The check runs at least once, even with a zero timeout.
        for (long end = System.currentTimeMillis() + timeoutMillis; ; pause(20)) {
            try {
                if (check.ok()) {
                    return true;
                }
            } catch (Exception e) { // not yet
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
        }
    }

    /** Waits until the phone shows the menu (after the flash screen, a quit game, a form); returns it. */
    public MenuCanvas menu() {
        MenuCanvas menu = waitFor(MenuCanvas.class, 5000);
        if (menu == null) {
            throw new AssertionError("the menu does not show");
        }
        return menu;
    }

    /** Waits until the phone shows an instance of type; returns it, or null when the time is up. */
    public <T> T waitFor(Class<T> type, long timeoutMillis) {
        return waitFor(() -> type.isInstance(current()), timeoutMillis) ? type.cast(current()) : null;
    }

    /** Reads a field of any access, declared on the object's class or a superclass. */
    public static Object get(Object o, String name) throws ReflectiveOperationException {
        // Walks up to Object; the NoSuchFieldException from the last class is thrown.
        for (Class<?> c = o.getClass(); ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) {
                    throw e;
                }
            }
        }
    }

    private static DisplayAccess display() {
        // Null when no MIDlet is running.
        return MIDletBridge.getMIDletAccess() == null ? null : MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    private static J2SEButton button(int keyCode) {
        for (Object b : DeviceFactory.getDevice().getButtons()) {
            if (((J2SEButton) b).getKeyCode() == keyCode) {
                return (J2SEButton) b;
            }
        }
        throw new IllegalArgumentException("the phone has no key " + keyCode);
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can still see it.
            Thread.currentThread().interrupt();
        }
    }
}
