import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Routes key and soft-command input to Input, and fixes the logical screen size.
 */
final class GameCanvas extends Canvas implements CommandListener
{
  static boolean initialized = false;
  
  private Command leftCommand;
  private Command rightCommand;
  private static int[] shadowPixels;
  // Volatile: GameMidlet.run spins on it until the event thread's first paint() sets it.
  static volatile Graphics screenGraphics;
  static int screenHeight;
  private boolean smoothScroll = true;
  private boolean showCursor = true;
  
  private boolean sizeChanged = false;
  private boolean swapCommands = false;
  
  static int screenWidth;
  
  public final void commandAction(Command cmd, Displayable displayable)
  {
    // With CLLG set, the two commands report each other's key codes.
    if (cmd == leftCommand)
      Input.keyPressed(swapCommands ? Input.rightSoftKey1 : Input.leftSoftKey1, this);
    else if (cmd == rightCommand)
      Input.keyPressed(swapCommands ? Input.leftSoftKey1 : Input.rightSoftKey1, this);
  }
  
  static void drawShadow(Image img)
  {
    // The ARGB fill is built only once, and it is drawn on every call in the trns mode.
    if (shadowPixels == null) {
      if (Input.getInt("trns", 0) == 1) {
        shadowPixels = new int[screenWidth * screenHeight];
        for (int i = 0; i < shadowPixels.length; i++)
          shadowPixels[i] = 0x50000000;
      }
      else {
        Image shadow = Engine.loadImage("/shadow");
        int w = img.getWidth();
        int h = img.getHeight();
        int sw = shadow.getWidth();
        int sh = shadow.getHeight();
        // Tiles the shadow image over img from the top-left corner.
        for (int y = 0; y < h; y += sh)
          for (int x = 0; x < w; x += sw)
            img.getGraphics().drawImage(shadow, x, y, Graphics.LEFT | Graphics.TOP);
      }
    }
    if (shadowPixels != null)
      // processAlpha is true, so the fill blends over img instead of replacing it.
      img.getGraphics().drawRGB(shadowPixels, 0, screenWidth, 0, 0, screenWidth, screenHeight, true);
  }
  
  public final void hideNotify()
  {
    // A canvas still shown is not hidden: MicroEmulator sends this after showNotify when the
    // canvas is set current again, as submitScores does.
    if (isShown())
      return;
    GameMidlet.paused = true;
    Engine.pause();
  }
  
  final void loadSettings() {
    // Full-screen mode and the commands are applied before getWidth/getHeight are read, because
    // both change the reported size.
    if (!Input.getBoolean("noFullScr", false))
      setFullScreenMode(true);
    smoothScroll = Input.getBoolean("SN", smoothScroll);
    showCursor = Input.getBoolean("SC", showCursor);
    sizeChanged = Input.getBoolean("CLIP", sizeChanged);
    if (Input.getBoolean("CL", false)) {
      swapCommands = Input.getBoolean("CLLG", swapCommands);
      // The labels are blank. The type and priority only decide where each command is placed.
      leftCommand = new Command(" ", Command.OK, 1);
      rightCommand = new Command(" ", Command.SCREEN, 2);
      addCommand(leftCommand);
      addCommand(rightCommand);
      setCommandListener(this);
      GameMidlet.sleep(GameMidlet.frameMillis);
    }
    screenWidth = getWidth();
    screenHeight = getHeight();
    int ew = Input.getInt("EW", screenWidth);
    int eh = Input.getInt("EH", screenHeight);
    // EW/EH override the real size. sizeChanged records that the logical screen differs from the
    // canvas.
    if ((ew != screenWidth) || (eh != screenHeight)) {
      sizeChanged = true;
      screenHeight = eh;
      screenWidth = ew;
    }
    initialized = true;
  }
  

  protected final void keyPressed(int keyCode)
  {
    Input.keyPressed(keyCode, this);
  }
  
  protected final void keyReleased(int keyCode)
  {
    Input.keyReleased(keyCode, this);
  }
  
  public final void paint(Graphics g)
  {
    // Other code draws through this stored Graphics. Nothing is drawn while Engine.state is 0.
    screenGraphics = g;
    if (Engine.state != 0) {
      Engine.draw();
    }
    g.setColor(0x00FF00);
  }
  
  final void refresh() {
    repaint();
    serviceRepaints();
  }
  
  public final void showNotify() {
    GameMidlet.paused = false;
  }
}
