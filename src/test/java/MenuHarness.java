import java.lang.reflect.Field;
import java.util.Vector;

/** Menu and shop helpers: walking in level 0, the menu's pages and list, the game's private state. */
public abstract class MenuHarness extends GameHarness
{
    static Unit hero()
    {
        return Unit.unitGroups[0][0];
    }

    /** Holds a direction key until the condition holds (or 300 frames pass). */
    static void walk(int key, Condition until) throws Exception
    {
        display().keyPressed(key);
        for(int i = 0; i < 300 && !until.holds(); i++)
        {
            frames(1);
            display().keyRepeated(key);
        }
        display().keyReleased(key);
        frames(2);
    }

    static void openMenu() throws Exception
    {
        press(LEFT_SOFT);
        waitFor("the menu", () -> GameCanvas.state == 8, 2000);
    }

    static int page() throws Exception
    {
        return (Integer) get(GameCanvas.class, "menuSelection");
    }

    /** Switches the menu (or shop) to page p with the right key. */
    static void toPage(int p) throws Exception
    {
        for(int i = 0; i < 4 && page() != p; i++)
            press(RIGHT);
    }

    static ItemList list() throws Exception
    {
        return (ItemList) get(GameCanvas.class, "itemList");
    }

    /** Moves the list's selection with the up and down keys onto the row of item id. */
    static void select(int id) throws Exception
    {
        ItemList l = list();
        int row = 0;
        while(row < l.rowCount() && l.getValue(row, 0) != id * 9)
            row++;
        if(row == l.rowCount())
            throw new AssertionError("no row for item " + id);
        while(l.selectedIndex != row)
            press(l.selectedIndex < row ? DOWN : UP);
    }

    /** The row values of the list: {itemData base, count or price mode} per row. */
    static int[][] rows() throws Exception
    {
        ItemList l = list();
        int[][] r = new int[l.rowCount()][];
        for(int i = 0; i < r.length; i++)
            r[i] = new int[]{l.getValue(i, 0), l.getValue(i, 1)};
        return r;
    }

    /** The text lines of the list (text pages). */
    @SuppressWarnings("unchecked")
    static Vector<String> lines() throws Exception
    {
        Field f = MenuPanel.class.getDeclaredField("lines");
        f.setAccessible(true);
        return (Vector<String>) f.get(list());
    }

    /** The inventory as {id, count} rows, the way the items page lists it. */
    static int[][] inventory()
    {
        int n = 0;
        for(int i = 0; i < Unit.inventory.length; i++)
            if(Unit.inventory[i] > 0)
                n++;
        int[][] r = new int[n][];
        n = 0;
        for(int i = 0; i < Unit.inventory.length; i++)
            if(Unit.inventory[i] > 0)
                r[n++] = new int[]{i * 9, Unit.inventory[i]};
        return r;
    }

    /** From the start of level 0 down and west to the shop keeper at 360,520. */
    static void toShop() throws Exception
    {
        toField();
        walk(DOWN, () -> Unit.player.posY >= 490);
        walk(LEFT, () -> Unit.player.posX <= 380);
        waitFor("the shop keeper in reach", () -> Unit.interactTarget != null && Unit.interactTarget.type == 9, 2000);
    }

    /** Walks up from the start of level 0 into the event at 440,150 (1000 gold, 5 of item 4) and reads it through. */
    static void toFirstEvent() throws Exception
    {
        walk(UP, () -> Unit.inMotion);
        readUntil("the event's end", () -> !Unit.inMotion && !GameCanvas.dialogOpen, 30000);
    }
}
