import java.io.File;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator, headless and in this process, and plays it with keys. The
 * game's classes live in the MIDlet class loader, so their state is read by reflection.
 */
public final class Emulator {
    public static final int FIRE = -5;
    public static final int UP = -1;
    public static final int DOWN = -2;
    public static final int LEFT = -3;
    public static final int RIGHT = -4;
    public static final int POUND = '#';
    private static boolean started;
    private static Object canvas;

    /**
     * Starts Idol with file record stores under this run's home; the first start in a process
     * begins with none.
     */
    public static void start() throws Exception {
        if (!started) {
            delete(new File(System.getProperty("user.home"), ".microemulator"));
            started = true;
        }
        Headless.main(new String[] {"--rms", "file", "Idol"});
        MIDlet midlet = (MIDlet) MIDletBridge.getCurrentMIDlet();
        canvas = Display.getDisplay(midlet).getCurrent();
    }

    private static void delete(File file) {
        File[] files = file.listFiles();
        for (int i = 0; files != null && i < files.length; ++i) {
            delete(files[i]);
        }
        file.delete();
    }

    public static MIDlet midlet() {
        return (MIDlet) MIDletBridge.getCurrentMIDlet();
    }

    public static Object screen() throws Exception {
        return get(canvas, "scene");
    }

    /** A field of the object, declared in its class or a superclass. */
    public static Object get(Object owner, String name) throws Exception {
        for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner);
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** A field of GameScreen, read between frames. */
    public static Object game(String name) throws Exception {
        synchronized (gameClass("GameCanvas", "lock")) {
            return get(screen(), name);
        }
    }

    public static Object gameClass(String name, String field) throws Exception {
        Field f = screen().getClass().getClassLoader().loadClass(name).getField(field);
        return f.get(null);
    }

    /** The name of GameScreen's state field that is the current screen state, between frames. */
    public static String state() throws Exception {
        synchronized (gameClass("GameCanvas", "lock")) {
            Object screens = game("screens");
            Object current = screens.getClass().getMethod("getState").invoke(screens);
            for (Field field : screen().getClass().getDeclaredFields()) {
                field.setAccessible(true);
                if (field.get(screen()) == current) {
                    return field.getName();
                }
            }
            return null;
        }
    }

    public static void waitFor(String state) throws Exception {
        for (int i = 0; i < 300 && !state.equals(state()); ++i) {
            Thread.sleep(20);
        }
        if (!state.equals(state())) {
            throw new AssertionError("expected " + state + " but was " + state());
        }
    }

    /** Presses each key in turn and waits until the canvas's loop has handed it on. */
    public static void press(int... codes) throws Exception {
        Object lock = gameClass("GameCanvas", "lock");
        for (int code : codes) {
            canvas.getClass().getMethod("keyPressed", int.class).invoke(canvas, code);
            while (!get(canvas, "queueHead").equals(get(canvas, "queueTail"))) {
                Thread.sleep(5);
            }
            synchronized (lock) {
            }
            // The next frame runs what the key left pending.
            Thread.sleep(80);
        }
    }

    /** Browses the title menu to the entry. */
    public static void select(int index) throws Exception {
        for (int i = 0; i < 7 && !game("menuIndex").equals(index); ++i) {
            press(RIGHT);
        }
    }

    /** Holds a key down for a while, then lets it go. */
    public static void hold(int code, long millis) throws Exception {
        canvas.getClass().getMethod("keyPressed", int.class).invoke(canvas, code);
        Thread.sleep(millis);
        canvas.getClass().getMethod("keyReleased", int.class).invoke(canvas, code);
        Thread.sleep(80);
    }

    /** Writes record 1 of the store, as a damaged or restored save. */
    public static void store(String name, byte[] data) throws RecordStoreException {
        RecordStore store = RecordStore.openRecordStore(name, false);
        store.setRecord(1, data, 0, data.length);
        store.closeRecordStore();
    }

    public static int version(String name) throws RecordStoreException {
        RecordStore store = RecordStore.openRecordStore(name, false);
        int version = store.getVersion();
        store.closeRecordStore();
        return version;
    }

    /** Record 1 of the store, or null when there is none. */
    public static byte[] record(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            byte[] data = store.getRecord(1);
            store.closeRecordStore();
            return data;
        } catch (RecordStoreException e) {
            return null;
        }
    }
}
