import static org.junit.Assert.*;

import org.junit.Test;

public class ItemsPageTest extends MenuHarness
{
    @Test
    public void potionsAreUsedUpToTheCapAndGearIsEquipped() throws Exception
    {
        toField();
        toFirstEvent();
        Unit h = hero();
        openMenu();
        press(RIGHT);
        assertEquals(1, page());
        assertArrayEquals(inventory(), rows());
        // the hint below follows the selection
        select(16);
        assertEquals(GameCanvas.strings[Unit.itemData[16 * 9 + 5]], get(GameCanvas.class, "caption"));

        // a potion: the use dialog with the hero picker. HP is full (only a battle lowers it): the
        // potion is used up and HP stays at its cap.
        select(14);
        int hp = h.attributes[8], potions = Unit.inventory[14];
        press(FIRE);
        assertTrue(GameCanvas.dialogOpen);
        assertEquals(GameCanvas.strings[94], ((String[]) get(GameCanvas.class, "dialogLines"))[0]);
        // the picker's arrows (one hero: it stays on him); neither uses the potion
        int[] box = (int[]) get(GameCanvas.class, "dialogRect");
        int line = box[1] + 4 + 2 + list().lineHeight + 5;
        tap(box[0] + 4 + 55, line);
        tap(box[0] + 4 + 104, line);
        press(RIGHT);
        assertTrue(GameCanvas.dialogOpen);
        assertEquals(potions, Unit.inventory[14]);
        assertEquals(0, get(GameCanvas.class, "pickedHero"));
        press(FIRE);
        assertFalse(GameCanvas.dialogOpen);
        assertEquals(potions - 1, Unit.inventory[14]);
        assertEquals(Math.min(h.attributes[9], hp + Unit.itemData[14 * 9]), h.attributes[8]);
        // MP is full: a MP potion is used up, MP stays at its cap
        select(16);
        int mpPotions = Unit.inventory[16];
        press(FIRE);
        press(FIRE);
        assertEquals(mpPotions - 1, Unit.inventory[16]);
        assertEquals(h.attributes[14], h.attributes[13]);

        // cancel closes and changes nothing
        select(4);
        press(FIRE);
        assertTrue(GameCanvas.dialogOpen);
        press(DOWN);
        press(FIRE);
        assertFalse(GameCanvas.dialogOpen);
        assertEquals(5, Unit.inventory[4]);

        // gear: the equip dialog; the old weapon goes back into the inventory
        int old = h.attributes[2], attack = h.attributes[18], olds = Unit.inventory[old];
        press(FIRE);
        assertEquals(GameCanvas.strings[93], ((String[]) get(GameCanvas.class, "dialogLines"))[0]);
        press(FIRE);
        assertEquals(4, h.attributes[2]);
        assertEquals(4, Unit.inventory[4]);
        assertEquals(olds + 1, Unit.inventory[old]);
        assertEquals(attack - Unit.itemData[old * 9 + 2] + Unit.itemData[4 * 9 + 2], h.attributes[18]);
        assertArrayEquals(inventory(), rows());
    }
}
