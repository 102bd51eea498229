/*
 * Opens help and about from the title; each returns to the title with its own entry selected. The
 * about text is taller than its page and scrolls down and back up with held keys.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class HelpAboutTest extends GameHarness
{
    @Test
    public void textPagesScrollAndReturnToTheirEntry() throws Exception
    {
        toTitle();
        press(UP);
        press(UP);
        press(UP);
        press(FIRE);
        waitFor("help", () -> GameCanvas.state == 9, 2000);
        press(LEFT_SOFT);
        waitFor("the title", () -> GameCanvas.state == 4, 2000);
        assertEquals(3, get(GameCanvas.class, "menuIndex"));
        press(DOWN);
        press(FIRE);
        waitFor("about", () -> GameCanvas.state == 10, 2000);
        ItemList page = (ItemList) get(GameCanvas.class, "itemList");
        assertTrue("the about text is taller than its page", page.maxScroll > 0);
        hold(DOWN, 10);
        int down = page.scrollOffset;
        assertTrue(down > 0);
        hold(UP, 3);
        assertTrue(page.scrollOffset < down);
        press(FIRE);
        waitFor("the title", () -> GameCanvas.state == 4, 2000);
        // The about entry sits one below help, at index 4.
        assertEquals(4, get(GameCanvas.class, "menuIndex"));
    }
}
