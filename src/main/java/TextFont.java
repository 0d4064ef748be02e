/*
 * A bitmap font: glyph frame i draws character 32 + i (characters outside the glyphs use glyph
 * 0); a space is left blank. The mode is the spacing in pixels between characters, the line gap
 * the spacing between the lines of a text split by '\n'. drawString takes MIDP anchors, with
 * BASELINE as the bottom of the text.
 */
import javax.microedition.lcdui.Graphics;

public class TextFont {
  private ImageFrame[] glyphs;
  private int mode;
  private int lineGap;

  public static TextFont create(int lineGap, int mode) {
    TextFont font = new TextFont();
    font.lineGap = lineGap;
    font.mode = mode;
    return font;
  }

  public void setImages(ImageFrame[] glyphs) {
    this.glyphs = glyphs;
  }

  public void setMode(int mode) {
    this.mode = mode;
  }

  private ImageFrame glyph(char c) {
    int i = c - 32;
    return glyphs[i >= 0 && i < glyphs.length ? i : 0];
  }

  /** The height of one line. */
  public int getHeight() {
    return glyphs[0].height;
  }

  public int getTextHeight(String s) {
    int lines = 1;
    for (int i = 0; i < s.length(); i++) {
      if (s.charAt(i) == '\n') {
        lines++;
      }
    }
    return lines * getHeight() + (lines - 1) * lineGap;
  }

  /** The width of the widest line. */
  public int getTextWidth(String s) {
    int widest = 0;
    int width = 0;
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c == '\n') {
        width = 0;
      } else {
        width += (width > 0 ? mode : 0) + glyph(c).width;
      }
      widest = Math.max(widest, width);
    }
    return widest;
  }

  public void drawString(Graphics g, String s, int x, int y, int anchor) {
    if ((anchor & Graphics.HCENTER) != 0) {
      x -= getTextWidth(s) / 2;
    } else if ((anchor & Graphics.RIGHT) != 0) {
      x -= getTextWidth(s);
    }
    if ((anchor & Graphics.VCENTER) != 0) {
      y -= getTextHeight(s) / 2;
    } else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
      y -= getTextHeight(s);
    }
    int left = x;
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c == '\n') {
        x = left;
        y += getHeight() + lineGap;
        continue;
      }
      if (c != ' ') {
        glyph(c).draw(g, x, y, 0);
      }
      x += glyph(c).width + mode;
    }
  }
}
