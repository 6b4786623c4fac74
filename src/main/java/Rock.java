/*
 * Starts the game only once: the first startApp builds the full-screen canvas and a thread that
 * runs its gameLoop, and later calls only show that canvas again. destroyApp ends the run through
 * a static flag that it shares with GameCanvas.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that starts the game: one GameCanvas, shown full screen, whose gameLoop runs on its
 * own thread.
 */
public class Rock extends MIDlet
{
  private static Rock instance;
  private GameCanvas canvas;

  public Rock()
  {
    // The static field lets getMidlet return this instance to code that has no reference to it.
    instance = this;
  }

  public static MIDlet getMidlet()
  {
    return instance;
  }

  protected void startApp()
  {
    if (canvas == null)
    {
      canvas = new GameCanvas(this);
      canvas.setFullScreenMode(true);
      Display.getDisplay(this).setCurrent(canvas);
      new Thread(new Runnable()
      {
        public void run()
        {
          canvas.gameLoop();
        }
      }).start();
    }
    else
    {
      Display.getDisplay(this).setCurrent(canvas);
    }
  }

  protected void pauseApp()
  {
  }

  protected void destroyApp(boolean unconditional)
  {
    // This only raises GameCanvas's static exitRequested flag; nothing here stops the loop thread
    // directly.
    GameCanvas.exitRequested = true;
  }
}
