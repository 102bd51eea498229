/*
 * Buys and sells through the shop: page 4 lists items 14-19, and page 5 mirrors the inventory.
 * Each trade opens a confirm dialog, and the second FIRE changes gold and the item count.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ShopTest extends MenuHarness
{
    @Test
    public void buyWhatIsAffordableThenSellForHalfThePrice() throws Exception
    {
        toShop();
        press(FIRE);
        waitFor("the shop", () -> GameCanvas.state == 16, 2000);
        assertEquals(4, page());
        // Each row starts with the item index times 9, its offset into itemData.
        assertArrayEquals(new int[][]{{14 * 9, -1}, {15 * 9, -1}, {16 * 9, -1}, {17 * 9, -1}, {18 * 9, -1}, {19 * 9, -1}}, rows());
        int gold = Unit.gold, potions = Unit.inventory[14];
        // item 14 costs 50 of the 100 gold
        press(FIRE);
        assertTrue(GameCanvas.dialogOpen);
        assertEquals(GameCanvas.strings[95], ((String[]) get(GameCanvas.class, "dialogLines"))[0]);
        press(FIRE);
        assertEquals(gold - 50, Unit.gold);
        assertEquals(potions + 1, Unit.inventory[14]);
        // item 19 costs 400: not offered
        select(19);
        press(FIRE);
        assertFalse(GameCanvas.dialogOpen);
        assertEquals(gold - 50, Unit.gold);
        assertEquals(0, Unit.inventory[19]);

        press(RIGHT);
        assertEquals(5, page());
        assertArrayEquals(inventory(), rows());
        select(14);
        press(FIRE);
        assertEquals(GameCanvas.strings[96], ((String[]) get(GameCanvas.class, "dialogLines"))[0]);
        press(FIRE);
        // A sale pays half the price: 50 / 2 = 25 back for the potion.
        assertEquals(gold - 50 + 25, Unit.gold);
        assertEquals(potions, Unit.inventory[14]);
        // After the sale the page's rows are rebuilt to match the inventory again.
        assertArrayEquals(inventory(), rows());
        press(LEFT);
        assertEquals(4, page());
        press(LEFT_SOFT);
        waitFor("the field", () -> GameCanvas.state == 7, 2000);
    }
}
