/*
 * Drives one headless run of the game for tests. The constructor builds a fresh class loader over
 * the test class path and starts MicroEmulator's Headless main with file record stores. It then
 * polls until the Rock MIDlet has a canvas. get, set and call reach GameCanvas members by
 * reflection, and key and hold send key events. frames and waitFor pace the test against the game
 * loop's frameCounter and fields. Every helper needs the canvas that the constructor found.
 */
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;

/**
 * One start of the game, as a phone starts it: Rock run headless in MicroEmulator, in a class
 * loader of its own so that each start begins with fresh statics, its record store kept in files
 * under home. Fields and methods of GameCanvas are reached by name.
 */
public class Game
{
  public static final int LEFT_SOFT = -6;
  public static final int RIGHT_SOFT = -7;

  public final File home;
  public final Class<?> canvasClass;
  public final Object canvas;

  public static Game start() throws Exception
  {
    return new Game(Files.createTempDirectory("game").toFile());
  }

  public Game(File home) throws Exception
  {
    this.home = home;
    String[] paths = System.getProperty("java.class.path").split(File.pathSeparator);
    URL[] urls = new URL[paths.length];
    for (int i = 0; i < paths.length; i++)
    {
      urls[i] = new File(paths[i]).toURI().toURL();
    }
    // The parent is the system loader's parent, so classes on the class path are loaded again by
    // this loader rather than shared with earlier starts.
    ClassLoader loader = new URLClassLoader(urls, ClassLoader.getSystemClassLoader().getParent());
    System.setProperty("java.awt.headless", "true");
    // Pointing user.home at home puts the file record store there, so a second Game built on the
    // same directory sees the first one's saved records.
    System.setProperty("user.home", home.getPath());
    Thread.currentThread().setContextClassLoader(loader);
    loader.loadClass("org.microemu.app.Headless").getMethod("main", String[].class)
        .invoke(null, (Object) new String[] {"--rms", "file", "Rock"});
    // MicroEmulator loads the MIDlet's classes in a class loader of its own.
    Method current = loader.loadClass("org.microemu.MIDletBridge").getMethod("getCurrentMIDlet");
    Object midlet = null;
    Object found = null;
    // Polls every 20 ms for up to 500 tries, about 10 s. A Rock whose canvas field is still null
    // keeps the loop going, because startApp sets that field only after construction.
    for (int i = 0; i < 500 && found == null; i++)
    {
      Thread.sleep(20);
      midlet = current.invoke(null);
      if (midlet != null && midlet.getClass().getName().equals("Rock"))
      {
        Field field = midlet.getClass().getDeclaredField("canvas");
        field.setAccessible(true);
        found = field.get(midlet);
      }
    }
    canvas = found;
    // GameCanvas is loaded through the MIDlet's own loader so that canvasClass is the same class
    // as the canvas object's, which reflection needs.
    canvasClass = midlet.getClass().getClassLoader().loadClass("GameCanvas");
  }

  /** Ends the game loop and the MIDlet. */
  public void stop() throws Exception
  {
    set("exitRequested", true);
    Thread.sleep(300);
  }

  public Object get(String name) throws Exception
  {
    Field field = canvasClass.getDeclaredField(name);
    field.setAccessible(true);
    return field.get(canvas);
  }

  public int i(String name) throws Exception
  {
    return ((Number) get(name)).intValue();
  }

  public void set(String name, Object value) throws Exception
  {
    Field field = canvasClass.getDeclaredField(name);
    field.setAccessible(true);
    field.set(canvas, value);
  }

  public Object call(String name, Object... args) throws Exception
  {
    // The search walks up from GameCanvas through its superclasses, so a method declared only in a
    // superclass is found too.
    for (Class<?> type = canvasClass; type != null; type = type.getSuperclass())
    {
      for (Method method : type.getDeclaredMethods())
      {
        // Methods are matched by name and parameter count only, so among overloads with the same
        // count the first one found is called; boxed int arguments are unboxed by invoke.
        if (method.getName().equals(name) && method.getParameterTypes().length == args.length)
        {
          method.setAccessible(true);
          return method.invoke(canvas, args);
        }
      }
    }
    throw new NoSuchMethodException(name);
  }

  /** The key code the device sends for a game action such as Canvas.LEFT (2). */
  public int code(int gameAction) throws Exception
  {
    return (Integer) call("getKeyCode", gameAction);
  }

  /**
   * These equal the Canvas game action constants UP, LEFT, RIGHT, DOWN and FIRE.
   */
  public static final int UP = 1, LEFT = 2, RIGHT = 5, DOWN = 6, FIRE = 8;

  /** Presses a key until one frame has read it, then releases it and lets a frame see that. */
  public void key(int keyCode) throws Exception
  {
    call("keyPressed", keyCode);
    frames(1);
    // The extra 40 ms keeps the release from arriving right on the frame that read the press.
    Thread.sleep(40);
    call("keyReleased", keyCode);
    frames(1);
  }

  /** Holds a key down for the given number of frames. */
  public void hold(int keyCode, int count) throws Exception
  {
    call("keyPressed", keyCode);
    frames(count);
    call("keyReleased", keyCode);
    frames(1);
  }

  public void action(int gameAction) throws Exception
  {
    key(code(gameAction));
  }

  /** From the first run's language screen to the main menu. */
  public Game toMenu() throws Exception
  {
    // Waits for the picker's setup, confirms the language, then waits for menu state 0 and for its
    // setup to finish before returning.
    waitFor("screenSetupState", 1, 10);
    action(FIRE);
    waitFor("gameState", 0, 20);
    waitFor("screenSetupState", 1, 5);
    return this;
  }

  /** From the main menu, a new game to the stage select. */
  public Game toStageSelect() throws Exception
  {
    action(FIRE);
    action(FIRE);
    waitFor("gameState", 50, 10);
    frames(4);
    return this;
  }

  /** From the stage select, into the chosen stage once the player has landed. */
  public Game toStage() throws Exception
  {
    action(FIRE);
    waitFor("gameState", 20, 20);
    return this;
  }

  public int[] player() throws Exception
  {
    return ((int[][]) get("sprites"))[0];
  }

  /** Waits until the field holds the value, or fails after the given seconds. */
  public void waitFor(String name, int value, int seconds) throws Exception
  {
    // seconds is widened to long before it is multiplied, so a large count cannot overflow.
    long end = System.currentTimeMillis() + seconds * 1000L;
    while (i(name) != value)
    {
      if (System.currentTimeMillis() > end)
      {
        throw new AssertionError(name + " is " + i(name) + ", not " + value);
      }
      Thread.sleep(20);
    }
  }

  /** Lets the game run the given number of frames. */
  public void frames(int count) throws Exception
  {
    int target = i("frameCounter") + count;
    // Each frame gets up to 1 s, plus 2 s of slack; on timeout the method returns without failing,
    // so callers check the resulting state themselves.
    long end = System.currentTimeMillis() + count * 1000L + 2000L;
    while (i("frameCounter") < target && System.currentTimeMillis() < end)
    {
      Thread.sleep(10);
    }
  }
}
