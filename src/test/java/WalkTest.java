import static org.junit.Assert.*;

import org.junit.Test;

public class WalkTest extends FieldHarness
{
    @Test
    public void keysAndTapsWalkWallsAndNpcsStopTheViewFollowsThePatrolTurns() throws Exception
    {
        toField();
        Unit hero = hero();
        int x0 = hero.posX;
        tap(hero.posX - Camera.viewX + 60, hero.posY - Camera.viewY);
        assertTrue("a tap right of the hero walks him right", hero.posX > x0);

        // down beside the wall at cells 4-7, 14-15, then left into it: it stops him within a step of it
        walk(DOWN, () -> hero.posY >= 350);
        walkToStop(LEFT);
        assertTrue(hero.hitRect[0] >= 8 * 24 && hero.hitRect[0] < 8 * 24 + 5);
        assertEquals(hero.posX - Device.width / 2, Camera.viewX);
        assertEquals(hero.posY - Device.height / 2, Camera.viewY);

        // the digit keys walk too; the standing NPC stops him
        Entity npc = find(5, 2);
        walk(Canvas_KEY_NUM8, () -> hero.posY >= npc.posY);
        walkToStop(Canvas_KEY_NUM6);
        assertTrue(hero.hitRect[2] <= npc.hitRect[0] && hero.hitRect[2] > npc.hitRect[0] - 5);

        // the patrolling NPC (the type 3 given an area) walks it both ways and stays inside
        Entity patrol = Entity.headEntity;
        while(patrol.type != 3 || patrol.bounds[2] == 0)
            patrol = patrol.nextEntity;
        Entity p = patrol;
        waitFor("the patrol to walk left", () -> p.facing == 4, 15000);
        waitFor("the patrol to turn and walk right", () -> p.facing == 5, 15000);
        assertTrue(Geometry.contains(p.bounds, p.posX, p.posY));
        waitFor("the patrol to turn and walk left", () -> p.facing == 4, 15000);
        assertTrue(Geometry.contains(p.bounds, p.posX, p.posY));
    }

    static final int Canvas_KEY_NUM8 = '8';
    static final int Canvas_KEY_NUM6 = '6';
}
