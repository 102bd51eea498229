import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Boots CMidlet in MicroEmulator's headless host, behind the real logo, and drives it with the
 * host's key and pointer events, as a player does. Each test class runs in its own JVM.
 */
public abstract class GameHarness
{
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int FIRE = -5;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;

    @BeforeClass
    public static void boot() throws Exception
    {
        if(MIDletBridge.getCurrentMIDlet() == null)
            Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "CMidlet"});
        waitFor("the sound question", () -> GameCanvas.state == 15, 20000);
    }

    interface Condition
    {
        boolean holds() throws Exception;
    }

    static void waitFor(String what, Condition c, long ms) throws Exception
    {
        long end = System.currentTimeMillis() + ms;
        while(!c.holds())
        {
            if(System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what + " (state " + GameCanvas.state + ")");
            Thread.sleep(10);
        }
    }

    static DisplayAccess display()
    {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Lets the game run a few frames. */
    static void frames(int n) throws Exception
    {
        Thread.sleep(n * 60L);
    }

    static void press(int keyCode) throws Exception
    {
        display().keyPressed(keyCode);
        frames(2);
        display().keyReleased(keyCode);
        frames(2);
    }

    static void tap(int x, int y) throws Exception
    {
        display().pointerPressed(x, y);
        frames(2);
        display().pointerReleased(x, y);
        frames(2);
    }

    static Object get(Class<?> c, String name) throws Exception
    {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /** From the sound question (answered: off) to the title menu. */
    static void toTitle() throws Exception
    {
        press(RIGHT_SOFT);
        waitFor("the title", () -> GameCanvas.state == 4, 5000);
    }
}
