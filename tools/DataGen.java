/*
 * Writes the binary resources from their readable sources: every src/main/data/<id>.map (a map)
 * and <id>.mid (a tune) becomes src/main/resources/res/<id>.bin. Run from the project folder:
 *   java tools/DataGen.java
 *
 * A map source holds "columns n", "rows n", "image id", "tile width height", then "tiles" and one
 * line per row (a character per cell: '.' empty, '1'-'9' a tile of the image), then objects:
 *   spawn x y kind                      (group 2, a sprite of that kind)
 *   bonus x y state                     (group 3)
 *   collider x y width height kind extra (group 4, size in tiles)
 *   object x y image                    (group 5, a frame of the map object images)
 *   start x y                           (group 6, the spawn point)
 * Positions are in map pixels. The map file, read bit by bit by GameCanvas.loadMap: columns 16,
 * rows 16, image 16, tile width 8, tile height 8, layers 8 (1), flags 8 (0), one 8-bit tile per
 * cell row by row, the group count 8, then per group its type 8 and count 16, and per object x 16,
 * y 16 and the fields its group adds (kind 4; state 4; extra, width, height, kind 16 each; image
 * 7).
 *
 * A tune source holds "tempo bpm" and "note key eighths" lines (key 0 a rest); it becomes a MIDI
 * file of one track on channel 0.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class DataGen {
  private static ByteArrayOutputStream out;
  private static int bits;
  private static int bitCount;

  public static void main(String[] args) throws IOException {
    Path res = Paths.get("src/main/resources/res");
    try (var files = Files.list(Paths.get("src/main/data"))) {
      for (Path source : (Iterable<Path>) files.sorted()::iterator) {
        String name = source.getFileName().toString();
        String id = name.substring(0, name.indexOf('.'));
        List<String> lines = Files.readAllLines(source);
        byte[] data = name.endsWith(".map") ? map(lines) : tune(lines);
        Files.write(res.resolve(id + ".bin"), data);
      }
    }
  }

  private static void put(int value, int n) {
    for (int i = n - 1; i >= 0; i--) {
      bits = (bits << 1) | ((value >> i) & 1);
      if (++bitCount == 8) {
        out.write(bits);
        bits = 0;
        bitCount = 0;
      }
    }
  }

  static byte[] map(List<String> lines) {
    out = new ByteArrayOutputStream();
    int columns = 0, rows = 0, image = 0, tileWidth = 0, tileHeight = 0;
    List<String> tiles = new ArrayList<>();
    List<List<int[]>> groups = new ArrayList<>();
    String[] groupNames = {"spawn", "bonus", "collider", "object", "start"};
    for (int i = 0; i < 5; i++) {
      groups.add(new ArrayList<>());
    }
    boolean inTiles = false;
    for (String raw : lines) {
      String line = raw.replaceAll("#.*", "").trim();
      if (line.isEmpty()) {
        continue;
      }
      String[] w = line.split("\\s+");
      if (inTiles && tiles.size() < rows) {
        tiles.add(line);
        continue;
      }
      int[] v = new int[w.length - 1];
      for (int i = 1; i < w.length && !w[0].equals("tiles"); i++) {
        v[i - 1] = Integer.parseInt(w[i]);
      }
      switch (w[0]) {
        case "columns": columns = v[0]; break;
        case "rows": rows = v[0]; break;
        case "image": image = v[0]; break;
        case "tile": tileWidth = v[0]; tileHeight = v[1]; break;
        case "tiles": inTiles = true; break;
        default: groups.get(List.of(groupNames).indexOf(w[0])).add(v);
      }
    }
    put(columns, 16);
    put(rows, 16);
    put(image, 16);
    put(tileWidth, 8);
    put(tileHeight, 8);
    put(1, 8);
    put(0, 8);
    for (String row : tiles) {
      for (int x = 0; x < columns; x++) {
        char c = row.charAt(x);
        put(c == '.' ? 0 : c - '0', 8);
      }
    }
    int used = 0;
    for (List<int[]> g : groups) {
      used += g.isEmpty() ? 0 : 1;
    }
    put(used, 8);
    for (int type = 2; type <= 6; type++) {
      List<int[]> g = groups.get(type - 2);
      if (g.isEmpty()) {
        continue;
      }
      put(type, 8);
      put(g.size(), 16);
      for (int[] o : g) {
        put(o[0], 16);
        put(o[1], 16);
        if (type == 2 || type == 3) {
          put(o[2], 4);
        } else if (type == 4) {
          put(o[5], 16);
          put(o[2], 16);
          put(o[3], 16);
          put(o[4], 16);
        } else if (type == 5) {
          put(o[2], 7);
        }
      }
    }
    while (bitCount != 0) {
      put(0, 1);
    }
    return out.toByteArray();
  }

  static byte[] tune(List<String> lines) {
    ByteArrayOutputStream track = new ByteArrayOutputStream();
    int ticksPerEighth = 48;
    for (String raw : lines) {
      String[] w = raw.replaceAll("#.*", "").trim().split("\\s+");
      if (w[0].equals("tempo")) {
        int micros = 60000000 / Integer.parseInt(w[1]);
        track.writeBytes(new byte[] {0, (byte) 0xff, 0x51, 3, (byte) (micros >> 16), (byte) (micros >> 8), (byte) micros});
      } else if (w[0].equals("note")) {
        int key = Integer.parseInt(w[1]);
        int length = Integer.parseInt(w[2]) * ticksPerEighth;
        // a rest is a silent note
        int velocity = key == 0 ? 0 : 96;
        track.writeBytes(new byte[] {0, (byte) 0x90, (byte) key, (byte) velocity});
        writeDelta(track, length);
        track.writeBytes(new byte[] {(byte) 0x80, (byte) key, 0});
      }
    }
    track.writeBytes(new byte[] {0, (byte) 0xff, 0x2f, 0});
    ByteArrayOutputStream file = new ByteArrayOutputStream();
    file.writeBytes(new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, (byte) (ticksPerEighth * 2)});
    file.writeBytes(new byte[] {'M', 'T', 'r', 'k'});
    int n = track.size();
    file.writeBytes(new byte[] {(byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n});
    file.writeBytes(track.toByteArray());
    return file.toByteArray();
  }

  private static void writeDelta(ByteArrayOutputStream s, int value) {
    if (value >= 128) {
      writeDelta7(s, value >> 7);
    }
    s.write(value & 0x7f);
  }

  private static void writeDelta7(ByteArrayOutputStream s, int value) {
    if (value >= 128) {
      writeDelta7(s, value >> 7);
    }
    s.write((value & 0x7f) | 0x80);
  }
}
