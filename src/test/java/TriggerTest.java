import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

public class TriggerTest extends FieldHarness
{
    @Test
    public void walkingIntoEachTriggerRunsItsScript() throws Exception
    {
        toField();
        Unit hero = hero();
        int gold = Unit.gold;

        // script 7: the hero walks to 435,110, a dialogue, then 1000 gold and 5 of item 4 with a message
        walk(UP, () -> Unit.inMotion);
        waitFor("script 7's dialogue", () -> talking(), 5000);
        assertEquals(435, hero.posX);
        assertEquals(110, hero.posY);
        assertEquals(18, get(GameCanvas.class, "talkIndex"));
        assertFalse((Boolean) get(GameCanvas.class, "portraitLeft"));   // its flags 0x401: portrait on the right
        answerUntil("script 7's message", () -> GameCanvas.dialogOpen);
        assertEquals(gold + 1000, Unit.gold);
        assertEquals(5, Unit.inventory[4]);
        answerUntil("the end of script 7", () -> !Unit.inMotion);
        assertNull(find(35, 7));

        // script 12: the area in the top wall's notch pushes the hero back down with a line
        walk(RIGHT, () -> hero.posX >= 660);
        Entity area = find(35, 12);
        walk(UP, () -> Unit.inMotion);
        waitFor("script 12's line", () -> talking(), 5000);
        assertEquals(29, get(GameCanvas.class, "talkIndex"));
        assertEquals(45 + 25, hero.posY);   // entered at 45 (hit rect top 37 < 40), pushed 25 down
        assertFalse(Geometry.overlaps(area.bounds, hero.hitRect));
        answerUntil("the end of script 12", () -> !Unit.inMotion);
        assertTrue(area.isLive());

        // script 15: its units walk and turn, a battle (won by the hero raised to level 30 first),
        // dialogues, the quest update, then the stage ends
        while(hero.attributes[0] < 30)
            hero.addExperience(1000);
        walk(DOWN, () -> Unit.inMotion);
        waitFor("script 15's battle", () -> GameCanvas.inBattle, 10000);
        answerUntil("script 15's first dialogue", () -> talking());
        assertEquals(34, get(GameCanvas.class, "talkIndex"));
        Entity one = Entity.entityAt(1);
        assertEquals(750, one.posX);
        assertEquals(160, one.posY);
        assertEquals(3, one.facing);
        assertEquals(800, Entity.entityAt(-3).posX);
        answerUntil("the quest update", () -> GameCanvas.dialogOpen && Unit.currentQuest() == 7);
        String[] lines = (String[]) get(GameCanvas.class, "dialogLines");
        assertEquals(GameCanvas.strings[451 + 14], lines[0]);
        answerUntil("the next stage's intro", () -> GameCanvas.state == 14);

        // the menu's quest page shows the new quest
        press(FIRE);
        waitFor("the field of stage 1", () -> GameCanvas.state == 7, 5000);
        press(LEFT_SOFT);
        waitFor("the menu", () -> GameCanvas.state == 8, 2000);
        press(RIGHT);
        press(RIGHT);
        java.lang.reflect.Field f = MenuPanel.class.getDeclaredField("lines");
        f.setAccessible(true);
        Vector<?> page = (Vector<?>) f.get(get(GameCanvas.class, "itemList"));
        assertEquals(GameCanvas.strings[451 + 14], page.elementAt(0));
    }
}
