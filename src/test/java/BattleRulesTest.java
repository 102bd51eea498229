/*
 * Checks the battle rules on units outside a running fight: blows against the damage rule and its
 * spread, level-ups and their carry-over, rewards from a group of enemies, and which units get
 * turns. The tests write Unit's shared groups and counts directly, so each sets up the state it
 * reads.
 */
import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class BattleRulesTest extends BattleHarness
{
    /** One strike of a at d (its full animation, frame by frame); the HP d lost. */
    static int strike(Unit a, Unit d)
    {
        // HP is reset to its cap first, so every strike starts from full and the loop below can
        // spot the hit as the first drop below the cap.
        d.attributes[8] = d.attributes[9];
        a.hpDelta = 0;
        a.partner = d;
        a.executeCommand(0);
        a.executeCommand(3);
        // The animation is stepped at most 20 frames and stops at the first HP drop, so a strike
        // that never lands returns 0.
        for(int i = 0; i < 20 && d.attributes[8] == d.attributes[9]; i++)
        {
            a.update();
            a.advance();
        }
        return d.attributes[9] - d.attributes[8];
    }

    @Test
    public void blowsFollowTheDamageRuleWithItsSpreadAndDefendHalvesThem() throws Exception
    {
        Unit hero = (Unit) Entity.create(1, 8, 0, 0);
        Unit enemy = (Unit) Entity.create(16, 1, 0, 0);
        for(int k = 0; k < 3; k++)
        {
            // Pass 0: the hero hits the enemy; pass 1: the enemy hits the hero; pass 2: the hero
            // hits the enemy while it defends.
            Unit a = k == 1 ? enemy : hero, d = k == 1 ? hero : enemy;
            d.defending = k == 2;
            int[] range = damage(a, d);
            Set<Integer> seen = new HashSet<Integer>();
            for(int i = 0; i < 60; i++)
            {
                int n = strike(a, d);
                assertIn(range, n);
                seen.add(n);
            }
            assertTrue("the spread", seen.size() > 1);
        }
    }

    static Unit unit(int level, int exp, int row)
    {
        Unit u = new Unit();
        u.attributes[0] = (short) level;
        u.attributes[1] = (short) exp;
        u.attributes[28] = (short) row;
        u.attributes[10] = 80;
        u.attributes[11] = 160;
        return u;
    }

    @Test
    public void aLevelUpCarriesTheRestOverOneLevelAtATimeUpToTheCap()
    {
        Unit u = unit(2, 20, 0);
        // 30 experience at level 2 gives one level and leaves 2; the HP cap becomes 80 + 3 * 160 /
        // 8 = 140, and HP is refilled to it.
        assertEquals(3, u.addExperience(10));
        assertEquals(2, u.attributes[1]);
        assertEquals("HP cap and HP follow the level", 80 + 3 * 160 / 8, u.attributes[9]);
        assertEquals(u.attributes[9], u.attributes[8]);
        assertEquals(0, u.addExperience(5));
        assertEquals(7, u.attributes[1]);
        // 1007 experience gains one level only, from 3 to 4; all the rest stays as experience.
        assertEquals(4, u.addExperience(1000));
        assertEquals(1007 - Unit.expTable[3], u.attributes[1]);
        u = unit(29, 0, 0);
        // At the cap of level 30 the surplus is dropped (experience 0), and further experience
        // returns -1 and changes nothing.
        assertEquals(30, u.addExperience(Unit.expTable[29] + 50));
        assertEquals(0, u.attributes[1]);
        assertEquals(-1, u.addExperience(100));
        assertEquals(30, u.attributes[0]);
        assertEquals(0, u.attributes[1]);
    }

    static void enemies(Unit... units)
    {
        for(int i = 0; i < 3; i++)
            Unit.unitGroups[1][i] = i < units.length ? units[i] : null;
        Unit.unitCounts[1] = units.length;
    }

    @Test
    public void rewardsAddUpPerLevelAndKeepAtMostThreeItemPairs() throws Exception
    {
        int full = 0, twice = 0;
        for(int s = 0; s < 200; s++)
        {
            seed(s);
            // row 0 (type 14): 1 experience and 6 gold a level; drops 14, 16 or 15
            enemies(unit(1, 0, 0), unit(2, 0, 0), unit(3, 0, 0));
            Unit.collectRewards();
            assertEquals(6, Unit.rewards[0]);
            assertEquals(36, Unit.rewards[1]);
            int drops = 0;
            for(int i = 0; i < Unit.rewardCount; i++)
            {
                int item = Unit.rewards[2 + 2 * i];
                assertTrue(item == 14 || item == 15 || item == 16);
                drops += Unit.rewards[3 + 2 * i];
                // Counts pairs holding more than one item; together with full, it must be seen at
                // least once across the 200 seeds.
                twice += Unit.rewards[3 + 2 * i] > 1 ? 1 : 0;
            }
            assertTrue(drops <= 3);
            // row 4 (type 21) can drop two items from one enemy: still three pairs at most
            enemies(unit(1, 4, 0), unit(1, 4, 0), unit(1, 4, 0));
            Unit.collectRewards();
            assertTrue(Unit.rewardCount <= 3);
            Set<Integer> items = new HashSet<Integer>();
            for(int i = 0; i < Unit.rewardCount; i++)
                assertTrue("one pair per item", items.add(Unit.rewards[2 + 2 * i]));
            full += Unit.rewardCount == 3 ? 1 : 0;
        }
        assertTrue(full > 0 && twice > 0);
        // Empties the enemy group again so it does not carry into other tests.
        enemies();
    }

    @Test
    public void turnsGoToLivingUnitsOnlyInOrderAndWrap()
    {
        Unit a = unit(1, 0, 0), b = unit(1, 0, 0), c = unit(1, 0, 0);
        // unit() leaves HP at 0, so b starts dead while a and c live.
        a.attributes[8] = 5;
        c.attributes[8] = 7;
        Unit.unitGroups[0] = new Unit[]{a, b, c};
        Unit.unitCounts[0] = 3;
        assertEquals(2, Unit.nextAlive(0, 0, 1, false));
        assertEquals("wrapped: all have acted", 0, Unit.nextAlive(0, 2, 1, false));
        assertEquals(0, Unit.nextAlive(0, 2, -1, false));
        for(int i = 0; i < 30; i++)
            assertNotSame("the enemies strike living heroes", b, Unit.randomUnit(0, false));
        a.attributes[8] = 0;
        assertEquals(2, Unit.firstAlive(0, false));
        assertFalse(Unit.isDefeated(0));
        c.attributes[8] = 0;
        assertTrue(Unit.isDefeated(0));
    }
}
