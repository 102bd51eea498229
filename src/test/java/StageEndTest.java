import static org.junit.Assert.*;

import org.junit.Test;

public class StageEndTest extends FieldHarness
{
    static void nextStage(int stage, boolean goods) throws Exception
    {
        answerUntil("the intro of stage " + stage, () -> GameCanvas.state == 14);
        assertEquals(stage, GameCanvas.stage);
        int gold = Unit.gold;
        byte[] inventory = Unit.inventory.clone();
        int level = hero().attributes[0];
        press(FIRE);
        waitFor("the field of stage " + stage, () -> GameCanvas.state == 7, 5000);
        // carried over through the autosave
        if(goods)
        {
            assertEquals(gold, Unit.gold);
            assertArrayEquals(inventory, Unit.inventory);
        }
        assertEquals(level, hero().attributes[0]);
        assertEquals(GameCanvas.stages[stage][0], GameCanvas.currentLevel);
        assertEquals(GameCanvas.stages[stage][3], hero().posX);
        assertEquals(GameCanvas.stages[stage][4], hero().posY);
    }

    @Test
    public void eachStageEndsWithItsLastTriggerAndTheLastShowsTheEnding() throws Exception
    {
        toField();
        Unit hero = hero();
        Entity chest = find(38, 21);
        walk(LEFT, () -> hero.posX <= chest.posX);
        walkToStop(DOWN);
        press(FIRE);
        waitFor("the gold", () -> Unit.gold == 400, 2000);
        press(FIRE);
        waitFor("the chest to go", () -> !chest.isLive(), 2000);
        // the story's battles are strong: the hero is first raised to level 30, standing in for
        // the fights a player wins before (answerUntil fights them with fire)
        while(hero.attributes[0] < 30)
            hero.addExperience(1000);

        // stage 0 ends with script 15 (its battle, autosave, then the end)
        walk(UP, () -> hero.posY <= 245);
        walk(RIGHT, () -> Unit.inMotion);
        nextStage(1, true);

        // stage 1: script 22, the second hero joins, his level raised; then the stage ends
        walk(LEFT, () -> Unit.inMotion);
        answerUntil("the second hero", () -> Unit.unitCounts[0] == 2 && Unit.unitGroups[0][1].attributes[0] == 14);
        assertEquals(1, Unit.unitGroups[0][1].type);
        // script 22 fights its last battle after its autosave: that fight's rewards stay behind
        nextStage(2, false);

        // the last stage's end: the ending text, no going on, left soft to the title
        walk(LEFT, () -> Unit.inMotion);
        answerUntil("the ending", () -> GameCanvas.state == 14);
        assertEquals(GameCanvas.stages.length, GameCanvas.stage);
        press(FIRE);
        assertEquals(14, GameCanvas.state);
        press(LEFT_SOFT);
        waitFor("the title", () -> GameCanvas.state == 4, 2000);
    }
}
