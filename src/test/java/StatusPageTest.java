/*
 * On the status page the equipment list shows weapon, armour and mount as rows of (item*9, 0).
 * FIRE on a filled row opens the unequip dialog, and a second FIRE moves the item into the
 * inventory and recalculates attack.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StatusPageTest extends MenuHarness
{
    @Test
    public void fireOnTheWeaponUnequipsItIntoTheInventoryAndRecalculates() throws Exception
    {
        toField();
        Unit h = hero();
        int weapon = h.attributes[2];
        int attack = h.attributes[18];
        assertTrue(weapon > 0);
        openMenu();
        // the equipment list: weapon, armour, mount
        assertArrayEquals(new int[][]{{weapon * 9, 0}, {h.attributes[3] * 9, 0}, {h.attributes[4] * 9, 0}}, rows());
        // one hero: the right soft key has no other hero to show
        press(RIGHT_SOFT);
        // With only one hero, right soft leaves heroIndex at 0 and the first row selected.
        assertEquals(0, get(GameCanvas.class, "heroIndex"));
        assertEquals(0, list().selectedIndex);
        press(FIRE);
        assertTrue("the unequip dialog", GameCanvas.dialogOpen);
        assertEquals(GameCanvas.strings[92], ((String[]) get(GameCanvas.class, "dialogLines"))[0]);
        int before = Unit.inventory[weapon];
        press(FIRE);
        assertFalse(GameCanvas.dialogOpen);
        assertEquals(0, h.attributes[2]);
        assertEquals(before + 1, Unit.inventory[weapon]);
        // Attack (attribute 18) drops by the weapon's entry 2 in itemData.
        assertEquals(attack - Unit.itemData[weapon * 9 + 2], h.attributes[18]);
        // The emptied row reads 0 because 0*9 is 0.
        assertEquals(0, rows()[0][0]);
        // an empty slot offers nothing
        press(FIRE);
        assertFalse(GameCanvas.dialogOpen);
    }
}
