import static org.junit.Assert.fail;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Starts M in MicroEmulator's headless host, each time with classes of its own so that a test can
 * start the game again, and works it as a player would: keys, taps and the soft commands, through
 * GameCanvas.instance. Names such as "GameCanvas.state" read the game's statics.
 */
final class Phone {

    /**
     * Codes handed straight to keyPressed, so they must match what the game reads for the arrows
     * and fire.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    private final ClassLoader loader;

    Phone(File home) throws Exception {
        this(home, false);
    }

    /**
     * With a home folder the record stores are files there and outlast this phone; without one
     * they are kept in memory. With shortReads each read of a resource stream gives at most half
     * the bytes asked for, as a phone's stream may.
     */
    Phone(File home, boolean shortReads) throws Exception {
        URL[] urls = { //
            M.class.getProtectionDomain().getCodeSource().getLocation(),
            org.microemu.app.Headless.class.getProtectionDomain().getCodeSource().getLocation()
        };
        // The parent skips the class path, so M, the game and Headless load anew in each phone,
        // with fresh statics that this phone alone sees.
        loader = new URLClassLoader(urls, ClassLoader.getSystemClassLoader().getParent()) {
            @Override
            public InputStream getResourceAsStream(String name) {
                InputStream in = super.getResourceAsStream(name);
                // A missing resource stays null, so the game still sees it as missing.
                return !shortReads || in == null ? in : new FilterInputStream(in) {
                    @Override
                    public int read(byte[] b, int off, int len) throws IOException {
                        // Asking 4096 bytes gives at most 2048; a 1-byte request passes unchanged,
                        // so a read still moves on.
                        return super.read(b, off, len > 1 ? len / 2 : len);
                    }
                };
            }
        };
        if (home != null) {
            // Set before main starts, since file record stores live under it; the property stays
            // set for later phones in this JVM.
            System.setProperty("user.home", home.getPath());
        }
        String[] args = {"--usesystemclassloader", "--rms", home == null ? "memory" : "file", "M"};
        // The cast passes args as one argument rather than spreading it as varargs.
        loader.loadClass("org.microemu.app.Headless").getMethod("main", String[].class)
                .invoke(null, (Object) args);
    }

    private Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * Takes "Class.field" with one dot, read from this phone's copy of the class, not the test's.
     */
    Object get(String name) throws Exception {
        String[] parts = name.split("\\.");
        return field(loader.loadClass(parts[0]), parts[1]).get(null);
    }

    /** A field of an object of the game, such as a Slot's. */
    Object get(Object target, String name) throws Exception {
        return field(target.getClass(), name).get(target);
    }

    int num(String name) throws Exception {
        // Through Number, byte, short and int fields all work.
        return ((Number) get(name)).intValue();
    }

    boolean is(String name) throws Exception {
        return (Boolean) get(name);
    }

    void set(String name, Object value) throws Exception {
        String[] parts = name.split("\\.");
        field(loader.loadClass(parts[0]), parts[1]).set(null, value);
    }

    /** Calls a public method of the game by name, on a class ("GameCanvas") or an object. */
    Object call(Object target, String name, Object... args) throws Exception {
        // A String target is a class name for a static call, so a game String can't be a target.
        Class<?> type = target instanceof String ? loader.loadClass((String) target) : target.getClass();
        for (Method method : type.getMethods()) {
            // The first public method with this name and count of arguments wins; primitives
            // arrive boxed and invoke unboxes them.
            if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                return method.invoke(target instanceof String ? null : target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    interface Check {
        boolean holds() throws Exception;
    }

    /** Waits up to 20 s for the check to hold. */
    void until(String what, Check check) throws Exception {
        long end = System.currentTimeMillis() + 20000L;
        while (!check.holds()) {
            if (System.currentTimeMillis() > end) {
                // fail throws, which ends the loop.
                fail("timed out waiting for " + what + " in state " + num("GameCanvas.state"));
            }
            Thread.sleep(5L);
        }
    }

    void untilState(int state) throws Exception {
        // Both must hold; state alone can match while nextState is not yet back at -100.
        until("state " + state, () -> num("GameCanvas.state") == state
                && num("GameCanvas.nextState") == -100);
        // Lets the new state draw before the caller goes on.
        frames();
    }

    /** Waits for two frames to be drawn. */
    void frames() throws Exception {
        // One change could come from a frame already under way; two make sure a whole frame
        // followed the call.
        for (int i = 0; i < 2; i++) {
            int frame = num("GameCanvas.frameCounter");
            until("a frame", () -> num("GameCanvas.frameCounter") != frame);
        }
    }

    /** Waits until the screen takes input: no input pending and no menu slide running. */
    private void idle() throws Exception {
        until("input taken", () -> num("GameCanvas.pendingInput") == 0
                && num("GameCanvas.animStep") == -1);
        frames();
    }

    void key(int code) throws Exception {
        // Before, so the last input is taken; after, so the caller sees this key's effect.
        idle();
        call(get("GameCanvas.instance"), "keyPressed", code);
        idle();
    }

    void tap(int x, int y) throws Exception {
        idle();
        call(get("GameCanvas.instance"), "pointerPressed", x, y);
        idle();
    }

    /** The left or right soft key, as the phone gives it: a command. */
    void soft(boolean left) throws Exception {
        idle();
        Object canvas = get("GameCanvas.instance");
        // No wait afterwards; callers follow with untilState.
        call(canvas, "commandAction", get(canvas, left ? "leftCommand" : "rightCommand"), canvas);
    }

    /** From the language menu: English and no sound, to the main menu. */
    void toMainMenu() throws Exception {
        untilState(0);
        key(FIRE);
        untilState(1);
        soft(false);
        untilState(2);
    }

    /** Moves the menu's slider to the item showing text, selects it and waits for state. */
    void choose(int text, int state) throws Exception {
        byte[] menu = (byte[]) get("GameCanvas.menuData");
        int item = 0;
        // Item i's text sits at byte 5 + 2 * i, so item 2 is byte 9. A text that no item shows
        // runs past the end and throws. Bytes are signed, so text must be under 128.
        while (menu[5 + item * 2] != text) {
            item++;
        }
        // Only DOWN is pressed, so the item must be reachable downward.
        while (num("GameCanvas.selectedIndex") != item) {
            key(DOWN);
        }
        key(FIRE);
        untilState(state);
    }

    /** In the options: opens the option showing text (state), moves by key and selects. */
    void setOption(int text, int state, int key) throws Exception {
        choose(text, state);
        key(key);
        key(FIRE);
        // The options screen is state 6.
        untilState(6);
    }

    /** The bytes of text index in the loaded text set. */
    byte[] text(int index) throws Exception {
        short[] offsets = (short[]) get("GameCanvas.textOffsets");
        byte[] data = (byte[]) get("GameCanvas.textData");
        // Text i runs from offsets[i] up to offsets[i + 1], so index + 1 must exist.
        return java.util.Arrays.copyOfRange(data, offsets[index], offsets[index + 1]);
    }

    byte[] encode(String text) throws Exception {
        return (byte[]) call("GameCanvas", "encodeText", text);
    }

    boolean hasStore(String name) throws Exception {
        String[] stores = (String[]) call("javax.microedition.rms.RecordStore", "listRecordStores");
        // listRecordStores gives null when there are no stores.
        return stores != null && java.util.Arrays.asList(stores).contains(name);
    }

    void stop() throws Exception {
        set("M.stopped", true);
    }
}
