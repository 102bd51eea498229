import static org.junit.Assert.*;

import org.junit.Test;

public class MenuTest extends MenuHarness
{
    @Test
    public void leftSoftOpensTheStatusPageAndKeysAndTabsSwitchPages() throws Exception
    {
        toField();
        openMenu();
        assertEquals(0, page());
        press(RIGHT);
        assertEquals(1, page());
        press(RIGHT);
        assertEquals(2, page());
        press(RIGHT);
        assertEquals(3, page());
        press(RIGHT);
        assertEquals(0, page());
        press(LEFT);
        assertEquals(3, page());
        // The tab bar sits at the bottom, 2 px above the edge, 22 px tall, centred between the two
        // 40-px captions (inset 2 px) inside the 4-px side borders; each of the four tabs takes a
        // quarter of it. At 176x220 the items tab is x 67..87, y 196..217.
        int barWidth = Device.width - 8 - 2 * (40 + 2);
        int barLeft = (Device.width - barWidth) / 2;
        tap(barLeft + barWidth * 3 / 8, Device.height - 2 - 11);
        assertEquals(1, page());
        tap(barLeft + barWidth * 7 / 8, Device.height - 2 - 11);
        assertEquals(3, page());
        press(LEFT_SOFT);
        waitFor("the field", () -> GameCanvas.state == 7, 2000);
    }
}
