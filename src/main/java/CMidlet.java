/*
 * Hosts the game for the MIDlet lifecycle. startApp builds a GameCanvas around this MIDlet and
 * starts its thread; initGame then makes the full-screen game canvas, registers this object as
 * CanvasPlus's host, sizes Device and initialises the canvas; startGame shows it and starts
 * frames. The host callbacks pass key and pointer events to Device, and each frame's size and
 * Graphics go there too. Device.running, which destroyApp clears, is what running() reports.
 */
import com.alcatelonetouchx.CanvasPlus;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the logo canvas (which runs the start-up check and then calls initGame and
 * startGame), and serves the game canvas's frame loop with Device's input and GameCanvas's clock.
 */
public class CMidlet extends MIDlet implements CanvasPlus.Host
{
    private GameCanvas canvas;
    private boolean started;

    protected void startApp()
    {
        // startApp runs again after each pause, so the flag stops a second canvas and thread from
        // being created.
        if(!started)
        {
            started = true;
            new GameCanvas(this).startThread();
        }
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
        // Once this is cleared, running() returns false.
        Device.running = false;
    }

    void initGame()
    {
        canvas = new GameCanvas();
        canvas.setFullScreenMode(true);
        CanvasPlus.host = this;
        Device.setScreenSize(canvas.getWidth(), canvas.getHeight());
        canvas.init();
    }

    void startGame()
    {
        Display.getDisplay(this).setCurrent(canvas);
        canvas.startFrames();
    }

    public boolean running()
    {
        return Device.running;
    }

    public long time()
    {
        return GameCanvas.getTime();
    }

    public boolean showing(Displayable d)
    {
        return GameCanvas.currentDisplayable() == d;
    }

    public void frame(Graphics g, int width, int height)
    {
        Device.setScreenSize(width, height);
        Device.graphics = g;
        // Latching last means the presses gathered since the previous frame become this frame's
        // presses.
        Device.latch();
    }

    public void key(int type, int keyCode, int gameAction)
    {
        Device.keyEvent(type, keyCode, gameAction);
    }

    public void pointer(int type, int x, int y)
    {
        Device.pointerEvent(type, x, y);
    }

    public void stopped()
    {
        notifyDestroyed();
    }
}
