/*
 * Wins a battle, then polls frame by frame until it ends, collecting each new first dialog line
 * while a dialog is open and noting whether, in battle state 8, the hero moved more than 40 px
 * right. It then checks the four reward messages and the rewards themselves, the return to the
 * field at fieldX/fieldY, both enemies gone, and HP and MP refilled.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class VictoryTest extends BattleHarness
{
    @Test
    public void theRewardsComeOneByOneThenTheHeroesRunOffAndTheFieldReturns() throws Exception
    {
        toBattle(220, 2);
        Unit hero = hero();
        Unit a = enemy(0), b = enemy(1);
        int exp = hero.attributes[1], gold = Unit.gold, potions = Unit.inventory[14], ethers = Unit.inventory[16];
        fight(() -> battleState() == 7);
        // two type-14 enemies: 1 experience point and 6 gold a level each; one potion each
        int levels = a.attributes[0] + b.attributes[0];
        List<String> shown = new ArrayList<String>();
        int x = hero.posX;
        boolean ranOff = false;
        while(GameCanvas.inBattle)
        {
            String line = ((String[]) get(GameCanvas.class, "dialogLines"))[0];
            // A line is kept only while a dialog is open, and a repeated line is recorded once.
            if(GameCanvas.dialogOpen && !shown.contains(line))
                shown.add(line);
            ranOff |= battleState() == 8 && hero.posX > x + 40;
            frames(1);
        }
        assertEquals(4, shown.size());
        // The first message embeds the level sum and the second six times that sum.
        assertEquals("获得经验" + levels + "点", shown.get(0));
        assertEquals("获得金钱" + 6 * levels + "两", shown.get(1));
        assertTrue(shown.get(2).startsWith("获得:药品"));
        assertTrue(shown.get(3).startsWith("获得:药品"));
        assertEquals(exp + levels, hero.attributes[1]);
        assertEquals(gold + 6 * levels, Unit.gold);
        // Each drop may be item 14 or item 16, so only their combined count is checked, and it
        // rises by 2.
        assertEquals(potions + ethers + 2, Unit.inventory[14] + Unit.inventory[16]);
        assertTrue("the heroes ran off", ranOff);

        assertEquals(7, GameCanvas.state);
        assertSame(hero, Unit.player);
        assertEquals(fieldX, hero.posX);
        assertEquals(fieldY, hero.posY);
        assertTrue(hero.visible);
        assertFalse(a.isLive());
        assertFalse(b.isLive());
        assertEquals(0, Unit.unitCounts[1]);
        // Attributes 9 and 14 are maximum HP and MP; after the battle both current values equal
        // them.
        assertEquals(hero.attributes[9], hero.attributes[8]);
        assertEquals(hero.attributes[14], hero.attributes[13]);
        assertTrue(Camera.viewX <= hero.posX && hero.posX < Camera.viewX + Device.width);
    }
}
