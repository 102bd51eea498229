/*
 * The hero walks beside a standing NPC, which becomes Unit.interactTarget and moves the marker to
 * the NPC's x. FIRE opens its dialogue with talkIndex set to the NPC's kind, turning hero and NPC
 * to face each other (low facing bits 0 and 1), with the portrait on the left. FIRE advances the
 * dialogue, and right soft skips it.
 */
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
        Entity marker = (Entity) get(Unit.class, "targetMarker");
        // The marker stays unselectable until a target is near.
        assertFalse(marker.selectable);
        walk(DOWN, () -> hero.posY >= npc.posY);
        walkToStop(LEFT);
        assertSame(npc, Unit.interactTarget);
        assertTrue(marker.selectable);
        assertEquals(npc.posX, marker.posX);

        press(FIRE);
        waitFor("the dialogue", () -> talking(), 2000);
        assertEquals(npc.getKind(), get(GameCanvas.class, "talkIndex"));
        assertEquals(0, hero.facing & 3);
        assertEquals(1, npc.facing & 3);
        assertEquals(0, get(GameCanvas.class, "talkLine"));
        assertTrue((Boolean) get(GameCanvas.class, "portraitLeft"));
        press(FIRE);
        // One FIRE moves talkLine from 0 to 3 in this dialogue.
        waitFor("the next entry", () -> (Integer) get(GameCanvas.class, "talkLine") == 3, 2000);
        assertTrue(talking());
        press(FIRE);
        waitFor("the end of the dialogue", () -> !talking(), 2000);
        // Three frames later it is still closed, so the last FIRE did not reopen the dialogue.
        frames(3);
        assertFalse(talking());

        // right soft skips to the end
        press(FIRE);
        waitFor("the dialogue again", () -> talking(), 2000);
        press(RIGHT_SOFT);
        waitFor("the dialogue skipped", () -> !talking(), 2000);
    }
}
