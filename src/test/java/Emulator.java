import java.lang.reflect.Field;
import java.util.Vector;
import java.util.concurrent.Callable;

import org.microemu.MIDletBridge;

/**
 * Starts the game in MicroEmulator's window inside the test JVM and reads the game's state. The
 * game's classes live in the emulator's class loader, so their fields are read by reflection.
 */
public class Emulator {
    static Object screen;

    static void start() throws Exception {
        org.microemu.app.Main.main(new String[] {"--rms", "memory", "--resizableDevice", "240", "320", "--appclasspath",
                "target/classes", "iApp"});
        waitFor("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() != null
                && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("iApp"));
        screen = get(MIDletBridge.getCurrentMIDlet().getClass(), null, "Screen");
    }

    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " in scene " + state());
            }
            Thread.sleep(20);
        }
    }

    static Class<?> gameClass(String name) throws Exception {
        return Class.forName(name, true, screen.getClass().getClassLoader());
    }

    static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object get(Class<?> c, Object o, String name) throws Exception {
        return field(c, name).get(o);
    }

    /** A field of the GameScreen, static or not. */
    static Object get(String name) throws Exception {
        return get(screen.getClass(), screen, name);
    }

    static int num(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    static void set(String name, Object value) throws Exception {
        field(screen.getClass(), name).set(screen, value);
    }

    /** A field of a game object, such as a menu or a sprite. */
    static Object get(Object o, String name) throws Exception {
        return get(o.getClass(), o, name);
    }

    static int state() throws Exception {
        return num("screenState");
    }

    static void waitState(int state) throws Exception {
        waitFor("scene " + state, () -> state() == state);
    }

    /** Presses and releases a key the host's way, once the game loop has taken it. */
    static void press(int code) throws Exception {
        walk(code, () -> num("keyCode") == code && !(Boolean) get("keyPending"));
    }

    /** Holds a key until the condition holds. */
    static void walk(int code, Callable<Boolean> until) throws Exception {
        set("keyCode", 0);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        try {
            waitFor("the walk with key " + code, until);
        } finally {
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
        }
    }

    /** Holds a key until the hero stops moving, and returns his map position. */
    static int[] walkToStop(int code) throws Exception {
        int[] last = {-1, -1};
        walk(code, () -> {
            Thread.sleep(400);
            int[] now = {num(hero(), "screenX"), num(hero(), "screenY")};
            boolean still = now[0] == last[0] && now[1] == last[1];
            last[0] = now[0];
            last[1] = now[1];
            return still;
        });
        return last;
    }

    static Object hero() throws Exception {
        return get("player");
    }

    static int num(Object o, String name) throws Exception {
        return ((Number) get(o, name)).intValue();
    }

    static void set(Object o, String name, Object value) throws Exception {
        field(o.getClass(), name).set(o, value);
    }

    /** Starts from the sound prompt and opens the title menu. */
    static void toTitleMenu() throws Exception {
        waitState(82);
        press(-7);
        waitState(101);
        press(-5);
        waitState(104);
    }

    /** Moves a menu's cursor to a row and presses select. */
    static void choose(String menu, int row) throws Exception {
        field(get(menu).getClass(), "cursor").set(get(menu), row);
        press(-5);
    }

    static int variable(String name) throws Exception {
        for (Object v : (Vector<?>) get("variables")) {
            if (get(v, "name").equals(name)) {
                return num(v, "value");
            }
        }
        throw new AssertionError(name);
    }

    static Object actor(int id) throws Exception {
        for (Object a : (Vector<?>) get("actors")) {
            if (num(a, "index") == id) {
                return a;
            }
        }
        return null;
    }

    static String messageText() throws Exception {
        return String.join("", (String[]) get("messageLines"));
    }
}
