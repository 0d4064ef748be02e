/*
 * One parsed map, kept to be copied into the ring of segments: its tiles, spawned items (x, y,
 * kind, extra, width, height), colliders (x, y, width, height, kind, extra), static map objects
 * (x, y, image), placed sprites (index, x, y) and its bonus. The id arrays hold what the tile map
 * or the scene returned when the part was placed, -1 for none.
 */
public class Segment {
  public int columns;
  public int rows;
  private short[] tiles;
  public int[][] items;
  private int[] itemIds;
  private int[][] colliders;
  private int[][] objects;
  public int[] objectIds;
  private int[][] sprites;
  public int[] spriteIds;
  private int bonusX;
  private int bonusY;
  private int bonusState;

  public Segment(int columns, int rows) {
    this.columns = columns;
    this.rows = rows;
    tiles = new short[columns * rows];
    colliders = new int[0][];
  }

  public void setTile(int x, int y, int tile) {
    tiles[y * columns + x] = (short) tile;
  }

  public int getTile(int x, int y) {
    return tiles[y * columns + x];
  }

  public void createItems(int count) {
    items = new int[count][6];
    itemIds = new int[count];
  }

  public void setItem(int i, int x, int y, int kind, int width, int height) {
    items[i][0] = x;
    items[i][1] = y;
    items[i][2] = kind;
    items[i][4] = width;
    items[i][5] = height;
  }

  public int getItemX(int i) {
    return items[i][0];
  }

  public int getItemY(int i) {
    return items[i][1];
  }

  public int getItemType(int i) {
    return items[i][2];
  }

  public int getItemExtra(int i) {
    return items[i][3];
  }

  public int getItemWidth(int i) {
    return items[i][4];
  }

  public int getItemHeight(int i) {
    return items[i][5];
  }

  public void setItemId(int i, int id) {
    itemIds[i] = id;
  }

  public void createColliders(int count) {
    colliders = new int[count][];
  }

  public void setCollider(int i, int x, int y, int width, int height, int kind, int extra) {
    colliders[i] = new int[] {x, y, width, height, kind, extra};
  }

  public int[][] getColliders() {
    return colliders;
  }

  public void createObjects(int count) {
    objects = new int[count][];
    objectIds = new int[count];
  }

  public void setObject(int i, int x, int y, int image) {
    objects[i] = new int[] {x, y, image};
  }

  public int getObjectX(int i) {
    return objects[i][0];
  }

  public int getObjectY(int i) {
    return objects[i][1];
  }

  public int getObjectType(int i) {
    return objects[i][2];
  }

  public void setObjectId(int i, int id) {
    objectIds[i] = id;
  }

  public int getObjectId(int i) {
    return objectIds[i];
  }

  public int getSpriteIndex(int i) {
    return sprites[i][0];
  }

  public int getSpriteX(int i) {
    return sprites[i][1];
  }

  public int getSpriteY(int i) {
    return sprites[i][2];
  }

  public void setSpriteId(int i, int id) {
    spriteIds[i] = id;
  }

  public int getSpriteId(int i) {
    return spriteIds[i];
  }

  public void setBonus(int x, int y, int state) {
    bonusX = x;
    bonusY = y;
    bonusState = state;
  }

  public int getBonusX() {
    return bonusX;
  }

  public int getBonusY() {
    return bonusY;
  }

  public int getBonusState() {
    return bonusState;
  }
}
