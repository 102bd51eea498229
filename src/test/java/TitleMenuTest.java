import static org.junit.Assert.*;

import org.junit.Test;

public class TitleMenuTest extends GameHarness
{
    static int entry() throws Exception
    {
        return (Integer) get(GameCanvas.class, "menuIndex");
    }

    static boolean sound() throws Exception
    {
        return (Boolean) get(GameCanvas.class, "soundOn");
    }

    @Test
    public void keysAndTapsCycleTheEntriesAndToggleSound() throws Exception
    {
        toTitle();
        assertFalse(sound());
        press(DOWN);
        assertEquals(1, entry());
        press(UP);
        press(UP);
        assertEquals(5, entry());
        press(RIGHT);
        assertEquals(0, entry());
        press(LEFT);
        assertEquals(5, entry());
        press('2');
        assertEquals(4, entry());
        // the bottom bar: left arrow, right arrow, and the centre as fire
        int y = Device.height - 10;
        tap(Device.centerX - 50, y);
        assertEquals(3, entry());
        tap(Device.centerX - 50, y);
        assertEquals(2, entry());
        tap(Device.centerX, y);
        assertTrue(sound());
        // turning sound on opens the title music, which can hold the frame for a while
        press(FIRE);
        waitFor("the sound off", () -> !sound(), 2000);
        tap(Device.centerX + 50, y);
        assertEquals(3, entry());
        assertEquals(4, GameCanvas.state);
    }
}
