/*
 * Loses a battle twice. After the first defeat, the left soft key loads the stage-start save the
 * new game wrote, with HP at its cap. After a second lost encounter, the right soft key goes to
 * the title.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class DefeatTest extends BattleHarness
{
    @Test
    public void whenTheHeroesFallLeftSoftLoadsTheLastSaveRightSoftGoesToTheTitle() throws Exception
    {
        // a soldier of type 16 (level 4 to 6) outlasts the level-2 hero
        toBattle(300, 3);
        assertEquals(16, enemy(0).type);
        fight(() -> hero().attributes[8] <= 0);
        waitFor("the defeat prompt", () -> GameCanvas.state == 12, 5000);
        seed(3);
        press(LEFT_SOFT);
        waitFor("the saved game", () -> GameCanvas.state == 7, 5000);
        assertTrue(seenStates.contains(5));
        Unit hero = Unit.player;
        // the last save: the one the new game wrote at the stage start
        assertEquals(GameCanvas.stages[0][3], hero.posX);
        assertEquals(GameCanvas.stages[0][4], hero.posY);
        // Index 8 holds HP and index 9 its cap, so the loaded hero is fully healed.
        assertEquals(hero.attributes[9], hero.attributes[8]);
        assertFalse(GameCanvas.inBattle);

        walk(DOWN, () -> hero.posY >= 600);
        walk(LEFT, () -> hero.posX <= 300);
        // Walking on until the wipe starts means the encounter has been triggered.
        walk(DOWN, () -> GameCanvas.wipePos >= 0);
        waitFor("the battle", () -> GameCanvas.inBattle, 5000);
        fight(() -> hero().attributes[8] <= 0);
        waitFor("the defeat prompt", () -> GameCanvas.state == 12, 5000);
        press(RIGHT_SOFT);
        waitFor("the title", () -> GameCanvas.state == 4, 2000);
    }
}
