/*
 * Drives one attack through the running game: the attack command, the target moved by right and
 * left, a tap confirming the second enemy, then the hit checked against the damage rule.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class AttackTest extends BattleHarness
{
    @Test
    public void attackTakesATargetByKeyOrTapAndStrikesItByTheDamageRule() throws Exception
    {
        toBattle(220, 2);
        assertEquals(2, Unit.unitCounts[1]);
        command(0);
        waitFor("the target choice", () -> battleState() == 2, 2000);
        assertSame(enemy(0), targetUnit());
        press(RIGHT);
        assertSame(enemy(1), targetUnit());
        press(LEFT);
        assertSame(enemy(0), targetUnit());

        Unit target = enemy(1);
        int hp = target.attributes[8];
        // Computed before the tap, from the hero and the target as they stand; the HP the target
        // loses must fall inside it.
        int[] range = damage(hero(), target);
        // the first frame of the touch selects the enemy under it, the next one confirms it
        tap(target.posX - Camera.viewX, target.posY - Camera.viewY - 4);
        waitFor("the strike", () -> hero().facing == 9, 2000);
        waitFor("the hit", () -> target.attributes[8] < hp, 2000);
        assertIn(range, hp - target.attributes[8]);
        assertEquals("the red popup", target.attributes[8] - hp, target.hpDelta);
        // The untargeted enemy keeps its HP equal to its cap.
        assertEquals(enemy(0).attributes[9], enemy(0).attributes[8]);
        waitFor("the enemies' turn", () -> battleState() >= 5, 5000);
    }
}
