import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet that owns the game canvas and a background thread which asks the canvas to repaint at a
 * fixed rate.
 */
public class GameMIDlet extends MIDlet implements Runnable
{
  GameView canvas = new GameView();
  /** 
   * Thread object to be used for game management
   */
  Thread thread;
  /**
   * Delay value in between frames. Defaults to 100ms
   */
  static short frameDelay = 100;
  /**GameMIDlet as singleton*/
  static GameMIDlet instance;

  /**
   * Default constructor. Registers the singleton and starts the game thread.
   */
  public GameMIDlet() 
  {
    instance = this;
    thread = new Thread(this);
    // The thread starts in the constructor, so repaint calls can begin before startApp has made
    // the canvas current.
    thread.start();
  }

  /** 
   * Overrides MID's startApp() method
   */
  public void startApp() 
  {
    Display.getDisplay(this).setCurrent(canvas);
  }

  /** 
   * Overrides MID's pauseApp() method
   */
  public void pauseApp() {}

  /** 
   * Overrides MID's destroyApp() method
   */
  public void destroyApp(boolean f) 
  {
    // Ends the frame thread's loop.
    thread = null;
  }

  /** 
   * Method to be used by canvas thread to quit the midlet
   */
  public static void quit() 
  {
    instance.destroyApp(true);
    instance.notifyDestroyed();
    // instance is cleared here, so quit may run only once per MIDlet.
    instance = null;
  }

  /** 
   * Implements Runnable's run() method
   */
  public void run()
  {
    // This loop runs until destroyApp. Each pass sleeps frameDelay ms, requests a repaint, then
    // suggests a collection. Exceptions are swallowed so one failed pass does not stop the loop.
    while (thread != null) 
    {
      try 
      {
        Thread.sleep(frameDelay);
        canvas.repaint();
        System.gc();
      } 
      catch (Exception e) {}
    }
  }
}
