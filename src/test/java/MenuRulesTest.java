/*
 * Checks menu rules against the game's static state: inventory counts are clamped into 0..99, each
 * stat block is rebuilt from its base, level growth and equipped items, armour moves between its
 * slot and the inventory through the status page, and a save from the system page writes records
 * 2-4 in the layout read back here. The @BeforeClass puts the game on the field once for the whole
 * class, so the tests share one running game, and each test ends back on the field (state 7) for
 * the next.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuRulesTest extends MenuHarness
{
    @BeforeClass
    public static void field() throws Exception
    {
        toField();
    }

    @Test
    public void inventoryCountsStayWithin0To99()
    {
        // addItem returns the new count and clamps it: adding 200 to item 19 stops at 99, and
        // taking 300 away stops at 0 rather than going negative.
        assertEquals(99, Unit.addItem(19, 200));
        assertEquals(99, Unit.inventory[19]);
        assertEquals(0, Unit.addItem(19, -300));
        assertEquals(0, Unit.inventory[19]);
    }

    /** Each stat block (8 HP, 13 MP, 18 attack, 23 defence) from its base, growth and the three slots. */
    static void assertStatsFromSlots(Unit u)
    {
        short[] a = u.attributes;
        // Block b starts at i = 8 + 5b: i is the current value, i+1 the maximum, i+2 the base, i+3
        // the growth and i+4 the item bonus.
        for(int b = 0; b < 4; b++)
        {
            int i = 8 + 5 * b, bonus = 0;
            for(int slot = 2; slot <= 4; slot++)
                if(a[slot] > 0)
                    bonus += Unit.itemData[a[slot] * 9 + b];
            assertEquals(bonus, a[i + 4]);
            // Growth scales with level a[0] and is divided by 8, so level 10 with growth 4 adds 40
            // >> 3 = 5 to the maximum.
            assertEquals(bonus + a[i + 2] + (a[0] * a[i + 3] >> 3), a[i + 1]);
            // Requiring current to equal maximum assumes the unit is at full value when this is
            // called.
            assertEquals(a[i + 1], a[i]);
        }
    }

    @Test
    public void armourComesOffAndGoesOnThroughItsSlot() throws Exception
    {
        Unit h = hero();
        // Index 3 is the armour slot and 23 is the defence block's current value (8 + 5*3).
        int armour = h.attributes[3], defence = h.attributes[23];
        assertTrue(armour > 0);
        assertStatsFromSlots(h);
        openMenu();
        // DOWN moves to the armour row, the first FIRE opens the unequip dialog and the second
        // confirms it.
        press(DOWN);
        press(FIRE);
        press(FIRE);
        assertEquals(0, h.attributes[3]);
        // Expecting exactly 1 means the hero holds none of this armour in the inventory
        // beforehand.
        assertEquals(1, Unit.inventory[armour]);
        assertEquals(defence - Unit.itemData[armour * 9 + 3], h.attributes[23]);
        assertStatsFromSlots(h);
        // RIGHT moves to the items page, where the armour is selected and equipped with the same
        // two-press confirm.
        press(RIGHT);
        select(armour);
        press(FIRE);
        press(FIRE);
        assertEquals(armour, h.attributes[3]);
        assertEquals(0, Unit.inventory[armour]);
        assertEquals(defence, h.attributes[23]);
        assertStatsFromSlots(h);
        press(LEFT_SOFT);
        waitFor("the field", () -> GameCanvas.state == 7, 2000);
    }

    @Test
    public void theSaveRecordsFollowTheLayout() throws Exception
    {
        walk(RIGHT, () -> Unit.player.posX >= 480);
        openMenu();
        // LEFT wraps from the status page to the system page, whose first entry saves and returns
        // to the field with a message; the FIRE after the wait dismisses it.
        press(LEFT);
        press(FIRE);
        waitFor("the field", () -> GameCanvas.state == 7, 2000);
        press(FIRE);
        byte[] r = new byte[85];
        // transferData returns the number of bytes it read; the header takes bytes 0-6 and the
        // hero record starts at 7.
        assertEquals(85, Device.transferData("zy1", false, 2, r, 0, 85));
        // header: party size, stage, level, gold (4 bytes)
        assertEquals(1, r[0]);
        assertEquals(GameCanvas.stage, r[1]);
        assertEquals(GameCanvas.currentLevel, r[2]);
        assertEquals(Unit.gold, Geometry.getInt(r, 3));
        // the hero from byte 7: type, x and y (4 bytes each), level, experience (4 bytes),
        // weapon, armour, mount, skill count and seven skills
        Unit h = hero();
        assertEquals(h.type, r[7]);
        assertEquals(h.posX, Geometry.getInt(r, 8));
        assertEquals(h.posY, Geometry.getInt(r, 12));
        assertEquals(h.attributes[0], r[16]);
        assertEquals(h.attributes[1], Geometry.getInt(r, 17));
        for(int i = 0; i < 3; i++)
            assertEquals(h.attributes[2 + i], r[21 + i]);
        // Attributes 29..36 (skill count and seven skills) map onto bytes 24..31.
        for(int i = 0; i < 8; i++)
            assertEquals(h.attributes[29 + i], r[24 + i]);
        byte[] inv = new byte[Unit.inventory.length];
        // Record 3 is as long as the inventory array, and record 4 holds the 64 bytes of the
        // private flagBits array.
        assertEquals(inv.length, Device.transferData("zy1", false, 3, inv, 0, inv.length));
        assertArrayEquals(Unit.inventory, inv);
        byte[] flags = new byte[64];
        assertEquals(64, Device.transferData("zy1", false, 4, flags, 0, 64));
        assertArrayEquals((byte[]) get(Unit.class, "flagBits"), flags);
    }
}
