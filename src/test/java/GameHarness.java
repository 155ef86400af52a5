import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Enumeration;
import java.util.Map;
import java.util.TreeMap;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs the packaged MIDlet (target/diner2.jar) in MicroEmulator, in this JVM, and drives it the
 * way a player does: commands on the trial form, keys and taps on the canvas. The game's classes
 * are loaded by MicroEmulator's own class loader, so its state is read by reflection.
 */
final class GameHarness {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static DisplayAccess display;
    /** The MIDlet launched last: its classes are still read once it has ended. */
    private static MIDlet midlet;

    /** Starts the MIDlet with the shipped app properties changed by pairs of key, value. */
    static void launch(boolean freshStore, String... properties) throws Exception {
        File home = new File(System.getProperty("user.home"));
        if (freshStore) {
            delete(new File(home, ".microemulator"));
        }
        Map<String, String> changes = new TreeMap<String, String>();
        for (int i = 0; i < properties.length; i += 2) {
            changes.put(properties[i], properties[i + 1]);
        }
        File jar = jarWith(changes);
        org.microemu.app.Headless.main(new String[] {"--rms", "file", "--resizableDevice", "240", "400", jar.getPath()});
        midlet = MIDletBridge.getCurrentMIDlet();
        display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        sync();
    }

    /** Presses Start on the trial form, then waits for the game canvas. */
    static void startFromTrialForm() throws Exception {
        Object session = get(midletClass(), "session");
        command(get(session, "startCommand"), (Displayable) get(session, "trialForm"));
        waitFor("the game canvas", new Condition() {
            public boolean holds() throws Exception {
                return display.getCurrent() instanceof javax.microedition.lcdui.Canvas;
            }
        });
    }

    /** From the trial form through the sound question, the intro and its slides to the main menu. */
    static void toMainMenu() throws Exception {
        startFromTrialForm();
        waitFor("the sound question", new Condition() {
            public boolean holds() throws Exception {
                return gameInt("gameMode") == 0 && gameInt("currentScreen") == 3;
            }
        });
        key(DOWN);
        key(LEFT_SOFT);
        throughIntro();
    }

    /** After the sound question's answer: FIRE through the intro and its slides to the main menu. */
    static void throughIntro() throws Exception {
        while (!screen(1, 0).holds()) {
            key(FIRE);
            Thread.sleep(200);
        }
        sync();
    }

    /** From the main menu: Play, the trial's info screen, level select, then the level's start screen. */
    static void toLevelStart() throws Exception {
        key(FIRE);
        if (gameInt("currentScreen") == 19) {
            key(FIRE);
        }
        waitFor("level select", screen(1, 13));
        key(FIRE);
        waitFor("the level start screen", screen(2, 1));
    }

    /**
     * Launches afresh with the given app properties and plays the level, as a player who has
     * passed the ones before it.
     */
    static void toPlay(int level, String... properties) throws Exception {
        launch(true, properties);
        toMainMenu();
        setGame("unlockedLevel", level);
        toLevelStart();
        key(FIRE);
        waitFor("play", screen(2, 0));
    }

    /** The module (gameMode) and its screen (currentScreen) the game shows. */
    static Condition screen(final int gameMode, final int currentScreen) {
        return new Condition() {
            public boolean holds() throws Exception {
                return gameInt("gameMode") == gameMode && gameInt("currentScreen") == currentScreen;
            }
        };
    }

    static void command(Object command, Displayable on) throws Exception {
        display.commandAction((javax.microedition.lcdui.Command) command, on);
        sync();
    }

    static void key(int code) throws Exception {
        afterFrame();
        display.keyPressed(code);
        display.keyReleased(code);
        sync();
        frames(2);
    }

    static void tap(int x, int y) throws Exception {
        afterFrame();
        display.pointerPressed(x, y);
        display.pointerReleased(x, y);
        sync();
        frames(2);
    }

    /**
     * A finger on the screen for a few frames. Screens that read the tap in the game loop see it
     * only while the finger is down: the release clears it.
     */
    static void touch(int x, int y) throws Exception {
        afterFrame();
        display.pointerPressed(x, y);
        sync();
        frames(2);
        display.pointerReleased(x, y);
        sync();
        frames(2);
    }

