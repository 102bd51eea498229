import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest extends GameHarness
{
    @Test
    public void logoThenIntroThenSoundQuestionThenTitle() throws Exception
    {
        // boot() waited behind the logo for the sound question; the intro ran in between.
        assertTrue(seenStates.contains(1));
        assertTrue(seenStates.contains(2));
        assertEquals(15, GameCanvas.state);
        press(LEFT_SOFT);
        waitFor("the title", () -> GameCanvas.state == 4, 5000);
        assertEquals(Boolean.TRUE, get(GameCanvas.class, "soundOn"));
        assertNotNull(get(GameCanvas.class, "splashImage"));
        assertEquals(0, get(GameCanvas.class, "menuIndex"));
    }
}
