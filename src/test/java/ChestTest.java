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
        walkToStop(DOWN);
        assertSame(goldChest, Unit.oppTarget);
        int gold = Unit.gold;
        press(FIRE);
        assertEquals(gold + 300, Unit.gold);
        assertTrue(GameCanvas.dialogOpen);
        String[] lines = (String[]) get(GameCanvas.class, "dialogLines");
        assertTrue(lines[0].contains("300"));
        press(FIRE);
        assertFalse(goldChest.isLive());

        walk(LEFT, () -> hero.posX <= itemChest.posX);
        assertSame(itemChest, Unit.oppTarget);
        press(FIRE);
        assertEquals(1, Unit.inventory[1]);
        assertTrue(lines[0].contains(GameCanvas.getItemName(9)));
        press(FIRE);
        assertFalse(itemChest.isLive());
        assertNull(Unit.oppTarget);
        assertEquals(gold + 300, Unit.gold);
    }
}
