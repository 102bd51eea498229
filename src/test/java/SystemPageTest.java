/*
 * Walks the system page, reached with LEFT from the status page, through each of its entries: save
 * (0), load (1), sound (2), help (3) and return to title (4). The save is checked against
 * Unit.saveBuffer and stored records 2-4. Changes made after it (a potion used, a walk) must be
 * undone by the load. Returning to the title clears the entity list and the camera.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SystemPageTest extends MenuHarness
{
    static int entry() throws Exception
    {
        return (Integer) get(GameCanvas.class, "menuIndex");
    }

    /**
     * Reads record id of store "zy1" into a new array, failing unless exactly len bytes come back.
     */
    static byte[] record(int id, int len)
    {
        byte[] b = new byte[len];
        assertEquals(len, Device.transferData("zy1", false, id, b, 0, len));
        return b;
    }

    @Test
    public void saveLoadSoundHelpAndReturnToTheTitle() throws Exception
    {
        toField();
        walk(DOWN, () -> Unit.player.posY >= 300);
        openMenu();
        press(LEFT);
        assertEquals(3, page());
        // save: the message, and records 2-4 hold the party (here at its new place), inventory, flags
        press(FIRE);
        waitFor("the field", () -> GameCanvas.state == 7, 2000);
        assertTrue(GameCanvas.dialogOpen);
        assertEquals("\u5df2\u4fdd\u5b58\u5f53\u524d\u6e38\u620f", ((String[]) get(GameCanvas.class, "dialogLines"))[0]);
        int x = Unit.player.posX, y = Unit.player.posY;
        byte[] party = record(2, Unit.saveBuffer.length);
        assertArrayEquals(Unit.saveBuffer, party);
        // The hero record starts at byte 7 and its y is 5 bytes in, so y sits at byte 12.
        assertEquals(y, Geometry.getInt(party, 7 + 5));
        assertArrayEquals(Unit.inventory, record(3, Unit.inventory.length));
        assertArrayEquals((byte[]) get(Unit.class, "flagBits"), record(4, 64));
        press(FIRE);

        // changes after the save: a potion used up, a walk
        int potions = Unit.inventory[14];
        openMenu();
        // RIGHT goes to the items page, and two FIREs use the first entry, a potion (item 14).
        press(RIGHT);
        press(FIRE);
        press(FIRE);
        assertEquals(potions - 1, Unit.inventory[14]);
        press(LEFT_SOFT);
        // After walking 40 px or more, the loaded position can be told apart from the current one.
        walk(RIGHT, () -> Unit.player.posX >= x + 40);

        // sound on and off
        openMenu();
        press(LEFT);
        press(DOWN);
        press(DOWN);
        // Toggling twice must restore the original sound setting.
        boolean sound = (Boolean) get(GameCanvas.class, "soundOn");
        press(FIRE);
        assertEquals(!sound, get(GameCanvas.class, "soundOn"));
        press(FIRE);
        assertEquals(sound, get(GameCanvas.class, "soundOn"));
        // help, and back to the system page
        press(DOWN);
        press(FIRE);
        waitFor("help", () -> GameCanvas.state == 9, 2000);
        String help = ((String[]) get(GameCanvas.class, "menuTexts"))[0];
        // Both sides are compared with line breaks and spaces removed, so only the characters must
        // match, not the wrapping.
        assertEquals(help.replaceAll("[\n ]", ""), String.join("", lines()).replace(" ", ""));
        press(LEFT_SOFT);
        waitFor("the menu", () -> GameCanvas.state == 8, 2000);
        assertEquals(3, page());
        // Leaving help returns to page 3 with the help entry still selected.
        assertEquals(3, entry());
        // load: the prompt (right soft: back to the page, on its last entry), then the saved game
        press(UP);
        press(UP);
        press(FIRE);
        waitFor("the load prompt", () -> GameCanvas.state == 19, 2000);
        // Cancelling the load prompt leaves entry 4 selected, so three UPs reach load again.
        press(RIGHT_SOFT);
        waitFor("the menu", () -> GameCanvas.state == 8, 2000);
        assertEquals(3, page());
        assertEquals(4, entry());
        press(UP);
        press(UP);
        press(UP);
        press(FIRE);
        waitFor("the load prompt", () -> GameCanvas.state == 19, 2000);
        press(LEFT_SOFT);
        waitFor("the loaded field", () -> GameCanvas.state == 7, 5000);
        // The load passes through loading (state 5) and restores the saved potion count and
        // position.
        assertTrue(seenStates.contains(5));
        assertEquals(potions, Unit.inventory[14]);
        assertEquals(x, Unit.player.posX);
        assertEquals(y, Unit.player.posY);
        // return to the title: the prompt, then the level ends
        openMenu();
        press(LEFT);
        for(int i = 0; i < 4; i++)
            press(DOWN);
        press(FIRE);
        waitFor("the title prompt", () -> GameCanvas.state == 18, 2000);
        press(LEFT_SOFT);
        waitFor("the title", () -> GameCanvas.state == 4, 2000);
        // Returning to the title leaves no entities and an inactive camera.
        assertNull(Entity.headEntity);
        assertFalse(Camera.active);
    }
}
