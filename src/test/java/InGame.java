/*
 * JUnit runner for the game's tests: starts the MIDlet CMidlet in MicroEmulator inside this JVM
 * (headless, the large 240x320 device, record stores in memory) and runs the test class inside the
 * MIDlet's own class loader, the one MicroEmulator loads and prepares the game with, so that the
 * tests see and drive the very classes the running game uses.
 */
import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.InitializationError;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.classloader.MIDletClassLoader;

public final class InGame extends BlockJUnit4ClassRunner {
    private static final Class<?>[] SHARED = {InGame.class, org.junit.Test.class, org.junit.Before.class,
        org.junit.Assert.class, org.junit.runner.RunWith.class, org.junit.FixMethodOrder.class,
        org.junit.runners.MethodSorters.class};

    /** The emulator's display of the game, which takes the tests' key and pointer events. */
    private static DisplayAccess display;

    public InGame(Class<?> testClass) throws InitializationError {
        super(inMidlet(testClass));
    }

    private static Class<?> inMidlet(Class<?> testClass) throws InitializationError {
        try {
            System.setProperty("java.awt.headless", "true");
            org.microemu.app.Headless.main(new String[] {"--quiet", "--device", "org/microemu/device/large/device.xml", "CMidlet"});
            ClassLoader loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
            display = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
            MIDletClassLoader midletLoader = (MIDletClassLoader) loader;
            // The game's classes are all loaded, and prepared, once the sound prompt shows; the
            // tests are loaded as they are, since the preparing cannot read newer class files.
            java.lang.reflect.Field state = loader.loadClass("MainCanvas").getDeclaredField("state");
            state.setAccessible(true);
            for (long end = System.currentTimeMillis() + 30000; state.getInt(null) != 15; Thread.sleep(50)) {
                if (System.currentTimeMillis() > end) {
                    throw new IllegalStateException("the game did not reach its sound prompt");
                }
            }
            MIDletClassLoader.instrumentMIDletClasses = false;
            midletLoader.addURL(testClass.getProtectionDomain().getCodeSource().getLocation());
            // JUnit's own types must stay JUnit's, or the runner finds no tests.
            for (Class<?> shared : SHARED) {
                midletLoader.disableClassPreporcessing(shared);
            }
            return loader.loadClass(testClass.getName());
        } catch (Exception e) {
            throw new InitializationError(e);
        }
    }

    /** A key goes down (down true) or up on the game's display. */
    public static void key(int keyCode, boolean down) {
        if (down) {
            display.keyPressed(keyCode);
        } else {
            display.keyReleased(keyCode);
        }
    }

    /** The pointer goes down (down true) or up at x, y on the game's display. */
    public static void pointer(int x, int y, boolean down) {
        if (down) {
            display.pointerPressed(x, y);
        } else {
            display.pointerReleased(x, y);
        }
    }
}
