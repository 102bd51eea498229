/*
 * Checks that Continue restores a save. With no save yet, Continue starts a new game. After the
 * first event, a weapon change and one chest, the system menu saves and the test snapshots
 * position, level, stats, gold, inventory and flag bits. It then changes them, quits to the title,
 * continues and compares, including which chests exist and whether the finished event stays
 * finished.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ContinueTest extends MenuHarness
{
    /**
     * Scans the entity chain from its head and returns the first match or null; a null result is
     * how the test tells that a chest has been removed.
     */
    static Entity find(int type, int facing)
    {
        for(Entity e = Entity.headEntity; e != null; e = e.nextEntity)
            if(e.type == type && e.facing == facing)
                return e;
        return null;
    }

    static void openChest(int facing) throws Exception
    {
        waitFor("the chest in reach", () -> Unit.interactTarget == find(38, facing), 2000);
        press(FIRE);
        // The first fire opens the chest's message and the second closes it, which is when the
        // chest leaves the map.
        press(FIRE);
        waitFor("the chest gone", () -> find(38, facing) == null, 2000);
    }

    /**
     * Left turns the menu to the page whose entries are counted here; entry 0 saves and entry 4
     * asks to quit to the title.
     */
    static void systemEntry(int n) throws Exception
    {
        openMenu();
        press(LEFT);
        for(int i = 0; i < n; i++)
            press(DOWN);
        press(FIRE);
    }

    @Test
    public void continueRestoresTheSavedGame() throws Exception
    {
        toTitle();
        // no save yet: Continue starts a new game
        press(DOWN);
        press(FIRE);
        waitFor("the stage intro", () -> GameCanvas.state == 14, 2000);
        assertEquals(0, GameCanvas.stage);
        press(FIRE);
        waitFor("the field", () -> GameCanvas.state == 7, 5000);

        // the first event (1000 gold, five of item 4), a weapon change, the 300-gold chest at
        // 250,500; then the save
        toFirstEvent();
        openMenu();
        press(RIGHT);
        select(4);
        press(FIRE);
        press(FIRE);
        press(LEFT_SOFT);
        walk(DOWN, () -> Unit.player.posY >= 480);
        walk(LEFT, () -> Unit.player.posX <= 265);
        openChest(21);
        systemEntry(0);
        waitFor("the field", () -> GameCanvas.state == 7, 2000);
        press(FIRE);
        Unit h = hero();
        int x = h.posX, y = h.posY, gold = Unit.gold, level = GameCanvas.currentLevel;
        // Cloned, so that later play changing these arrays in place cannot change the snapshot.
        short[] stats = h.attributes.clone();
        byte[] inventory = Unit.inventory.clone();
        byte[] flags = ((byte[]) get(Unit.class, "flagBits")).clone();

        // after the save: the other chest, the weapon taken off, a walk
        walk(LEFT, () -> Unit.player.posX <= 205);
        openChest(2);
        openMenu();
        press(FIRE);
        press(FIRE);
        press(LEFT_SOFT);
        walk(UP, () -> Unit.player.posY <= 400);

        systemEntry(4);
        waitFor("the title prompt", () -> GameCanvas.state == 18, 2000);
        press(LEFT_SOFT);
        waitFor("the title", () -> GameCanvas.state == 4, 2000);
        press(DOWN);
        press(FIRE);
        waitFor("the saved game", () -> GameCanvas.state == 7, 5000);
        assertTrue(seenStates.contains(5));
        h = hero();
        assertEquals(1, Unit.unitCounts[0]);
        assertEquals(0, GameCanvas.stage);
        assertEquals(level, GameCanvas.currentLevel);
        assertEquals(x, h.posX);
        assertEquals(y, h.posY);
        assertArrayEquals(stats, h.attributes);
        assertEquals(gold, Unit.gold);
        assertArrayEquals(inventory, Unit.inventory);
        assertArrayEquals(flags, (byte[]) get(Unit.class, "flagBits"));
        assertNull("the chest opened before the save stays gone", find(38, 21));
        assertNotNull("the one opened after it is back", find(38, 2));
        // the event finished before the save does not run again
        walk(RIGHT, () -> Unit.player.posX >= 440);
        // The walk up stops early if an event starts. Five frames later no event may be running,
        // and gold must not have risen by the event's 1000 again.
        walk(UP, () -> Unit.player.posY <= 120 || Unit.inMotion);
        frames(5);
        assertFalse(Unit.inMotion);
        assertEquals(gold, Unit.gold);
    }
}
