import static org.junit.Assert.*;

import org.junit.Test;

public class TalkTest extends FieldHarness
{
    @Test
    public void nearAnNpcTheMarkerShowsAndFireOpensItsDialogue() throws Exception
    {
        toField();
        Unit hero = hero();
        Unit npc = (Unit) find(5, 2);
        Entity marker = (Entity) get(Unit.class, "menuUnit");
        assertFalse(marker.selectable);
        walk(DOWN, () -> hero.posY >= npc.posY);
        walkToStop(LEFT);
        assertSame(npc, Unit.oppTarget);
        assertTrue(marker.selectable);
        assertEquals(npc.posX, marker.posX);

        press(FIRE);
        assertTrue(talking());
        assertEquals(npc.getKind(), get(GameCanvas.class, "tipHero"));
        assertEquals(0, hero.facing & 3);
        assertEquals(1, npc.facing & 3);
        assertEquals(0, get(GameCanvas.class, "tipIndex"));
        assertTrue((Boolean) get(GameCanvas.class, "tipFlip"));
        press(FIRE);
        assertEquals(3, get(GameCanvas.class, "tipIndex"));
        press(FIRE);
        assertFalse(talking());

        press(FIRE);
        assertTrue(talking());
        press(RIGHT_SOFT);
        assertFalse(talking());
    }
}
