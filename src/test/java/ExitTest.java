/*
 * Up from the title's first entry selects exit. Right soft cancels back to the title with entry 0
 * selected, and left soft confirms, which stops the device.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ExitTest extends GameHarness
{
    @Test
    public void exitAsksThenEndsTheMidlet() throws Exception
    {
        toTitle();
        press(UP);
        press(FIRE);
        waitFor("the exit prompt", () -> GameCanvas.state == 13, 2000);
        press(RIGHT_SOFT);
        waitFor("the title", () -> GameCanvas.state == 4, 2000);
        assertEquals(0, get(GameCanvas.class, "menuIndex"));
        press(UP);
        press(FIRE);
        waitFor("the exit prompt", () -> GameCanvas.state == 13, 2000);
        press(LEFT_SOFT);
        assertFalse(Device.running);
    }
}
