import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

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

    /** Every state the game passed through since boot. */
    static final Set<Integer> seenStates = Collections.synchronizedSet(new HashSet<Integer>());

    @BeforeClass
    public static void boot() throws Exception
    {
        Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "CMidlet"});
        // the states are watched from the moment the MIDlet shows its logo canvas
        long end = System.currentTimeMillis() + 60000;
        while(MIDletBridge.getMIDletAccess() == null || display() == null || display().getCurrent() == null)
        {
            if(System.currentTimeMillis() > end)
                throw new AssertionError("the MIDlet showed nothing");
            Thread.sleep(10);
        }
        Thread watcher = new Thread(() -> {
            while(true)
            {
                seenStates.add(GameCanvas.state);
                try
                {
                    Thread.sleep(2);
                }
                catch(InterruptedException e)
                {
                    return;
                }
            }
        });
        watcher.setDaemon(true);
        watcher.start();
        waitFor("the sound question", () -> GameCanvas.state == 15, 60000);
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
        // the state change clears the keys at its end: let it finish before the next event
        frames(2);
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

    /** Holds a key down for n frames, with the host's repeat events. */
    static void hold(int keyCode, int n) throws Exception
    {
        display().keyPressed(keyCode);
        for(int i = 0; i < n; i++)
        {
            frames(1);
            display().keyRepeated(keyCode);
        }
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

    /** From the sound question through a new game to the field of level 0. */
    static void toField() throws Exception
    {
        toTitle();
        press(FIRE);
        waitFor("the stage intro", () -> GameCanvas.state == 14, 2000);
        press(FIRE);
        waitFor("the field", () -> GameCanvas.state == 7, 5000);
    }

    /** Reads through the dialogues and messages a script shows until the condition holds. */
    static void readUntil(String what, Condition until, long ms) throws Exception
    {
        long end = System.currentTimeMillis() + ms;
        while(!until.holds())
        {
            if(System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what + " (state " + GameCanvas.state + ")");
            if(GameCanvas.dialogOpen || (Boolean) get(GameCanvas.class, "talkVisible"))
                press(FIRE);
            else
                frames(1);
        }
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
