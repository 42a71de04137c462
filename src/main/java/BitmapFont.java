/*
 * Renders upper-cased text from up to three bitmap fonts, each a PNG strip of glyphs with a
 * matching .dat table of glyph widths. loadFonts must run first; it fills the shared static arrays
 * so that each font slot holds its character string, its glyph widths and the running x offset of
 * each glyph in the strip. drawString and getStringWidth look up each character in the fonts in
 * slot order and use the first font that has it. A space advances by the width of font 0's first
 * glyph.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

final class BitmapFont
{
  private static int fontCount = 0;
  private static int[][] charOffsets;
  private static byte[][] charWidths;
  private static Image[] fontImages;
  private static String[] charSets;
  
  static void drawString(Graphics g, String text, int x, int y, int flags)
  {
    // HCENTER centres horizontally and RIGHT right-aligns. BASELINE shifts up by half the font
    // height and BOTTOM by the full height.
    if ((flags & Graphics.HCENTER) == Graphics.HCENTER)
      x -= getStringWidth(text) >> 1;
    if ((flags & Graphics.RIGHT) == Graphics.RIGHT)
      x -= getStringWidth(text);
    if ((flags & Graphics.BASELINE) == Graphics.BASELINE)
      y -= getFontHeight() >> 1;
    if ((flags & Graphics.BOTTOM) == Graphics.BOTTOM)
      y -= getFontHeight();
    int currentX = x;
    int charIndex = -1;
    text = text.toUpperCase();
    for (int i = 0; i < text.length(); i++) {
      if (text.charAt(i) != ' ') {
        for (int j = 0; j < fontCount; j++) {
          if ((charIndex = charSets[j].indexOf(text.charAt(i))) == -1) {
            continue;
          }
          // Clipping to one glyph cell and drawing the whole strip shifted left by that glyph's
          // offset shows only that glyph; the clip is then reset to a fixed 500x500 area.
          g.setClip(currentX, y, charWidths[j][charIndex], fontImages[j].getHeight());
          

          g.drawImage(fontImages[j], currentX - charOffsets[j][charIndex], y, Graphics.LEFT | Graphics.TOP);
          g.setClip(0, 0, 500, 500);
          currentX += charWidths[j][charIndex];
          break;
        }
        // The search keeps its last result, so after a search of at least one font this is -1 only
        // when no loaded font holds the character; nothing is drawn and x does not advance.
        if (charIndex == -1) {
          System.out.println("not_found: " + text.charAt(i));
        }
      }
      else {
        currentX += charWidths[0][0];
      }
    }
  }
  
  static int getFontHeight() {
    return fontImages[0].getHeight();
  }
  
  static void loadFonts(MIDlet midlet, String prefix)

  {
    fontCount = 0;
    charSets = new String[3];
    fontImages = new Image[3];
    charOffsets = new int[3][];
    charWidths = new byte[3][];
    StringBuffer charSet = null;
    DataInputStream fontData = null;
    for (int i = 0; i < fontImages.length; i++) {
      try {
        fontImages[i] = Image.createImage(prefix + "font_" + i + ".png");
        
        charSet = new StringBuffer();
        fontData = new DataInputStream(midlet.getClass().getResourceAsStream("/font_" + i + ".dat"));
        try
        {
          int nChars = fontData.readByte();
          // One extra slot lets offsets[j+1] hold the running sum: widths 5 and 7 give offsets 0,
          // 5 and 12.
          charOffsets[i] = new int[nChars + 1];
          charWidths[i] = new byte[nChars + 1];
          for (int j = 0; j < nChars; j++) {
            charSet.append(fontData.readUTF());
            charWidths[i][j] = fontData.readByte();
            charOffsets[i][(j + 1)] = (charOffsets[i][j] + charWidths[i][j]);
          }
          fontData.close();
          // Only fully parsed tables are counted, and the draw and width searches visit only slots
          // below fontCount.
          fontCount += 1;
        } catch (Exception ex) {}
        // A slot whose table failed to parse still gets the characters read before the failure.
        charSets[i] = charSet.toString();
      } catch (Exception ex1) {
        ex1.printStackTrace();
      }
    }
  }
  
  /**
   * Sums the same per-character advances that drawString uses, so HCENTER and RIGHT alignment
   * match the drawn text; characters found in no font add nothing.
   */
  static int getStringWidth(String text)
  {
    int totalWidth = 0;
    int j = 0;
    int pos = 0;
    text = text.toUpperCase();
    for (int i = 0; i < text.length(); i++) {
      if (text.charAt(i) != ' ') {
        pos = 0;
        for (j = 0; j < fontCount; j++) {
          if ((pos = charSets[j].indexOf(text.charAt(i))) != -1) {
            totalWidth += charWidths[j][pos];
            break;
          }
        }
      }
      else {
        totalWidth += charWidths[0][0];
      }
    }
    return totalWidth;
  }
}
