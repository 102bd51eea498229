/*
 * Walks the hero through door entities (type 34). Door 2 sends him to door 3 in the same level,
 * and door 4 to door 5 in level 1 and back, keeping the same hero, gold and potions.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class DoorTest extends FieldHarness
{
    @Test
    public void doorsMoveTheHeroWithinTheLevelAndToAnotherLevelAndBack() throws Exception
    {
        toField();
        Unit hero = hero();
        Entity door2 = find(34, 2);
        Entity door3 = find(34, 3);
        Entity door4 = find(34, 4);
        walk(LEFT, () -> hero.posX <= door2.posX);
        walk(UP, () -> hero.posY > door2.posY + 300);
        // at the pair door, below its area: nothing throws him back
        assertEquals(door3.posX, hero.posX);
        int y = hero.posY;
        // He stands more than 8 pixels below the bottom of door 3's area, yet not below the door's
        // own position, so he is outside its area and the next ten frames must not move him.
        assertTrue(y <= door3.posY && y > door3.hitRect[3] + 8);
        frames(10);
        assertEquals(y, hero.posY);

        walk(LEFT, () -> hero.posX <= door4.posX);
        int gold = Unit.gold;
        int potions = Unit.inventory[14];
        walk(UP, () -> GameCanvas.state == 5);
        waitFor("the field of level 1", () -> GameCanvas.state == 7, 5000);
        assertEquals(1, GameCanvas.currentLevel);
        assertSame(hero, Unit.player);
        assertEquals(1, Unit.unitCounts[0]);
        assertEquals(gold, Unit.gold);
        assertEquals(potions, Unit.inventory[14]);
        Entity door5 = find(34, 5);
        assertEquals(door5.posX, hero.posX);
        assertEquals(door5.posY, hero.posY);
        assertTrue(hero.isLive());
        // The view's top stops where its bottom meets the level-1 map's bottom edge at 16 * 24.
        assertEquals(16 * 24 - Device.height, Camera.viewY);   // the view stays in the smaller map

        walk(UP, () -> GameCanvas.state == 5);
        waitFor("the field of level 0", () -> GameCanvas.state == 7, 5000);
        assertEquals(0, GameCanvas.currentLevel);
        assertEquals(door4.posX, hero.posX);
        assertEquals(door4.posY, hero.posY);
        assertSame(hero, Camera.focus);
    }
}