    /**
     * A screen seen changing may still be in its frame, which ends by clearing the keys: input
     * waits for the next frame to begin, unless the loop is stopped.
     */
    private static void afterFrame() throws Exception {
        if (game("loopOwner") != null) {
            frames(1);
        }
    }

    /** Waits for the game loop to start this many frames (each begins by stamping lastTickTime). */
    static void frames(int count) throws Exception {
        long end = System.currentTimeMillis() + 3000;
        long seen = ((Number) game("lastTickTime")).longValue();
        while (count > 0 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            long now = ((Number) game("lastTickTime")).longValue();
            if (now != seen) {
                seen = now;
                count--;
            }
        }
        Thread.sleep(20);
    }

    /** A copy of the display as drawn once the input and paints queued before it are handled. */
    static BufferedImage screenshot() throws Exception {
        sync();
        java.awt.Image image = ((J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage()).getImage();
        BufferedImage copy = new BufferedImage(240, 400, BufferedImage.TYPE_INT_RGB);
        copy.getGraphics().drawImage(image, 0, 0, null);
        return copy;
    }

    /** Waits until every input and paint queued before it has been handled. */
    static void sync() throws Exception {
        final Object done = new Object();
        final boolean[] ran = new boolean[1];
        display.getDisplay().callSerially(new Runnable() {
            public void run() {
                synchronized (done) {
                    ran[0] = true;
                    done.notifyAll();
                }
            }
        });
        synchronized (done) {
            long end = System.currentTimeMillis() + 5000;
            while (!ran[0] && System.currentTimeMillis() < end) {
                done.wait(100);
            }
        }
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }

    static Class<?> gameClass(String name) throws Exception {
        return midlet.getClass().getClassLoader().loadClass(name);
    }

    static Class<?> midletClass() {
        return midlet.getClass();
    }

    static Object game(String field) throws Exception {
        return get(gameClass("GameScreen"), field);
    }

    static int gameInt(String field) throws Exception {
        return ((Number) game(field)).intValue();
    }

    static void setGame(String field, Object value) throws Exception {
        set(gameClass("GameScreen"), field, value);
    }

    /** A field of an object, or a static field when target is a Class. */
    static Object get(Object target, String name) throws Exception {
        return field(target, name).get(target instanceof Class ? null : target);
    }

    static void set(Object target, String name, Object value) throws Exception {
        field(target, name).set(target instanceof Class ? null : target, value);
    }

    private static Field field(Object target, String name) throws Exception {
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static File jarWith(Map<String, String> changes) throws Exception {
        File jar = new File("target/diner2.jar");
        if (changes.isEmpty()) {
            return jar;
        }
        Manifest manifest;
        InputStream in = new FileInputStream("src/main/midlet/MANIFEST.MF");
        try {
            manifest = new Manifest(in);
        } finally {
            in.close();
        }
        // Without a version the main attributes are not written at all.
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        for (Map.Entry<String, String> e : changes.entrySet()) {
            manifest.getMainAttributes().put(new Attributes.Name(e.getKey()), e.getValue());
        }
        File copy = new File("target/test-" + changes.hashCode() + ".jar");
        JarFile source = new JarFile(jar);
        JarOutputStream out = new JarOutputStream(new FileOutputStream(copy), manifest);
        try {
            byte[] buffer = new byte[4096];
            for (Enumeration<JarEntry> entries = source.entries(); entries.hasMoreElements();) {
                JarEntry entry = entries.nextElement();
                if (entry.getName().startsWith("META-INF/")) {
                    continue;
                }
                out.putNextEntry(new JarEntry(entry.getName()));
                InputStream data = source.getInputStream(entry);
                for (int count; (count = data.read(buffer)) > 0;) {
                    out.write(buffer, 0, count);
                }
                data.close();
            }
        } finally {
            out.close();
            source.close();
        }
        return copy;
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                delete(c);
            }
        }
        f.delete();
    }
}
