/*
 * Starts a new game from the title: FIRE opens the stage intro (state 14), left soft returns to
 * the title (state 4), and FIRE from the intro passes through loading (state 5) to the field
 * (state 7). There, hero type 0 stands at stage 0's start and the camera follows him with his
 * position inside the view.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class NewGameTest extends GameHarness
{
    @Test
    public void stageIntroThenLoadingThenTheFieldAtTheStageStart() throws Exception
    {
        toTitle();
        press(FIRE);
        waitFor("the stage intro", () -> GameCanvas.state == 14, 2000);
        press(LEFT_SOFT);
        waitFor("the title", () -> GameCanvas.state == 4, 2000);
        press(FIRE);
        waitFor("the stage intro", () -> GameCanvas.state == 14, 2000);
        press(FIRE);
        waitFor("the field", () -> GameCanvas.state == 7, 5000);
        assertTrue(seenStates.contains(5));
        assertEquals(0, GameCanvas.currentLevel);
        Unit hero = Unit.player;
        assertEquals(0, hero.type);
        // Columns 3 and 4 of a stage row hold its start x and y.
        assertEquals(GameCanvas.stages[0][3], hero.posX);
        assertEquals(GameCanvas.stages[0][4], hero.posY);
        assertSame(hero, Camera.focus);
        assertTrue(Camera.viewX <= hero.posX && hero.posX < Camera.viewX + Device.width);
        assertTrue(Camera.viewY <= hero.posY && hero.posY < Camera.viewY + Device.height);
    }
}
