import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class QuestsPageTest extends MenuHarness
{
    @Test
    public void theQuestsPageShowsTheCurrentQuestsTitleAndText() throws Exception
    {
        toField();
        openMenu();
        toPage(2);
        int q = Unit.currentQuest();
        // a new game starts on quest 0 (clearing the flags also clears the no-quest mark)
        assertEquals(0, q);
        assertEquals(Arrays.asList(GameCanvas.strings[451 + 2 * q], "", GameCanvas.strings[452 + 2 * q]), lines());
        assertTrue(list().textMode);
        assertEquals(-1, list().selectedIndex);
    }
}
