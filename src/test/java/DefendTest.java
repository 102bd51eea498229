/*
 * Checks the defend command in a two-enemy battle: it halves each blow, both enemies strike once
 * in order, and the heroes' next turn clears it. Then a downed enemy can neither be targeted nor
 * strike.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class DefendTest extends BattleHarness
{
    @Test
    public void defendHalvesTheBlowsThenEachLivingEnemyStrikesOnceAndTheHeroesGoAgain() throws Exception
    {
        toBattle(220, 2);
        Unit hero = hero();
        // Each damage result is read as a lowest-to-highest range, as the check that the halved
        // maximum is below the full minimum shows.
        int[] blow0 = damage(enemy(0), hero), blow1 = damage(enemy(1), hero);
        command(3);
        waitFor("the enemies' turn", () -> battleState() >= 5, 2000);
        assertTrue(hero.defending);
        int[] half0 = damage(enemy(0), hero), half1 = damage(enemy(1), hero);
        assertTrue(half0[1] < blow0[0]);
        int hp = hero.attributes[8];
        waitFor("the first blow", () -> hero.attributes[8] < hp, 5000);
        // menuSelection tells which enemy is striking: 0 during the first blow, 1 during the
        // second.
        assertEquals(0, (int) (Integer) get(GameCanvas.class, "menuSelection"));
        assertIn(half0, hp - hero.attributes[8]);
        int hp2 = hero.attributes[8];
        waitFor("the second blow", () -> hero.attributes[8] < hp2, 5000);
        assertEquals(1, (int) (Integer) get(GameCanvas.class, "menuSelection"));
        assertIn(half1, hp2 - hero.attributes[8]);
        waitFor("the heroes' turn", () -> battleState() == 0, 5000);
        assertFalse(hero.defending);

        // a downed enemy is no target and strikes no more
        fight(() -> enemy(0).attributes[8] <= 0);
        command(0);
        waitFor("the target choice", () -> battleState() == 2, 2000);
        assertSame(enemy(1), targetUnit());
        press(RIGHT);
        // Right does not move the target onto the downed enemy.
        assertSame(enemy(1), targetUnit());
        int hp3 = hero.attributes[8];
        press(FIRE);
        waitFor("the enemies' turn", () -> battleState() >= 5, 5000);
        assertIn(blow1, hp3 - waitForBlow(hp3));
        waitFor("the heroes' turn", () -> battleState() == 0, 5000);
        assertEquals(11, enemy(0).facing);
    }

    static int waitForBlow(int hp) throws Exception
    {
        // Returns the hero's HP after the next drop, so the caller can work out the size of the
        // blow.
        waitFor("a blow", () -> hero().attributes[8] < hp, 5000);
        return hero().attributes[8];
    }
}
