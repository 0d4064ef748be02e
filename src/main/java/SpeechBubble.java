/*
 * A text bubble: setText wraps the text at spaces into lines no wider than the wrap width, and
 * drawBubble draws a box around them in the colour of its style, placed by MIDP anchors and kept
 * inside the canvas width.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Wraps greedily in setText and stores the lines as one newline-joined string, which drawBubble
 * measures again with the same font to size the box. setText must run before drawBubble, since
 * font stays null until then.
 */
public class SpeechBubble {
  private static final int[] COLORS = {0xffffff, 0xfff4b0, 0xc8e6ff, 0xe0e0e0};
  private static final int PADDING = 4;
  private GameCanvas canvas;
  private TextFont font;
  private String text = "";
  private int style;

  public SpeechBubble(GameCanvas canvas) {
    this.canvas = canvas;
  }

  public void setText(TextFont font, String text, int wrapWidth) {
    this.font = font;
    Vector lines = new Vector();
    String line = "";
    int start = 0;
    while (start < text.length()) {
      int end = text.indexOf(' ', start);
      if (end < 0) {
        end = text.length();
      }
      String word = text.substring(start, end);
      String longer = line.length() == 0 ? word : line + " " + word;
      // A word starts a new line only when the current line is non-empty, so a single word wider
      // than the limit still gets a line of its own. The limit leaves padding on both sides: a
      // wrap width of 100 leaves 92 px of text.
      if (line.length() > 0 && font.getTextWidth(longer) > wrapWidth - 2 * PADDING) {
        lines.addElement(line);
        line = word;
      } else {
        line = longer;
      }
      // Stepping past the space means two spaces in a row yield an empty word, which joins as an
      // extra space.
      start = end + 1;
    }
    lines.addElement(line);
    StringBuffer wrapped = new StringBuffer();
    for (int i = 0; i < lines.size(); i++) {
      wrapped.append(i > 0 ? "\n" : "").append(lines.elementAt(i));
    }
    this.text = wrapped.toString();
  }

  public void setStyle(int style) {
    this.style = style;
  }

  public void drawBubble(Graphics g, int x, int y, int anchor) {
    int width = font.getTextWidth(text) + 2 * PADDING;
    int height = font.getTextHeight(text) + 2 * PADDING;
    if ((anchor & Graphics.HCENTER) != 0) {
      x -= width / 2;
    } else if ((anchor & Graphics.RIGHT) != 0) {
      x -= width;
    }
    if ((anchor & Graphics.VCENTER) != 0) {
      y -= height / 2;
    } else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
      y -= height;
    }
    // Clamped only horizontally: a bubble wider than the canvas lands at x 0.
    x = Math.max(0, Math.min(x, canvas.getWidth() - width));
    // The modulo maps any non-negative style onto the four colours, e.g. style 5 takes the second.
    g.setColor(COLORS[style % COLORS.length]);
    g.fillRoundRect(x, y, width, height, 8, 8);
    g.setColor(0);
    g.drawRoundRect(x, y, width, height, 8, 8);
    font.drawString(g, text, x + PADDING, y + PADDING, Graphics.TOP | Graphics.LEFT);
  }
}
