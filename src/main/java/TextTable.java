/*
 * A string table: the texts of one language by id.
 */
import java.util.Hashtable;

public class TextTable {
  private Hashtable strings = new Hashtable();

  void put(int id, String text) {
    strings.put(new Integer(id), text);
  }

  public String getString(int id) {
    String s = (String) strings.get(new Integer(id));
    if (s == null) {
      throw new IllegalArgumentException("no string " + id);
    }
    return s;
  }
}
