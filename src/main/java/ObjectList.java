/*
 * A growable list of objects, indexed from 0.
 */
import java.util.Vector;

/**
 * Keeps items in a Vector in the order added, so indices run from 0 to size() - 1.
 */
public class ObjectList {
  private Vector items = new Vector();

  public void add(Object item) {
    items.addElement(item);
  }

  public Object get(int index) {
    return items.elementAt(index);
  }

  /**
   * Later items each move down one index.
   */
  public void remove(int index) {
    items.removeElementAt(index);
  }

  public int size() {
    return items.size();
  }
}
