/*
 * Loads resources by id from the /res folder of the program:
 *   <id>.img  an image: width, height and flat colour (placeholder art), then the frame count and
 *             one "x y width height offsetX offsetY" per frame, the region of that image it shows
 *   <id>.bnk  an animation bank: animation count, then per animation "loop frameCount" and per
 *             frame "duration dx dy partCount rectCount", its parts "image x y transform" and its
 *             rectangles "type x y width height"
 *   <id>.txt  a string table: one "id text" per line
 *   <id>.bin  binary data (maps, music), whose type data.txt gives as "id type" pairs
 * Numbers in .img and .bnk files are separated by white space; # starts a comment to the line end.
 * Images are kept once made until cleanup.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Resources {
  private static Hashtable images = new Hashtable();
  private static byte[] text;
  private static int pos;

  private static byte[] read(String name) {
    InputStream in = Resources.class.getResourceAsStream("/res/" + name);
    if (in == null) {
      throw new IllegalArgumentException("missing resource " + name);
    }
    try {
      byte[] data = new byte[4096];
      int length = 0;
      for (int n; (n = in.read(data, length, data.length - length)) > 0;) {
        length += n;
        if (length == data.length) {
          byte[] bigger = new byte[length * 2];
          System.arraycopy(data, 0, bigger, 0, length);
          data = bigger;
        }
      }
      in.close();
      byte[] result = new byte[length];
      System.arraycopy(data, 0, result, 0, length);
      return result;
    } catch (IOException e) {
      throw new IllegalArgumentException("unreadable resource " + name);
    }
  }

  private static void open(String name) {
    text = read(name);
    pos = 0;
  }

  /** The next number of the open file: decimal, or hexadecimal after 0x. */
  private static int next() {
    while (pos < text.length && (text[pos] <= ' ' || text[pos] == '#')) {
      if (text[pos] == '#') {
        while (pos < text.length && text[pos] != '\n') {
          pos++;
        }
      } else {
        pos++;
      }
    }
    int start = pos;
    while (pos < text.length && text[pos] > ' ') {
      pos++;
    }
    String token = new String(text, start, pos - start);
    if (token.startsWith("0x")) {
      return Integer.parseInt(token.substring(2), 16);
    }
    return Integer.parseInt(token);
  }

  /** The image of resource id, a flat-coloured placeholder of the size its file gives. */
  public static Image getImage(int id) {
    open(id + ".img");
    return header(id);
  }

  /** Reads the header of the open .img file of resource id: its image, made on first use. */
  private static Image header(int id) {
    int width = next();
    int height = next();
    int color = next();
    Integer key = new Integer(id);
    Image image = (Image) images.get(key);
    if (image == null) {
      image = Image.createImage(width, height);
      Graphics g = image.getGraphics();
      g.setColor(color);
      g.fillRect(0, 0, width, height);
      images.put(key, image);
    }
    return image;
  }

  public static ImageFrame[] loadImages(int id) {
    open(id + ".img");
    Image image = header(id);
    ImageFrame[] frames = new ImageFrame[next()];
    for (int i = 0; i < frames.length; i++) {
      ImageFrame f = new ImageFrame();
      f.image = image;
      f.srcX = next();
      f.srcY = next();
      f.width = next();
      f.height = next();
      f.offsetX = next();
      f.offsetY = next();
      frames[i] = f;
    }
    return frames;
  }

  public static Bank loadBank(int id) {
    open(id + ".bnk");
    Bank bank = new Bank();
    bank.animations = new AnimFrames[next()];
    for (int a = 0; a < bank.animations.length; a++) {
      AnimFrames anim = new AnimFrames();
      anim.bank = bank;
      anim.loop = next() != 0;
      int count = next();
      anim.durations = new int[count];
      anim.moveX = new int[count];
      anim.moveY = new int[count];
      anim.parts = new int[count][];
      anim.rects = new int[count][];
      for (int f = 0; f < count; f++) {
        anim.durations[f] = next();
        anim.moveX[f] = next();
        anim.moveY[f] = next();
        anim.parts[f] = new int[next() * 4];
        anim.rects[f] = new int[next() * 5];
        for (int i = 0; i < anim.parts[f].length; i++) {
          anim.parts[f][i] = next();
        }
        for (int i = 0; i < anim.rects[f].length; i++) {
          anim.rects[f][i] = next();
        }
      }
      bank.animations[a] = anim;
    }
    return bank;
  }

  public static TextTable loadTexts(int id) {
    byte[] data = read(id + ".txt");
    String all;
    try {
      all = new String(data, "UTF-8");
    } catch (java.io.UnsupportedEncodingException e) {
      all = new String(data);
    }
    TextTable table = new TextTable();
    for (int start = 0; start < all.length();) {
      int end = all.indexOf('\n', start);
      if (end < 0) {
        end = all.length();
      }
      String line = all.substring(start, end).trim();
      int space = line.indexOf(' ');
      if (space > 0 && line.charAt(0) != '#') {
        table.put(Integer.parseInt(line.substring(0, space)), line.substring(space + 1));
      }
      start = end + 1;
    }
    return table;
  }

  public static byte[] loadData(int id) {
    return read(id + ".bin");
  }

  public static byte getDataType(int id) {
    open("data.txt");
    while (pos < text.length) {
      int key = next();
      int type = next();
      if (key == id) {
        return (byte) type;
      }
    }
    throw new IllegalArgumentException("no data type for " + id);
  }

  /** Ends a loading phase: the images made so far are let go. */
  public static void cleanup() {
    images.clear();
    System.gc();
  }
}
