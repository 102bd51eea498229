package com.alcatelonetouchx;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * The canvas base of the game: a full-screen, double-buffered MIDP game canvas with the frame
 * loop. Input, timing and the running flag belong to the game (its Device class), which this
 * package cannot name, so the game hands them in as a Host.
 */
public abstract class CanvasPlus extends javax.microedition.lcdui.game.GameCanvas
{
    /** What the frame loop needs from the game. */
    public interface Host
    {
        boolean running();

        long time();

        boolean showing(Displayable d);

        /** Starts a frame: the screen size, the frame buffer's Graphics, and the input latch. */
        void frame(Graphics g, int width, int height);

        /** type 0 press, 2 repeat, 4 release. */
        void key(int type, int keyCode, int gameAction);

        /** type 0 press, 2 drag, 4 release. */
        void pointer(int type, int x, int y);

        void stopped();
    }

    /** Milliseconds per frame. */
    private static final int FRAME_TIME = 50;

    public static Host host;

    protected CanvasPlus()
    {
        super(false);
    }

    public abstract void init();

    public abstract boolean update(Graphics g);

    /** Starts the frame loop on its own thread; it runs while the host says the game runs. */
    public final void startFrames()
    {
        new Thread(new Runnable()
        {
            public void run()
            {
                frames();
            }
        }).start();
    }

    private void frames()
    {
        Graphics g = getGraphics();
        while(host.running())
        {
            long start = host.time();
            if(host.showing(this))
            {
                host.frame(g, getWidth(), getHeight());
                g.setClip(0, 0, getWidth(), getHeight());
                update(g);
                flushGraphics();
            }
            long left = FRAME_TIME - (host.time() - start);
            try
            {
                Thread.sleep(left > 0 ? left : 1);
            }
            catch(InterruptedException _ex)
            {
            }
        }
        host.stopped();
    }

    private void sendKey(int type, int keyCode)
    {
        if(host == null)
            return;
        int action = 0;
        try
        {
            action = getGameAction(keyCode);
        }
        catch(IllegalArgumentException _ex)
        {
        }
        host.key(type, keyCode, action);
    }

    protected void keyPressed(int keyCode)
    {
        sendKey(0, keyCode);
    }

    protected void keyRepeated(int keyCode)
    {
        sendKey(2, keyCode);
    }

    protected void keyReleased(int keyCode)
    {
        sendKey(4, keyCode);
    }

    private void sendPointer(int type, int x, int y)
    {
        if(host != null)
            host.pointer(type, x, y);
    }

    protected void pointerPressed(int x, int y)
    {
        sendPointer(0, x, y);
    }

    protected void pointerDragged(int x, int y)
    {
        sendPointer(2, x, y);
    }

    protected void pointerReleased(int x, int y)
    {
        sendPointer(4, x, y);
    }
}
