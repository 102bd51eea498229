/*
 * Drives the battle menus: command 1 opens the skill page and command 2 the item page (both state
 * 17). FIRE picks an entry, battle state 2 is the target choice, and a second FIRE applies the
 * effect. The test checks MP cost and damage, the refusal when MP is too low, a capped heal and an
 * MP potion. This page() reads menuSelection, which is 6 on the skill page and 7 on the item page.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SkillItemTest extends BattleHarness
{
    static int page() throws Exception
    {
        return (Integer) get(GameCanvas.class, "menuSelection");
    }

    @Test
    public void aSkillPaysMpAndAddsItsPowerAPotionHealsTheChosenHero() throws Exception
    {
        toBattle(220, 2);
        Unit hero = hero();
        int mp = hero.attributes[13];
        command(1);
        waitFor("the skill page", () -> GameCanvas.state == 17, 2000);
        assertEquals(6, page());
        press(FIRE);
        waitFor("the target choice", () -> GameCanvas.state == 7 && battleState() == 2, 2000);
        Unit target = targetUnit();
        int hp = target.attributes[8];
        // damage gives the plain hit's low and high bounds, and the skill's power of 20 is added
        // to both ends.
        int[] range = damage(hero, target);
        press(FIRE);
        waitFor("the hit", () -> target.attributes[8] < hp, 3000);
        // skill 20: power 20, cost 10
        assertIn(new int[]{range[0] + 20, range[1] + 20}, hp - target.attributes[8]);
        // Attribute 13 is current MP, which drops by the skill's cost of 10.
        assertEquals(mp - 10, hero.attributes[13]);

        // with less MP than the cost the skill page refuses
        waitFor("the hero's turn", () -> battleState() == 0, 10000);
        // Setting MP to 9, one below the cost, makes the same skill unaffordable.
        hero.setStat(13, 9);
        command(1);
        waitFor("the skill page", () -> GameCanvas.state == 17, 2000);
        press(FIRE);
        // After three frames the state is still 17, so the page refused the choice instead of
        // moving to a target.
        frames(3);
        assertEquals(17, GameCanvas.state);
        press(LEFT_SOFT);
        waitFor("the battle", () -> GameCanvas.state == 7 && battleState() == 0, 2000);

        // the item page lists the potions; the first heals 100 HP (at most to the full amount)
        int hurt = hero.attributes[8];
        // Attribute 9 is maximum HP; the heal check needs the hero hurt by the earlier enemy
        // turns.
        assertTrue(hurt < hero.attributes[9]);
        command(2);
        waitFor("the item page", () -> GameCanvas.state == 17, 2000);
        assertEquals(7, page());
        press(FIRE);
        waitFor("the hero choice", () -> GameCanvas.state == 7 && battleState() == 2, 2000);
        assertSame(hero, targetUnit());
        press(FIRE);
        waitFor("the heal", () -> hero.attributes[8] > hurt, 2000);
        // The heal is capped at the maximum, so max 300 and 250 HP gives 300, while hpDelta still
        // records the full 100.
        assertEquals(Math.min(hero.attributes[9], hurt + 100), hero.attributes[8]);
        assertEquals("green +100", 100, hero.hpDelta);
        // Three left after one use means four potions were held beforehand.
        assertEquals(3, Unit.inventory[14]);

        // the second (an MP potion): +80 MP, in blue
        waitFor("the hero's turn", () -> battleState() == 0, 10000);
        command(2);
        waitFor("the item page", () -> GameCanvas.state == 17, 2000);
        press(DOWN);
        press(FIRE);
        waitFor("the hero choice", () -> GameCanvas.state == 7 && battleState() == 2, 2000);
        press(FIRE);
        // The refused skill spent nothing, so MP goes from 9 to 89.
        waitFor("the MP", () -> hero.attributes[13] == 9 + 80, 2000);
        assertEquals(80, hero.lastOp);
        assertEquals(1, Unit.inventory[16]);
    }
}
