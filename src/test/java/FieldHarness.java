/** Field helpers: walking with held keys, answering a script's dialogues, reading the game's private state. */
public abstract class FieldHarness extends GameHarness
{
    static Unit hero()
    {
        return Unit.player;
    }

    /** Holds a key, with the host's repeats, until c holds (at most 300 frames). */
    static void walk(int key, Condition c) throws Exception
    {
        display().keyPressed(key);
        for(int i = 0; i < 300 && !c.holds(); i++)
        {
            frames(1);
            display().keyRepeated(key);
        }
        display().keyReleased(key);
        frames(2);
        if(!c.holds())
            throw new AssertionError("walked 300 frames and the condition never held");
    }

    /** Holds a key until the hero has not moved for 5 frames. */
    static void walkToStop(int key) throws Exception
    {
        int[] last = {-1, -1, 0};
        walk(key, () -> {
            Unit h = hero();
            if(h.posX == last[0] && h.posY == last[1])
                return ++last[2] >= 5;
            last[0] = h.posX;
            last[1] = h.posY;
            last[2] = 0;
            return false;
        });
    }

    static boolean talking() throws Exception
    {
        return (Boolean) get(GameCanvas.class, "talkVisible");
    }

    /** Lets the running script go on, answering each dialogue and message with fire, until c holds. */
    static void answerUntil(String what, Condition c) throws Exception
    {
        long end = System.currentTimeMillis() + 240000;
        while(!c.holds())
        {
            if(System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            if(talking() || GameCanvas.dialogOpen || GameCanvas.inBattle)
                press(FIRE);
            else
                frames(1);
        }
    }

    static Entity find(int type, int facing)
    {
        return Entity.findEntity(type, facing);
    }
}
