import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game as the phone host does: MicroEmulator starts the MIDlet Main headless and loads
 * its classes through its own class loader, so the game is reached by reflection. A watcher
 * records every state the canvas passes through.
 */
final class Emu {

    /** Game key codes after the canvas's own normalisation. */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static final List<Integer> states = new ArrayList<Integer>();
    static final List<Long> stateTimes = new ArrayList<Long>();
    private static MIDlet midlet;
    private static volatile int generation;

    private Emu() {
    }

    /** Starts the MIDlet unless it runs already, and waits until the logos are over. */
    static synchronized void launch() {
        if (running()) {
            return;
        }
        if (midlet != null && MIDletBridge.getCurrentMIDlet() == midlet) {
            call(midlet.getClass(), "quit");
        }
        final int mine;
        synchronized (states) {
            mine = ++generation;
            states.clear();
            stateTimes.clear();
        }
        Headless.main(new String[] {"--device", "org/microemu/device/large/device.xml", "Main"});
        waitFor("the canvas", () -> {
            MIDlet m = MIDletBridge.getCurrentMIDlet();
            return m != null && m != midlet && m.getClass().getName().equals("Main")
                    && get(m.getClass(), "instance") != null;
        });
        midlet = MIDletBridge.getCurrentMIDlet();
        final Object game = canvas();
        Thread watcher = new Thread(() -> {
            int last = Integer.MIN_VALUE;
            while (generation == mine) {
                int now = ((Number) get(game, "state")).intValue();
                synchronized (states) {
                    if (now != last && generation == mine) {
                        states.add(now);
                        stateTimes.add(System.currentTimeMillis());
                    }
                }
                last = now;
                sleep(5);
            }
        });
        watcher.setDaemon(true);
        watcher.start();
        waitFor("the sound prompt", () -> state() != 1 && states.size() > 1);
    }

    /** Ends the running MIDlet, if any, and starts a new one. */
    static void fresh() {
        if (running()) {
            call(midlet.getClass(), "quit");
        }
        launch();
    }

    static boolean running() {
        return midlet != null && MIDletBridge.getCurrentMIDlet() == midlet
                && ((Thread) get(canvas(), "gameThread")).isAlive();
    }

    /** Loads a screen the way the menus do: from a quiet state, through loadTarget and beginLoad. */
    static void load(int target) {
        launch();
        int now = state();
        if (now == 17) {
            // a message is closed first, as a player would, so that its timer is not left running
            key(SELECT);
            now = state();
        }
        if (now != 3 && now != 4 && now != 6 && now != 7 && now != 10 && now != 11 && now != 12) {
            call(canvas(), "pauseGame");
            sleep(200);
        }
        set(canvas(), "loadTarget", target);
        call(canvas(), "beginLoad");
        waitState(target);
    }

    /** A new board on the map with the human playing the character; waits for the camera. */
    static void board(int map, int character) {
        launch();
        set(canvas(), "selectedMap", map);
        set(canvas(), "selectedPlayer", character);
        load(9);
        waitFor("the camera", () -> (Boolean) get(get(canvas(), "gameMap"), "arrived"));
    }

    static Object player(int index) {
        return ((Object[]) get(canvas(), "players"))[index];
    }

    static int num(Object target, String name) {
        return ((Number) get(target, name)).intValue();
    }

    /** Pixel position {x, y} of the first road cell of the tile type on the loaded map. */
    static int[] tile(int type, int skip) {
        Object map = get(canvas(), "gameMap");
        for (int y = 0; y < 640; y += 32) {
            for (int x = 0; x < 640; x += 32) {
                if ((Integer) call(map, "tileTypeAt", x, y) == type && skip-- == 0) {
                    return new int[] {x, y};
                }
            }
        }
        throw new AssertionError("no tile of type " + type);
    }

    /**
     * Makes the player at index the current one, standing at the end of a walk on the cell, so
     * that the next frame resolves the landing.
     */
    static void landOn(int index, int[] cell) {
        Object p = player(index);
        set(canvas(), "currentPlayer", index);
        set(p, "turnDone", false);
        set(p, "stepsLeft", 0);
        set(p, "posX", cell[0]);
        set(p, "posY", cell[1]);
        call(canvas(), "setPlayerFrame", p, num(p, "direction") + 4);
    }

    /** Records a plot on the cell as owned by the layer, as buyLand does, without a turn. */
    static Object own(int layer, int[] cell) {
        Object map = get(canvas(), "gameMap");
        Object record = make("LandRecord");
        set(record, "landType", call(map, "tileTypeAt", cell[0], cell[1]));
        set(record, "landId", call(map, "landIdAt", cell[0], cell[1]));
        set(record, "owner", layer);
        set(record, "x", cell[0]);
        set(record, "y", cell[1]);
        set(record, "sprite", get(canvas(), "buildingSprite"));
        ((java.util.Vector<Object>) get(canvas(), "landRecords")).addElement(record);
        return record;
    }

    /** Number of cards of the type that the player holds. */
    static int cards(Object player, int type) {
        for (Object point : (java.util.Vector<?>) get(player, "cards")) {
            if (num(point, "x") == type) {
                return num(point, "y");
            }
        }
        return 0;
    }

    static MIDlet midlet() {
        return midlet;
    }

    static Object canvas() {
        return get(midlet.getClass(), "instance");
    }

    static Class<?> type(String name) {
        try {
            return Class.forName(name, true, midlet.getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A new game object, through the constructor of the class that takes that many arguments. */
    static Object make(String name, Object... args) {
        for (java.lang.reflect.Constructor<?> c : type(name).getDeclaredConstructors()) {
            if (c.getParameterTypes().length == args.length) {
                c.setAccessible(true);
                try {
                    return c.newInstance(args);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException(name);
    }

    static int state() {
        return ((Number) get(canvas(), "state")).intValue();
    }

    static void key(int code) {
        call(canvas(), "keyPressed", code);
    }

    static void keys(int... codes) {
        for (int code : codes) {
            key(code);
        }
    }

    /** Reads a field of an object, or a static field when target is a Class. */
    static Object get(Object target, String name) {
        try {
            return field(target, name).get(target instanceof Class ? null : target);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static void set(Object target, String name, Object value) {
        try {
            Field f = field(target, name);
            Class<?> t = f.getType();
            if (value instanceof Integer && t == byte.class) {
                value = (byte) (int) (Integer) value;
            }
            f.set(target instanceof Class ? null : target, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field field(Object target, String name) {
        for (Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new IllegalArgumentException(name);
    }

    /** Calls the method of that name and argument count; a Class target calls a static one. */
    static Object call(Object target, String name, Object... args) {
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        for (Method m : c.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                try {
                    return m.invoke(target instanceof Class ? null : target, args);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    throw new IllegalStateException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException(name);
    }

    interface Check {
        boolean ok() throws Exception;
    }

    static void waitFor(String what, Check check) {
        waitFor(what, 20000, check);
    }

    static void waitFor(String what, long timeout, Check check) {
        long end = System.currentTimeMillis() + timeout;
        while (true) {
            try {
                if (check.ok()) {
                    return;
                }
            } catch (Exception e) {
                // not there yet
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(10);
        }
    }

    static void waitState(int wanted) {
        waitFor("state " + wanted + " (now " + state() + ")", () -> state() == wanted);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
