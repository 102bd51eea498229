import static org.junit.Assert.*;

import org.junit.Test;

public class MenuTest extends GameHarness
{
    static int page() throws Exception
    {
        return (Integer) get(GameCanvas.class, "menuSelection");
    }

    @Test
    public void leftSoftOpensTheStatusPageAndKeysAndTabsSwitchPages() throws Exception
    {
        toField();
        press(LEFT_SOFT);
        waitFor("the menu", () -> GameCanvas.state == 8, 2000);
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
        // the tab of the items page, the second of four across the tab bar
        int[] tabs = (int[]) get(GameCanvas.class, "rectTemp");
        tap(tabs[0] + tabs[2] * 3 / 8, tabs[1] + tabs[3] / 2);
        assertEquals(1, page());
        press(LEFT_SOFT);
        waitFor("the field", () -> GameCanvas.state == 7, 2000);
    }
}
