/*
 * Walks the level-0 hero to two chests (entity type 38) and fires at each. The first adds 300 gold
 * and names the amount in its message, and the second adds one of an item and names that item.
 * Each chest leaves the map once its message is closed.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ChestTest extends FieldHarness
{
    @Test
    public void fireAtAChestGivesGoldOrAnItemAndTheChestGoes() throws Exception
    {
        toField();
        Unit hero = hero();
        Unit goldChest = (Unit) find(38, 21);
        Unit itemChest = (Unit) find(38, 2);
        walk(LEFT, () -> hero.posX <= goldChest.posX);
        // Pushing down until the hero has not moved for five frames leaves him against the chest,
        // which makes it the interaction target.
        walkToStop(DOWN);
        assertSame(goldChest, Unit.interactTarget);
        int gold = Unit.gold;
        press(FIRE);
        waitFor("the gold's message", () -> GameCanvas.dialogOpen, 2000);
        assertEquals(gold + 300, Unit.gold);
        String[] lines = (String[]) get(GameCanvas.class, "dialogLines");
        assertTrue(lines[0].contains("300"));
        press(FIRE);
        waitFor("the chest to go", () -> !goldChest.isLive(), 2000);

        walk(LEFT, () -> hero.posX <= itemChest.posX);
        assertSame(itemChest, Unit.interactTarget);
        press(FIRE);
        waitFor("the item's message", () -> GameCanvas.dialogOpen, 2000);
        assertEquals(1, Unit.inventory[1]);
        assertTrue(lines[0].contains(GameCanvas.getItemName(9)));
        press(FIRE);
        waitFor("the chest to go", () -> !itemChest.isLive(), 2000);
        frames(3);
        assertNull(Unit.interactTarget);
        assertFalse(GameCanvas.dialogOpen);
        assertEquals(gold + 300, Unit.gold);
    }
}
