import java.lang.reflect.Field;
import java.util.Random;

/** Battle helpers: walking the hero of level 0 into an enemy, the battle's own state. */
public abstract class BattleHarness extends GameHarness
{
    /** Where the hero stood when the battle began. */
    static int fieldX, fieldY;

    /** Holds a direction key until the condition holds (or 200 frames pass). */
    static void walk(int key, Condition until) throws Exception
    {
        display().keyPressed(key);
        for(int i = 0; i < 200 && !until.holds(); i++)
        {
            frames(1);
            display().keyRepeated(key);
        }
        display().keyReleased(key);
        frames(2);
    }

    /** Fixes the game's dice, so a fight goes the same way on every run. */
    static void seed(long s) throws Exception
    {
        set(Unit.class, "random", new Random(s));
    }

    static void set(Class<?> c, String name, Object value) throws Exception
    {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    static int battleState() throws Exception
    {
        return (Integer) get(GameCanvas.class, "battleState");
    }

    static Unit enemy(int i)
    {
        return Unit.unitGroups[1][i];
    }

    static Unit hero()
    {
        return Unit.unitGroups[0][0];
    }

    /**
     * From the start of level 0 down the right side to y 600, west above the enemies, then down
     * onto the enemy at x: it rushes at the hero and the battle begins behind the wipe.
     */
    static void toBattle(int x, long dice) throws Exception
    {
        seed(dice);
        toField();
        walk(DOWN, () -> Unit.player.posY >= 600);
        walk(LEFT, () -> Unit.player.posX <= x);
        walk(DOWN, () -> GameCanvas.wipePos >= 0);
        fieldX = Unit.player.posX;
        fieldY = Unit.player.posY;
        waitFor("the battle", () -> GameCanvas.inBattle && GameCanvas.wipePos < 0, 5000);
    }

    /** At the hero's turn: opens the command dialog and picks line n (0 attack .. 4 cancel). */
    static void command(int n) throws Exception
    {
        waitFor("the hero's turn", () -> battleState() == 0, 10000);
        press(FIRE);
        waitFor("the command dialog", () -> GameCanvas.dialogOpen, 2000);
        for(int i = 0; i < n; i++)
            press(DOWN);
        press(FIRE);
    }

    static Unit targetUnit() throws Exception
    {
        return (Unit) get(GameCanvas.class, "targetUnit");
    }

    /**
     * The damage a blows does by the rules: level * power / target level + power * power / target
     * defence, halved for enemies (myTurn false), a spread of a quarter around it, halved again
     * when the target defends; {lowest, highest}.
     */
    static int[] damage(Unit a, Unit d)
    {
        short[] s = a.attributes, t = d.attributes;
        int n = s[0] * s[18] / t[0] + s[18] * s[18] / t[23];
        if(!a.myTurn)
            n >>= 1;
        int spread = n >> 2;
        int lo = n - (spread >> 1);
        int hi = spread > 0 ? lo + spread - 1 : n;
        return d.defending ? new int[]{lo >> 1, hi >> 1} : new int[]{lo, hi};
    }

    static void assertIn(int[] range, int v)
    {
        if(v < range[0] || v > range[1])
            throw new AssertionError(v + " not in " + range[0] + ".." + range[1]);
    }

    /** Plays the heroes' turns with plain attacks on the first target until the battle ends or until holds. */
    static void fight(Condition until) throws Exception
    {
        long end = System.currentTimeMillis() + 240000;
        while(GameCanvas.inBattle && !until.holds())
        {
            if(System.currentTimeMillis() > end)
                throw new AssertionError("the fight does not end");
            int ms = battleState();
            if(ms == 0 || ms == 2 || ms == 1 && GameCanvas.dialogOpen)
                press(FIRE);
            else
                frames(1);
        }
    }
}
