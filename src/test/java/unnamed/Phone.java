package unnamed;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The real MIDlet in MicroEmulator's headless mode, booted in a class loader of its own (so a second boot
 * is a restart with fresh statics and the same record stores), driven by key presses on its canvas.
 */
final class Phone {
    static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, FIRE = -20, SOFT_LEFT = -21, SOFT_RIGHT = -22,
            CLEAR = -8;

    final File home;
    private final URLClassLoader loader;
    private final Object midlet;

    /** Boots with the project's JAD and the given extra "Key: value" app properties; record stores live in home. */
    Phone(File home, String... properties) throws Exception {
        this.home = home;
        // This is set before the boot so the emulator's file record stores land in home. The
        // property is JVM-wide, so two phones with different homes cannot run side by side.
        System.setProperty("user.home", home.getPath());
        List<URL> urls = new ArrayList<URL>();
        urls.add(new File("target/classes/").toURI().toURL());
        // The project root is a classpath root as well, so resources named relative to it resolve
        // through this loader.
        urls.add(new File(".").getAbsoluteFile().toURI().toURL());
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            // Only the emulator and jzlib jars are taken from the test classpath; JUnit and the
            // rest stay out of the game's loader.
            if (entry.contains("microemulator") || entry.contains("jzlib")) {
                urls.add(new File(entry).toURI().toURL());
            }
        }
        // The parent is the platform loader, not the application loader, so no game or emulator
        // class on the test classpath is shared. Each Phone therefore gets its own statics, which
        // is what makes a second boot on the same home a restart.
        loader = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader());
        File jad = new File(home, "shs09.jad");
        String text = new String(Files.readAllBytes(new File("emulator/shs09.jad").toPath()), "UTF-8");
        FileWriter out = new FileWriter(jad);
        out.write(text);
        // Each extra property becomes a line of its own after the copied JAD text, so that text is
        // expected to end with a line break.
        for (String property : properties) {
            out.write(property + "\n");
        }
        out.close();
        // Code that looks classes up through the context loader then finds the ones in this
        // loader.
        Thread.currentThread().setContextClassLoader(loader);
        // The MIDlet boots with the project's device, file record stores, the app properties from
        // the JAD written above, and the SDKMIDlet class.
        loader.loadClass("org.microemu.app.Headless").getMethod("main", String[].class).invoke(null,
                (Object) new String[] {"--device", "emulator/device.xml", "--usesystemclassloader", "--rms", "file",
                        "--propertiesjad", jad.getPath(), "com.ea.sdk.SDKMIDlet"});
        midlet = loader.loadClass("org.microemu.MIDletBridge").getMethod("getCurrentMIDlet").invoke(null);
    }

    static File newHome() throws IOException {
        File home = Files.createTempDirectory("shs09").toFile();
        home.deleteOnExit();
        return home;
    }

    Class<?> type(String name) throws ClassNotFoundException {
        // A name without a dot means a game class in package unnamed. The class is initialized in
        // this loader, so its static initializer runs there.
        return Class.forName(name.indexOf('.') < 0 ? "unnamed." + name : name, true, loader);
    }

    /** A static field of a game class, private or not. */
    Object get(String className, String field) throws Exception {
        Field f = type(className).getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    int getInt(String className, String field) throws Exception {
        return ((Number) get(className, field)).intValue();
    }

    /** A field of an object of a game class. */
    static Object field(Object object, String field) throws Exception {
        // The walk goes up through the superclasses because getDeclaredField sees only a class's
        // own fields. The first match from the subclass up wins, so a superclass field hidden by a
        // same-named one cannot be reached.
        for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(field);
                f.setAccessible(true);
                return f.get(object);
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(field);
    }

    /** Calls a method of a game class (static when target is a class name) with the given arguments. */
    Object call(Object target, String method, Object... args) throws Exception {
        Class<?> c = target instanceof String ? type((String) target) : target.getClass();
        for (; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                // Methods match by name and argument count only, and the first one found is
                // called, so overloads with equal counts cannot be told apart. Method.invoke
                // unboxes and widens the arguments, so a Short fits an int parameter.
                if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    // A String target always means a static call, so no method can be called on a
                    // String object this way.
                    return m.invoke(target instanceof String ? null : target, args);
                }
            }
        }
        throw new NoSuchMethodException(method);
    }

    private Object display() throws Exception {
        Object access = loader.loadClass("org.microemu.MIDletBridge")
                .getMethod("getMIDletAccess", loader.loadClass("javax.microedition.midlet.MIDlet")).invoke(null, midlet);
        return loader.loadClass("org.microemu.MIDletAccess").getMethod("getDisplayAccess").invoke(access);
    }

    /** Presses and releases a key as the phone's keypad does, then gives the game a few frames. */
    void press(int keyCode) throws Exception {
        Class<?> displayAccess = loader.loadClass("org.microemu.DisplayAccess");
        Object display = display();
        displayAccess.getMethod("keyPressed", int.class).invoke(display, keyCode);
        displayAccess.getMethod("keyReleased", int.class).invoke(display, keyCode);
        // Every press costs 200 ms, so press(key, n) takes at least 200 × n ms.
        Thread.sleep(200);
    }

    void press(int keyCode, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            press(keyCode);
        }
    }

    interface Check {
        boolean holds() throws Exception;
    }

    /** Waits until the check holds; false after the timeout. */
    boolean waitFor(Check check, long millis) throws Exception {
        // Polls every 50 ms. The check runs once more after the deadline, so a state reached
        // during the last sleep still counts.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (check.holds()) {
                return true;
            }
            Thread.sleep(50);
        }
        return check.holds();
    }

    /** The screen as the canvas paints it now. */
    BufferedImage screenshot() throws Exception {
        // The image is a fixed 240 × 300, the same size as the AWT copy below.
        Object image = loader.loadClass("javax.microedition.lcdui.Image").getMethod("createImage", int.class, int.class)
                .invoke(null, 240, 300);
        Object graphics = image.getClass().getMethod("getGraphics").invoke(image);
        loader.loadClass("org.microemu.DisplayAccess")
                .getMethod("paint", loader.loadClass("javax.microedition.lcdui.Graphics")).invoke(display(), graphics);
        java.awt.Image awt = (java.awt.Image) image.getClass().getMethod("getImage").invoke(image);
        BufferedImage shot = new BufferedImage(240, 300, BufferedImage.TYPE_INT_RGB);
        shot.getGraphics().drawImage(awt, 0, 0, null);
        return shot;
    }

    /** Ends the MIDlet as the phone does when it is closed. */
    void stop() throws Exception {
        Object access = loader.loadClass("org.microemu.MIDletBridge")
                .getMethod("getMIDletAccess", loader.loadClass("javax.microedition.midlet.MIDlet")).invoke(null, midlet);
        // The true argument ends the MIDlet unconditionally.
        loader.loadClass("org.microemu.MIDletAccess").getMethod("destroyApp", boolean.class).invoke(access, true);
    }
}
