import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Routes key and soft-command input to Settings, and fixes the logical screen size.
 */
final class GameCanvas extends Canvas implements CommandListener
{
  static boolean enabled = false;
  
  private Command leftCommand;
  private Command rightCommand;
  private static int[] shadowPixels;
  static Graphics screenGraphics;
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
      Settings.keyPressed(swapCommands ? Settings.rightSoftKey1 : Settings.leftSoftKey1, this);
    else if (cmd == rightCommand)
      Settings.keyPressed(swapCommands ? Settings.leftSoftKey1 : Settings.rightSoftKey1, this);
  }
  
  static void drawShadow(Image img)
  {
    // The ARGB fill is built only once. Any later call in the trns mode returns without drawing.
    if (shadowPixels == null) {
      if (Settings.getInt("trns", 0) == 1) {
        shadowPixels = new int[screenWidth * screenHeight];
        for (int i = 0; i < shadowPixels.length; i++)
          shadowPixels[i] = 1342177280;
        // processAlpha is true, so the fill blends over img instead of replacing it.
        img.getGraphics().drawRGB(shadowPixels, 0, screenWidth, 0, 0, screenWidth, screenHeight, true);
      }
      else {
        Image sh = Game.loadImage("/shadow");
        int w = img.getWidth();
        int h = img.getHeight();
        int sw = sh.getWidth();
        int sh2 = sh.getHeight();
        // Tiles the shadow image over img from the top-left corner. The anchor 20 is TOP|LEFT.
        for (int y = 0; y < h; y += sh2)
          for (int x = 0; x < w; x += sw)
            img.getGraphics().drawImage(sh, x, y, 20);
      }
    }
  }
  
  public final void hideNotify()
  {
    GameMidlet.paused = true;
    Game.pause();
  }
  
  final void loadSettings() {
    // Full-screen mode and the commands are applied before getWidth/getHeight are read, because
    // both change the reported size.
    if (!Settings.getBoolean("noFullScr", false))
      setFullScreenMode(true);
    smoothScroll = Settings.getBoolean("SN", smoothScroll);
    showCursor = Settings.getBoolean("SC", showCursor);
    sizeChanged = Settings.getBoolean("CLIP", sizeChanged);
    if (Settings.getBoolean("CL", false)) {
      swapCommands = Settings.getBoolean("CLLG", swapCommands);
      // The labels are blank. The type and priority only decide where each command is placed.
      leftCommand = new Command(" ", 4, 1);
      rightCommand = new Command(" ", 1, 2);
      addCommand(leftCommand);
      addCommand(rightCommand);
      setCommandListener(this);
      GameMidlet.sleep(GameMidlet.frameMillis);
    }
    screenWidth = getWidth();
    screenHeight = getHeight();
    int ew = Settings.getInt("EW", screenWidth);
    int eh = Settings.getInt("EH", screenHeight);
    // EW/EH override the real size. sizeChanged records that the logical screen differs from the
    // canvas.
    if ((ew != screenWidth) || (eh != screenHeight)) {
      sizeChanged = true;
      screenHeight = eh;
      screenWidth = ew;
    }
  }
  

  protected final void keyPressed(int keyCode)
  {
    Settings.keyPressed(keyCode, this);
  }
  
  protected final void keyReleased(int keyCode)
  {
    Settings.keyReleased(keyCode, this);
  }
  
  public final void paint(Graphics g)
  {
    // Other code draws through this stored Graphics. Nothing is drawn while Game.state is 0.
    screenGraphics = g;
    if (Game.state != 0) {
      Game.draw();
    }
    g.setColor(65280);
  }
  
  final void refresh() {
    repaint();
    serviceRepaints();
  }
  
  public final void showNotify() {
    GameMidlet.paused = false;
  }
}
