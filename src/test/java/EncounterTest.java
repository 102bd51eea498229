/*
 * A seeded enemy (type 14, facing 1) starts moving as the hero nears, runs into him and starts a
 * wipe. The battle begins midway through the wipe, with the enemies on the screen's left, the
 * party on the right and the view locked inside the arena entity's bounds.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class EncounterTest extends BattleHarness
{
    @Test
    public void anEnemyRushesAtTheHeroAndTheWipeOpensTheBattleInTheArena() throws Exception
    {
        seed(2);
        toField();
        Unit hero = Unit.player;
        walk(DOWN, () -> hero.posY >= 600);
        walk(LEFT, () -> hero.posX <= 220);
        Unit enemy = (Unit) Entity.findEntity(14, 1);
        // Walking stops as soon as the enemy moves, so any closing in after that is the enemy's
        // own.
        walk(DOWN, () -> enemy.moveX != 0 || enemy.moveY != 0);
        int far = Geometry.distance(enemy.posX - hero.posX, enemy.posY - hero.posY);
        assertTrue(far < 50);
        waitFor("the wipe", () -> GameCanvas.wipePos >= 0, 2000);
        assertTrue("it ran into the hero", Geometry.distance(enemy.posX - hero.posX, enemy.posY - hero.posY) < 20);
        assertFalse(GameCanvas.inBattle);
        waitFor("the battle", () -> GameCanvas.inBattle, 3000);
        // A wipePos at or past the screen width marks the wipe's midpoint, when the battle has
        // been set up.
        assertTrue("at the middle of the wipe", GameCanvas.wipePos >= Device.width);
        waitFor("the end of the wipe", () -> GameCanvas.wipePos < 0, 3000);

        assertSame(enemy, enemy(0));
        // The encounter brings one to three enemies, with the rushing one first.
        assertTrue(Unit.unitCounts[1] >= 1 && Unit.unitCounts[1] <= 3);
        for(int i = 0; i < Unit.unitCounts[1]; i++)
        {
            assertTrue("enemies on the left", enemy(i).posX - Camera.viewX < Device.width / 2);
            assertTrue(enemy(i).selectable);
        }
        assertTrue("the party on the right", hero.posX - Camera.viewX > Device.width / 2);
        assertEquals(8, hero.facing);
        Entity arena = Entity.findEntity(34, 7);
        assertTrue(Camera.viewX >= arena.bounds[0] && Camera.viewX + Device.width <= arena.bounds[2]);
        assertTrue(Camera.viewY >= arena.bounds[1] && Camera.viewY + Device.height <= arena.bounds[3]);
        int x = Camera.viewX, y = Camera.viewY;
        frames(10);
        assertEquals("the view stays locked", x, Camera.viewX);
        assertEquals(y, Camera.viewY);
    }
}
