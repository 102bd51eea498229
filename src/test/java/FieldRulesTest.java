import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The rules the field jobs rest on; the second test goes on from where the first left the hero. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FieldRulesTest extends FieldHarness
{
    @Test
    public void a_aUnitThatWalksIntoTheHeroDoesNotTrapHim() throws Exception
    {
        toField();
        Unit hero = hero();
        Entity patrol = Entity.headEntity;
        while(patrol.type != 3 || patrol.bounds[2] == 0)
            patrol = patrol.nextEntity;
        Entity p = patrol;
        walk(RIGHT, () -> hero.posX >= 560);
        walk(DOWN, () -> hero.posY >= 420 || Geometry.overlaps(hero.hitRect, p.hitRect));
        waitFor("the patrol to walk into the hero", () -> Geometry.overlaps(hero.hitRect, p.hitRect), 15000);
        int y = hero.posY;
        walk(UP, () -> hero.posY <= y - 20);
    }

    @Test
    public void b_theViewStaysInTheMapAndTheDoorPairWorksBothWays() throws Exception
    {
        Unit hero = hero();
        // the map's border cells stop him; the view stops at the map's left and top edges
        walkToStop(LEFT);
        assertTrue(hero.hitRect[0] >= 24 && hero.hitRect[0] < 29);
        assertEquals(0, Camera.viewX);
        walkToStop(UP);
        assertTrue(hero.hitRect[1] >= 48 && hero.hitRect[1] < 53);
        assertEquals(0, Camera.viewY);

        // door 2 (even slot) leads to door 3; the view stops at the map's bottom edge
        Entity door2 = find(34, 2);
        Entity door3 = find(34, 3);
        walk(RIGHT, () -> hero.posX >= door2.posX);
        walk(DOWN, () -> hero.posY > 500);
        assertEquals(door3.posX, hero.posX);
        assertEquals(40 * 24 - Device.height, Camera.viewY);
        // door 3 (odd slot) leads back to door 2
        walk(UP, () -> hero.posY < 500);
        assertEquals(door2.posX, hero.posX);
        assertTrue(hero.posY <= door2.posY && hero.posY > door2.posY - 15);
    }
}
