/*
 * Boots the MIDlet in MicroEmulator's headless mode on a daemon thread and gives tests reflective
 * access to it. The constructor writes a copy of game.jad with chosen lines replaced, loads
 * target/classes and the microemulator jars in a new class loader, then waits for GameMidlet's
 * static gameCanvas and keeps it and its gameScreen. get, set and call read a String owner as a
 * class name in that loader and anything else as an instance. press, choose and waitForMenu build
 * on these to send keys and to wait on the screen's fields.
 */
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

// Starts the MIDlet the way MicroEmulator's headless mode does, each time in a class loader of its own
// (a restart: fresh statics, the same record store on disk), and reaches into its classes by name.
public class Phone
{
    /**
     * Positive values are MIDP game actions that keyCode turns into key codes; the negative soft
     * keys are sent as raw key codes.
     */
    public static final int UP = 1, RIGHT = 5, DOWN = 6, FIRE = 8;
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;

    public final ClassLoader loader;
    public final Object canvas;
    public final Object screen;

    public static File newHome() throws Exception
    {
        // Each call makes a new directory under target and points user.home at it, before the
        // emulator that reads it is started.
        File home = Files.createTempDirectory(new File("target").toPath(), "home").toFile();
        System.setProperty("user.home", home.getPath());
        return home;
    }

    public Phone(String... jadLines) throws Exception
    {
        List<String> jad = new ArrayList<String>();
        for (String line : Files.readAllLines(new File("game.jad").toPath())) {
            boolean replaced = false;
            for (String extra : jadLines) {
                // An extra replaces every jad line starting with its key up to and including the
                // colon: ms-highscoreUpload: 0 drops the file's ms-highscoreUpload: line. An extra
                // with no colon gives an empty prefix, which matches and drops every line.
                replaced |= line.startsWith(extra.substring(0, extra.indexOf(':') + 1));
            }
            if (!replaced) {
                jad.add(line);
            }
        }
        // The extras are appended after the kept lines, carrying their own values.
        for (String extra : jadLines) {
            jad.add(extra);
        }
        File jadFile = File.createTempFile("game", ".jad", new File("target"));
        Files.write(jadFile.toPath(), jad);
        List<URL> urls = new ArrayList<URL>();
        urls.add(new File("target/classes").toURI().toURL());
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            if (entry.contains("microemulator")) {
                urls.add(new File(entry).toURI().toURL());
            }
        }
        // With the platform loader as parent, the game and emulator classes are not shared with
        // the test's loader, so each Phone runs its own copies of them.
        loader = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader());
        final Method main = loader.loadClass("org.microemu.app.Headless").getMethod("main", String[].class);
        // A 128 by 128 device, the width MenuTest checks wrapped text against; records are kept in
        // files.
        final String[] args = {"--appclassloader", "system", "--rms", "file", "--resizableDevice", "128", "128", "GameMidlet", "--propertiesjad", jadFile.getPath()};
        Thread emulator = new Thread(() -> {
            try {
                main.invoke(null, (Object) args);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        emulator.setDaemon(true);
        emulator.start();
        // The constructor blocks, for at most waitFor's 20 seconds, until the MIDlet has set its
        // static canvas field.
        waitFor(() -> get("GameMidlet", "gameCanvas") != null);
        canvas = get("GameMidlet", "gameCanvas");
        screen = get(canvas, "gameScreen");
    }

    // a static field of the named class, or a field of the object
    public Object get(Object owner, String name) throws Exception
    {
        Class<?> type = owner instanceof String ? loader.loadClass((String) owner) : owner.getClass();
        // getDeclaredField looks only at the class itself and not at its superclasses, unlike
        // call.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // For a class name the field is read as a static one, with a null receiver.
        return field.get(owner instanceof String ? null : owner);
    }

    public void set(Object owner, String name, Object value) throws Exception
    {
        Class<?> type = owner instanceof String ? loader.loadClass((String) owner) : owner.getClass();
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner instanceof String ? null : owner, value);
    }

    public int number(Object owner, String name) throws Exception
    {
        return ((Number) get(owner, name)).intValue();
    }

    public Object screen(String name) throws Exception
    {
        return get(screen, name);
    }

    public Object call(Object owner, String name, Object... args) throws Exception
    {
        // The class and then each superclass are searched, and the first declared method with the
        // name and the argument count is invoked. Types are not matched, so among overloads of
        // equal arity the first found wins; Method.invoke unboxes an Integer argument for an int
        // parameter.
        for (Class<?> type = owner instanceof String ? loader.loadClass((String) owner) : owner.getClass(); type != null; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                    method.setAccessible(true);
                    return method.invoke(owner instanceof String ? null : owner, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    public String text(int index) throws Exception
    {
        return (String) call("GameCanvas", "getText", index);
    }

    // a game action (UP, DOWN, ...) as the device's key code, or a key code as it is
    public int keyCode(int key) throws Exception
    {
        // Values 1 to 8 go through the canvas's getKeyCode; soft keys and other values pass
        // through unchanged, so RIGHT_SOFT stays -7.
        return key > 0 && key <= FIRE ? (Integer) call(canvas, "getKeyCode", key) : key;
    }

    // presses a key until the game has seen it in a frame or two, then lets it go
    public void press(int key) throws Exception
    {
        // No key is sent while the canvas is hidden or while a menu is shown in a phase other than
        // 1.
        waitFor(() -> (Boolean) call(canvas, "isShown") && (!(Boolean) screen("menuVisible") || ((Number) screen("menuPhase")).intValue() == 1));
        call(canvas, "keyPressed", keyCode(key));
        // The 150 ms hold and the 450 ms pause after release make each press take at least 600 ms.
        Thread.sleep(150);
        call(canvas, "keyReleased", keyCode(key));
        Thread.sleep(450);
    }

    public void hold(int key, long millis) throws Exception
    {
        // Unlike press, hold sends the key at once, without waiting on the canvas or the menu.
        call(canvas, "keyPressed", keyCode(key));
        Thread.sleep(millis);
        call(canvas, "keyReleased", keyCode(key));
    }

    // waits for the title menu, past the logo
    public void waitForMenu() throws Exception
    {
        waitFor(() -> (Boolean) screen("menuVisible") && ((Number) screen("menuPhase")).intValue() == 1);
    }

    // moves the pointer of the menu shown to the item and chooses it
    public void choose(String item) throws Exception
    {
        // At most ten DOWN presses are spent looking for the item, and FIRE follows either way, so
        // an item not reached in ten steps leaves FIRE on whatever is selected.
        for (int i = 0; i < 10 && !item.equals(((String[]) screen("menuItems"))[(Integer) screen("selectedIndex")]); i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    public String[] items() throws Exception
    {
        return (String[]) screen("menuItems");
    }

    public void stop() throws Exception
    {
        call(canvas, "stopRunning");
    }

    public static void waitFor(Callable<Boolean> condition) throws Exception
    {
        long end = System.currentTimeMillis() + 20000;
        // Polls every 20 ms for up to 20 seconds; a null result counts as false, and an exception
        // from the condition ends the wait at once.
        while (!Boolean.TRUE.equals(condition.call())) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }
}
