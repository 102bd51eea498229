import static org.junit.Assert.*;

import org.junit.Test;

public class ForcedBattleTest extends BattleHarness
{
    @Test
    public void scripts15And22StartTheirBattlesAndGoOnOnceTheyAreWon() throws Exception
    {
        toField();
        Unit hero = Unit.player;
        // the story's enemies are strong: the hero is first raised to level 30, standing in for
        // the fights a player wins before
        while(hero.attributes[0] < 30)
            hero.addExperience(1000);
        walk(RIGHT, () -> Unit.inMotion);
        readUntil("script 15's battle", () -> GameCanvas.inBattle, 60000);
        assertEquals(21, enemy(0).type);
        assertEquals(1, Unit.unitCounts[1]);
        fight(() -> false);
        readUntil("the next stage", () -> GameCanvas.state == 14, 60000);
        assertEquals(1, GameCanvas.stage);

        press(FIRE);
        waitFor("level 4", () -> GameCanvas.state == 7, 5000);
        assertEquals(4, GameCanvas.currentLevel);
        assertEquals("the autosave kept the hero", 30, Unit.player.attributes[0]);
        walk(LEFT, () -> Unit.inMotion);
        readUntil("script 22's first battle", () -> GameCanvas.inBattle, 60000);
        assertEquals(23, enemy(0).type);
        fight(() -> false);
        // opcode 28: the second one brings the enemy of type 22 beside it
        readUntil("the second battle", () -> GameCanvas.inBattle, 60000);
        assertEquals(2, Unit.unitCounts[1]);
        assertEquals(23, enemy(0).type);
        assertEquals(22, enemy(1).type);
        fight(() -> false);
        readUntil("the last stage", () -> GameCanvas.state == 14, 60000);
        assertEquals(2, GameCanvas.stage);
    }
}
