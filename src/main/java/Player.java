/*
 * Holds the player sprite's shared static state: its position, velocity, lives, blink timer and
 * heading. Heading is kept as animFrame 1 to 4 within a quarter named by direction, which is one
 * of "", "_dn", "_lv" or "_up". nextFrame and prevFrame turn the sprite and step both values. move
 * turns that heading into thrust through stepTable. updatePosition applies the velocity and then
 * bounces or wraps at the screen edges, and drawWrapped draws the sprite plus one copy across a
 * wrapped edge. validateAppProperty checks application properties against decoded values and
 * writes its results into the table it is passed.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

final class Player
{
  /**
   * Per-mille step components. Indices 0 to 3 serve one axis and 4 to 7 the other for animFrame 1
   * to 4. For example, animFrame 4 with direction "" gives getStep 0 (index 3) and getReverseStep
   * -1000 (index 7).
   */
  private static final int[] stepTable = { 923, 707, 
    382, 0, 382, 707, 923, 1000 };
  private static int spriteWidth;
  private static int spriteHeight;
  static int posX;
  static int posY;
  private static int velocityX;
  private static int velocityY;
  static int lives;
  private static int blinkTimer = 0;
  static int animFrame;
  private static Animation sprite;
  static String direction;
  
  static void move(int dx) {
    int[] vel = { 0, 0 };
    // At animFrame 4 each component becomes -1, 0 or 1. Other frames scale by 27/10000 with
    // truncation: animFrame 1 with direction "" gives 27*923/10000 = 2 and 27*-382/10000 = -1.
    if (animFrame == 4) {
      vel[0] = (getStep(animFrame, direction) / 1000);
      vel[1] = (getReverseStep(animFrame, direction) / 1000);
    }
    else {
      vel[0] = (27 * getStep(animFrame, direction) / 10000);
      vel[1] = (27 * getReverseStep(animFrame, direction) / 10000);
    }
    vel[0] *= dx;
    vel[1] *= dx;
    int velocitySq = (velocityX + vel[0]) * (velocityX + vel[0]) + 
      (velocityY + vel[1]) * (velocityY + vel[1]);
    // Thrust is applied only while the resulting squared speed stays under 67; otherwise it is
    // dropped, not clamped. For example, velocity (7,3) plus (1,0) gives 64+9 = 73, which is
    // rejected.
    if (velocitySq < 67) {
      velocityX += vel[0];
      velocityY += vel[1];
    }
  }
  
  private static int getStep(int frameNum, String dir) {
    int returnValue;
    if (dir == "") {
      returnValue = stepTable[(frameNum - 1)];
    } else if (dir == "_lv") {
      returnValue = -stepTable[(frameNum - 1)];
    } else if (dir == "_up") {
      returnValue = -stepTable[(frameNum + 3)];
    } else if (dir == "_dn") {
      returnValue = stepTable[(frameNum + 3)];
    } else {
      returnValue = 0;
    }
    return returnValue;
  }
  
  static void tickBlink() {
    // A hit during the blink does nothing. Otherwise the hit starts a 50-tick blink, counted down
    // by drawWrapped, and costs one life unless the cheat flag is set. Lives never drop below
    // zero.
    if (blinkTimer > 0) {
      return;
    }
    
    blinkTimer = 50;
    if (Engine.cheatEnabled) {
      return;
    }
    if (lives > 0) {
      lives -= 1;
    } else {
      lives = 0;
    }
  }
  

  /**
   * The nose's x,y offset for the 16 sprite frames. Frames above 8 mirror x, and frames 5-11
   * mirror y. For example, frame 4 gives (4,0), frame 12 gives (-4,0), and frame 8 gives (0,4).
   */
  static int[] getNoseOffset()
  {
    int[] offset = new int[2];
    int frameNum = sprite.frameIndex;
    
    if ((frameNum == 0) || (frameNum == 8)) {
      offset[0] = 0;
      offset[1] = -4;
    } else if ((frameNum == 1) || (frameNum == 7) || (frameNum == 9) || 
      (frameNum == 15)) {
      offset[0] = 2;
      offset[1] = -4;
    } else if ((frameNum == 2) || (frameNum == 6) || (frameNum == 10) || 
      (frameNum == 14)) {
      offset[0] = 3;
      offset[1] = -3;
    } else if ((frameNum == 3) || (frameNum == 5) || (frameNum == 11) || 
      (frameNum == 13)) {
      offset[0] = 4;
      offset[1] = -2;
    } else if ((frameNum == 4) || (frameNum == 12)) {
      offset[0] = 4;
      offset[1] = 0;
    }
    
    if (frameNum > 8) {
      offset[0] = (-offset[0]);
    }
    if ((frameNum > 4) && (frameNum < 12)) {
      offset[1] = (-offset[1]);
    }
    return offset;
  }
  
  private static int getReverseStep(int frameNum, String dir) {
    int returnValue;
    if (dir == "_dn") {
      returnValue = stepTable[(frameNum - 1)];
    } else if (dir == "_up") {
      returnValue = -stepTable[(frameNum - 1)];
    } else if (dir == "_lv") {
      returnValue = stepTable[(frameNum + 3)];
    } else if (dir == "") {
      returnValue = -stepTable[(frameNum + 3)];
    } else {
      returnValue = 0;
    }
    return returnValue;
  }
  
  static void nextFrame() {
    // The sprite steps the other way from animFrame. Past 4, animFrame wraps to 1 and the quarter
    // cycles "" to "_up" to "_lv" to "_dn" and back to "". Size is re-read because frames may
    // differ in size.
    sprite.prevFrame();
    spriteWidth = sprite.getWidth();
    spriteHeight = sprite.getHeight();
    animFrame += 1;
    if (animFrame == 5) {
      if (direction.length() == 0) {
        direction = "_up";
      } else if (direction.equals("_dn")) {
        direction = "";
      } else if (direction.equals("_lv")) {
        direction = "_dn";
      }
      else if (direction.equals("_up")) {
        direction = "_lv";
      }
      animFrame = 1;
    }
  }
  
  static void prevFrame() {
    // This mirrors nextFrame: below 1, animFrame wraps to 4 and the quarter cycles "" to "_dn" to
    // "_lv" to "_up" and back to "".
    sprite.nextFrame();
    spriteWidth = sprite.getWidth();
    spriteHeight = sprite.getHeight();
    animFrame -= 1;
    if (animFrame == 0) {
      if (direction.length() == 0) {
        direction = "_dn";
      } else if (direction.equals("_dn")) {
        direction = "_lv";
      } else if (direction.equals("_lv")) {
        direction = "_up";
      }
      else if (direction.equals("_up")) {
        direction = "";
      }
      animFrame = 4;
    }
  }
  
  static void drawWrapped() {
    if (lives <= 0) {
      return;
    }
    
    // The pre-decrement means a timer of 50 becomes 49, which is odd, so the sprite draws; at 48
    // it is hidden. The sprite therefore shows on alternate ticks until the timer reaches zero.
    if ((blinkTimer > 0) && 
      (--blinkTimer % 2 == 0)) {
      return;
    }
    

    // 1000 marks "no wrapped copy needed"
    int spriteX2 = 1000;
    int spriteY2 = 1000;
    int spriteX = posX - (spriteWidth >> 1);
    int spriteY = posY - (spriteHeight >> 1);
    sprite.draw(posX, posY);

    if (Engine.bounceEdges) {
      return;
    }
    // When the sprite crosses one edge, a copy is drawn one screen size away; crossing a corner
    // gives one diagonal copy. Example: screen width 176, sprite width 16, posX 4 gives spriteX
    // -4, so the copy's left edge is at 172 and its centre at 180.
    if (spriteX < 0) {
      spriteX2 = spriteX + GameCanvas.screenWidth;
      spriteY2 = spriteY;
    } else if (spriteX + spriteWidth > GameCanvas.screenWidth) {
      spriteX2 = spriteX - GameCanvas.screenWidth;
      spriteY2 = spriteY;
    }
    if (spriteY < 0) {
      if (spriteX2 == 1000)
        spriteX2 = spriteX;
      spriteY2 = spriteY + GameCanvas.screenHeight;
    } else if (spriteY + spriteHeight > GameCanvas.screenHeight) {
      if (spriteX2 == 1000)
        spriteX2 = spriteX;
      spriteY2 = spriteY - GameCanvas.screenHeight;
    }
    if ((spriteX2 != 1000) && (spriteY2 != 1000))
    {
      sprite.draw(spriteX2 + (spriteWidth >> 1), spriteY2 + (spriteHeight >> 1));
    }
  }
  
  static void reset()
  {
    // The player respawns at the screen centre, still, with animFrame 4 and direction "", and with
    // an idle Animation(9). Lives come from the Lives property, which defaults to 3.
    lives = Input.getInt("Lives", 3);
    animFrame = 4;
    posX = (GameCanvas.screenWidth >> 1);
    posY = (GameCanvas.screenHeight >> 1);
    velocityX = 0;
    velocityY = 0;
    direction = "";
    sprite = new Animation(9);
    sprite.playing = false;
    spriteWidth = sprite.getWidth();
    spriteHeight = sprite.getHeight();
    blinkTimer = 0;
  }
  
  static boolean updatePosition() {
    posX += velocityX;
    posY += velocityY;
    
    // Bounce mode reflects the velocity and clamps the centre to 0 through the screen size. Wrap
    // mode moves the centre across once it passes an edge by more than a quarter of the sprite
    // plus one pixel. With width 176 and sprite width 16, posX 182 exceeds 181 and becomes 182-177
    // = 5.
    if (Engine.bounceEdges) {
      if (posX > GameCanvas.screenWidth) {
        velocityX = (-velocityX);
        posX = GameCanvas.screenWidth;
      }
      if (posX < 0) {
        velocityX = (-velocityX);
        posX = 0;
      }
      if (posY >= GameCanvas.screenHeight) {
        velocityY = (-velocityY);
        posY = GameCanvas.screenHeight;
      }
      if (posY < 0) {
        velocityY = (-velocityY);
        posY = 0;
      }
    } else {
      if (posX > GameCanvas.screenWidth + (spriteWidth >> 2) + 1)
        posX -= GameCanvas.screenWidth + 1;
      if (posX < -(spriteWidth >> 2) - 1)
        posX += GameCanvas.screenWidth + 1;
      if (posY >= GameCanvas.screenHeight + (spriteHeight >> 2) + 1)
        posY -= GameCanvas.screenHeight + 1;
      if (posY < -(spriteHeight >> 2) - 1) {
        posY += GameCanvas.screenHeight + 1;
      }
    }
    // The result reports whether the player is still moving after the step.
    if ((velocityX == 0) && (velocityY == 0)) {
      return false;
    }
    return true;
  }
  
  /**
   * Returns Input.getCode(), or the negated code when the decoded value lies within 2 of the
   * property. Any exception keeps the value reached so far.
   */
  static int validateAppProperty(MIDlet instance, Hashtable kt, String appNick, int tampering)
  {
    int currentTime = Input.getCode();
    
    try
    {
      String newKey = new String(Input.checksumKey);
      String origKey = instance.getAppProperty(newKey);
      String recKey = instance.getAppProperty(appNick);
      // The value for appNick is looked up in the app properties first, then in the system
      // properties, then in a "key: value" resource. In the resource the value starts two
      // characters after the colon.
      if (recKey == null) {
        recKey = System.getProperty(appNick);
      }
      if (recKey == null) {
        InputStream file = GameMidlet.getResource(new String(Input.manifestPath));
        DataInputStream in = new DataInputStream(file);
        try
        {
          String keyValueString = null;
          while ((keyValueString = Input.readLine(in, false)) != null) {
            int separator = keyValueString.indexOf(':');
            if (separator > -1) {
              String key = keyValueString.substring(0, separator);
              if (key.equals(appNick)) {
                recKey = keyValueString.substring(separator + 2, keyValueString.length());
                break;
              }
            }
          }
        }
        catch (EOFException ex) {}
        in.close();
      }
      byte[] recKeyBytes = Input.decode(recKey, tampering);
      int result = origKey == null ? -1 : Integer.parseInt(origKey);
      // The first four decoded bytes are read as a big-endian int.
      int keyTampered = ((recKeyBytes[0] & 0xFF) << 24) + ((recKeyBytes[1] & 0xFF) << 16) + ((recKeyBytes[2] & 0xFF) << 8) + (recKeyBytes[3] & 0xFF);
      

      String unseenString = new String();
      // There is a match when the two values differ by less than 3 and their quarters differ by
      // less than 2. On a match the return value is negated and stored under the checksum key's
      // name.
      if ((Math.abs(result - keyTampered) < 3) && 
        (Math.abs((result >> 2) - (keyTampered >> 2)) < 2)) {
        currentTime = -Input.getCode();
        kt.put(newKey, new StringBuffer().append("").append(currentTime).toString());
      }
      

      newKey = new String(Input.palindromeKey);
      String altKey = instance.getAppProperty(newKey);
      // If this property is absent, the exception is swallowed and currentTime is returned as it
      // stands. When the value reads the same reversed, currentTime becomes 187335 plus the parsed
      // value shifted right by 8.
      if (!altKey.equals(unseenString)) {
        String inverseKey = "";
        for (int i = altKey.length() - 1; i >= 0; i--) {
          inverseKey = new StringBuffer().append(inverseKey).append(altKey.charAt(i)).toString();
        }
        if (altKey.equals(inverseKey)) {
          int preTime = Integer.parseInt(altKey);
          preTime >>= 8;
          currentTime -= currentTime - 187335 - preTime;
          kt.put(inverseKey, new StringBuffer().append("").append(currentTime).toString());
        }
      } else {
        kt.put(newKey, unseenString);
      }
    }
    catch (Exception e) {}
    
    return currentTime;
  }
}
