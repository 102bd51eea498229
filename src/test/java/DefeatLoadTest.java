/*
 * Loses the battle that opens the event at 660,240 and loads the save from the defeat prompt. It
 * then checks that the hero is back at the stage start, that no event is running and that the menu
 * key still opens the menu.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class DefeatLoadTest extends MenuHarness
{
    @Test
    public void afterAnEventsBattleIsLostTheLoadedGameTakesTheMenuAgain() throws Exception
    {
        toField();
        // the event at 660,240 opens with a battle the level-2 hero loses
        walk(RIGHT, () -> Unit.inMotion);
        long end = System.currentTimeMillis() + 180000;
        while(GameCanvas.state == 7 && Unit.inMotion && System.currentTimeMillis() < end)
        {
            int ms = (Integer) get(GameCanvas.class, "battleState");
            // In battle, fire is pressed at battle states 0 and 2, and at state 1 only while a
            // dialog is open; outside battle, it is pressed on any dialog or talk.
            if(GameCanvas.inBattle ? ms == 0 || ms == 2 || ms == 1 && GameCanvas.dialogOpen
                    : GameCanvas.dialogOpen || (Boolean) get(GameCanvas.class, "talkVisible"))
                press(FIRE);
            else
                frames(1);
        }
        waitFor("the defeat prompt", () -> GameCanvas.state == 12, 5000);
        press(LEFT_SOFT);
        waitFor("the saved game", () -> GameCanvas.state == 7, 5000);
        assertEquals(GameCanvas.stages[0][3], Unit.player.posX);
        assertEquals(GameCanvas.stages[0][4], Unit.player.posY);
        assertFalse("no event runs", Unit.inMotion);
        press(LEFT_SOFT);
        waitFor("the menu", () -> GameCanvas.state == 8, 2000);
    }
}
