/*
 * Draws a scrolled grid of tiles cut from one sheet, with a linked list of sprites on top, limited
 * to the Graphics clip. setTiles records the sheet and precomputes each tile's source corner;
 * setTile fills map cells. initSlots builds a fixed pool of sprite slots, and addSprite and
 * removeSprite link and unlink them. draw intersects the view with the clip, then drawArea paints
 * tiles from the bottom-right cell backward, followed by sprites in insertion order. All positions
 * are shifted by the scroll offset set with setOffset.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Tile-based background + sprite overlay with a simple scroll offset.
 */
public final class TileMap {

    private final boolean buffered;
    private final int width;
    private final int height;
    private final boolean hasBackdrop;
    private final boolean keepTileRefs;

    /**
     * World coordinate shown at the view's top-left pixel; both the tile and sprite passes
     * subtract it.
     */
    private int offsetX;
    private int offsetY;

    private Image buffer;
    private Graphics bufferGraphics;

    private int tileColumns;
    private int tileRows;
    /**
     * Map cells in row-major order (y * tileColumns + x). Only the low 12 bits are read when
     * drawing, and 0 marks an empty cell.
     */
    private short[] tileIndices;

    private Image tileSheet;
    /**
     * Source corners on the tile sheet, indexed by tile number minus one and filled row by row
     * across the sheet.
     */
    private char[] tileSourceX;
    private char[] tileSourceY;
    private char[] emptyChars;

    private int tileWidth;
    private int tileHeight;

    private int spriteCount;
    private ImageFrame[] sprites;
    private short[] spriteX;
    private short[] spriteY;
    private short[] spriteWidth;
    private short[] spriteHeight;
    private short[] spriteAnchorX;
    private short[] spriteAnchorY;
    private byte[] spriteLayer;
    private int[] spriteFlags;
    private int spriteCursor;
    private boolean spritesEnabled;
    private boolean sortSprites;

    private int[] spriteAux;

    /**
     * Sprite slots form two singly-linked chains over these parallel arrays: a doubly linked live
     * list from slotHead to slotTail, and a free stack that starts at slotFree and uses only
     * slotNext. Index -1 means none.
     */
    private ImageFrame[] slotSprites;
    private int[] slotData;
    private short[] slotNext;
    private short[] slotPrev;
    private int slotHead;
    private int slotTail;
    private int slotFree;

    private boolean hidden;

    public static TileMap create(int width, int height) {
        // Every map made here is unbuffered, with no backdrop, and keepTileRefs false, so draw
        // always takes the clipped path and tiles are drawn.
        return new TileMap(false, false, false, width, height);
    }

    /** Create a tilemap view. buffered=true enables offscreen composite. */
    private TileMap(boolean buffered, boolean keepTileRefs, boolean backdrop, int width, int height) {
        this.buffered = buffered;
        this.width = width;
        this.height = height;
        // The offscreen image is only allocated for buffered maps, and hasBackdrop can only be
        // true when buffered is.
        if (buffered && buffer == null) {
            buffer = Image.createImage(width, height);
            bufferGraphics = buffer.getGraphics();
        }
        this.hasBackdrop = buffered && backdrop;
        this.keepTileRefs = keepTileRefs;
        initSlots(0);
    }

    /** Adjust the current scroll offset. */
    public void setOffset(int offsetX, int offsetY) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    /** Return the current scroll offset X. */
    public int getOffsetX() {
        return offsetX;
    }

    /** Return the current scroll offset Y. */
    public int getOffsetY() {
        return offsetY;
    }

    /** Render tiles and sprites within the current clip region. */
    public void draw(Graphics graphics) {
        // A buffered map draws nothing through this method.
        if (buffered) {
            return;
        }
        drawClipped(graphics);
    }

    /** Draw only the intersection of the view and the clip region. */
    private void drawClipped(Graphics graphics) {
        int offsetX = this.offsetX;
        int offsetY = this.offsetY;
        int left = 0;
        int top = 0;
        int w = width;
        int h = height;

        // For example, with width 240 and a clip at x=40, 100 wide: offsetX grows by 40, w becomes
        // 200 and left is 40. The overflow is then 40 + 200 - 140 = 100, so w ends at 100, which
        // matches the clip exactly.
        int clipX = graphics.getClipX();
        if (clipX > 0) {
            offsetX += clipX;
            w -= clipX;
            left = clipX;
        }
        int overflow = left + w - (clipX + graphics.getClipWidth());
        if (overflow > 0) {
            w -= overflow;
        }

        int clipY = graphics.getClipY();
        if (clipY > 0) {
            offsetY += clipY;
            h -= clipY;
            top = clipY;
        }
        overflow = top + h - (clipY + graphics.getClipHeight());
        if (overflow > 0) {
            h -= overflow;
        }

        if (w > 0 && h > 0) {
            // drawArea replaces the clip with the visible rectangle, so the caller's clip is saved
            // here and restored afterwards.
            int storedX = graphics.getClipX();
            int storedY = graphics.getClipY();
            int storedW = graphics.getClipWidth();
            int storedH = graphics.getClipHeight();
            drawArea(graphics, offsetX, offsetY, left, top, w, h);
            graphics.setClip(storedX, storedY, storedW, storedH);
        }
    }

    /** Draw an area into a graphics context with the given clip. */
    private void drawArea(Graphics graphics, int offsetX, int offsetY, int clipX, int clipY, int w, int h) {
        // Tile edges and sprites that cross the area boundary are trimmed by this clip.
        graphics.setClip(clipX, clipY, w, h);

        if (!hidden) {
            if (hasBackdrop) {
                beginLayer(graphics, clipX, clipY, w, h);
            }
            if (tileIndices != null) {
                drawTileRegion(graphics, offsetX, offsetY, clipX, clipY, w, h);
            }

        }

        // The sprite pass runs only when the live list has at least one slot, even when tiles are
        // hidden or absent.
        if (slotHead >= 0) {
            drawSprites(offsetX, offsetY, clipX, clipY, w, h, hidden, graphics);
        }
    }

    /** Placeholder for optional backdrop fill. */
    private void beginLayer(Graphics graphics, int x, int y, int w, int h) {

    }



    private void drawTileRegion(Graphics graphics,  int offsetX, int offsetY, int clipX, int clipY, int w, int h) {
        // lastCol and lastRow are the cells that hold the last visible pixel. index starts at that
        // bottom-right cell, and the loops walk backward so index only needs to decrease.
        int lastCol = (offsetX + w - 1) / tileWidth;
        int colSpan = lastCol - offsetX / tileWidth;
        int lastRow = (offsetY + h - 1) / tileHeight;
        int index = lastCol + lastRow * tileColumns;
        int rowSpan = lastRow - offsetY / tileHeight;

        int startX = offsetX % tileWidth;
        int startY = offsetY % tileHeight;
        int firstCutX = startX;
        int firstCutY = startY;
        // Pixels to trim from the right of the last column, made non-negative because Java's %
        // keeps the sign. For example, tileWidth 16, offsetX 5, w 30: startX is 5, colSpan is 2
        // and lastCutX is 13, so the widths drawn are 11 + 16 + 3 = 30.
        int lastCutX = -(startX + w) % tileWidth;
        if (lastCutX < 0) {
            lastCutX += tileWidth;
        }
        int lastCutY = -(startY + h) % tileHeight;
        if (lastCutY < 0) {
            lastCutY += tileHeight;
        }
        // Screen x of the last column's untrimmed left edge. In the example above, with clipX 0,
        // this is -5 + 32 = 27, so the 3-pixel slice covers 27..29.
        int destX = clipX - startX + tileWidth * colSpan;
        int destY = clipY - startY + tileHeight * rowSpan;
        for (int row = rowSpan; row >= 0; row--) {
            for (int col = colSpan; col >= 0; col--) {
                // Tile numbers are 1-based into the source tables, so 0 skips the cell; destX
                // still moves so later cells stay aligned.
                int tile = tileIndices[index--] & 4095;
                if (tile > 0) {
                    tile--;
                    int cutLeft = 0;
                    int cutTop = 0;
                    int cutRight = 0;
                    int cutBottom = 0;
                    if (col == 0) {
                        cutLeft = firstCutX;
                    }
                    if (col == colSpan) {
                        cutRight = lastCutX;
                    }
                    if (row == 0) {
                        cutTop = firstCutY;
                    }
                    if (row == rowSpan) {
                        cutBottom = lastCutY;
                    }
                    if (!keepTileRefs) {
                        graphics.drawRegion(tileSheet, tileSourceX[tile] + cutLeft, tileSourceY[tile] + cutTop, tileWidth - cutLeft - cutRight, tileHeight - cutTop - cutBottom, 0, destX + cutLeft, destY + cutTop, Graphics.TOP | Graphics.LEFT);
                    }
                }
                destX -= tileWidth;
            }
            // The inner loop moved index back colSpan + 1 cells. Adding 1 + colSpan - tileColumns
            // lands on lastCol in the row above.
            index += 1 + colSpan - tileColumns;
            destX += tileWidth * (colSpan + 1);
            destY -= tileHeight;
        }
    }

    /**
     * Assign a tile sheet and pre-compute source rectangle coordinates.
     */
    public void setTiles(int tileColumns, int tileRows, Image tileSheet, int tileWidth, int tileHeight) {
        int sourceX = 0;
        int sourceY = 0;
        int width = tileSheet.getWidth();
        int height = tileSheet.getHeight();

        clearTiles();
        this.tileColumns = tileColumns;
        this.tileRows = tileRows;
        // A new zero-filled array, so every cell is empty until setTile writes it.
        this.tileIndices = new short[tileColumns * tileRows];
        this.emptyChars = new char[0];
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
        // For example, a 64 by 32 sheet with 16-pixel tiles gives 4 * 2 = 8 tiles. The limits drop
        // to 48 and 16, so the loops cover x = 0, 16, 32, 48 and y = 0, 16, and partial tiles at
        // the sheet edge are left out.
        int count = width / this.tileWidth * (height / this.tileHeight);
        width = width - this.tileWidth + sourceX;
        height = height - this.tileHeight + sourceY;
        if (!keepTileRefs) {
            this.tileSheet = tileSheet;
            this.tileSourceX = new char[count];
            this.tileSourceY = new char[count];
            int n = 0;
            for (int y = sourceY; y <= height; y += this.tileHeight) {
                for (int x = sourceX; x <= width; x += this.tileWidth) {
                    this.tileSourceX[n] = (char) x;
                    this.tileSourceY[n] = (char) y;
                    n++;
                }
            }
        }
    }

    /** Clear all tile indices/cache references. */
    public void clearTiles() {
        tileIndices = null;
        if (!keepTileRefs) {
            tileSheet = null;
            tileSourceX = null;
            tileSourceY = null;
        }
    }

    public void setTile(int x, int y, int tile) {
        // No bounds check; x must be in 0..tileColumns-1 and y in 0..tileRows-1, and setTiles must
        // have run first.
        tileIndices[y * tileColumns + x] = (short) tile;
    }

    public void allocateSprites(int count) {
        int mapWidth = tileColumns * tileWidth;
        // The sort flag is true when the map is taller than it is wide, in pixels.
        resetSprites(count, tileRows * tileHeight > mapWidth);
    }

    public void resetSprites(int count, boolean sortSprites) {
        spriteCount = 0;
        sprites = null;
        spriteX = null;
        spriteY = null;
        spriteWidth = null;
        spriteHeight = null;
        spriteAnchorX = null;
        spriteAnchorY = null;
        spriteLayer = null;
        spriteFlags = null;
        spriteCursor = 0;
        spritesEnabled = true;
        spriteAux = null;

        if (count > 0) {
            // sortSprites is only updated when count is positive; a call with zero keeps the
            // previous value.
            this.sortSprites = sortSprites;
            sprites = new ImageFrame[count];
            spriteX = new short[count];
            spriteY = new short[count];
            spriteWidth = new short[count];
            spriteHeight = new short[count];
            spriteAnchorX = new short[count];
            spriteAnchorY = new short[count];
            spriteLayer = new byte[count];
            spriteFlags = new int[count];
            spriteAux = new int[count];
        }
    }

    public void initSlots(int count) {
        slotSprites = null;
        slotData = null;
        slotNext = null;
        slotPrev = null;
        slotHead = -1;
        slotTail = -1;
        slotFree = -1;
        if (count > 0) {
            slotSprites = new ImageFrame[count];
            slotData = new int[count];
            slotNext = new short[count];
            int i = 0;
            // Chains the free stack 0 → 1 → … → count-1. The left index is taken before i++ takes
            // effect, so slotNext[0] = 1.
            while (i < count - 1) {
                slotNext[i++] = (short) i;
            }
            slotNext[count - 1] = -1;
            slotPrev = new short[count];
            slotFree = 0;
        }
    }

    public int addSprite(ImageFrame frame, int x, int y, int flags) {
        int slot = slotFree;
        // Pops the free stack; initSlots must have made a pool with a free slot, because -1 is not
        // checked here.
        slotFree = slotNext[slot];
        if (slotHead < 0) {
            slotHead = slot;
        } else {
            slotNext[slotTail] = (short) slot;
        }
        slotNext[slot] = -1;
        slotPrev[slot] = (short) slotTail;
        slotTail = slot;
        slotSprites[slot] = frame;
        int cellX = x + frame.getOffsetX(flags);
        int cellY = y + frame.getOffsetY(flags);
        // x in the top 15 bits, y in bits 2..16, flags in the low bits
        slotData[slot] = (cellX << 17 | (cellY << 17) >>> 15) | flags;
        return slot;
    }

    public void removeSprite(int slot) {
        short prev = slotPrev[slot];
        short next = slotNext[slot];
        if (prev >= 0) {
            slotNext[prev] = next;
        } else {
            // Removing the head or tail updates slotHead or slotTail, so the list stays consistent
            // at both ends. The slot passed must currently be live.
            slotHead = next;
        }
        if (next >= 0) {
            slotPrev[next] = prev;
        } else {
            slotTail = prev;
        }
        // The freed slot goes back on top of the free stack and is the next one addSprite hands
        // out.
        slotNext[slot] = (short) slotFree;
        slotFree = slot;
        slotSprites[slot] = null;
    }

    private void drawSprites(int offsetX, int offsetY, int clipX, int clipY, int w, int h, boolean hidden, Graphics graphics) {
        int next = 0;
        int phase = 0;

        if (!hidden && !buffered) {
            next = slotHead;
        }

        int current = 0;
        // Right and bottom edges of the visible area in world coordinates. Sprites whose stored
        // corner is at or past these edges are skipped in the inner loop.
        int right = w + offsetX;
        int bottom = h + offsetY;
        int dx = offsetX - clipX;
        int dy = offsetY - clipY;

        do {
            int data;
            int cellX;
            int cellY;
            do {
                if (phase == 0) {
                    if (next < 0) {
                        return;
                    }
                    current = next;
                    next = slotNext[next];
                }

                data = slotData[current];
                // Arithmetic shifts restore the sign. For 1310801, data >> 17 gives 10. data >> 1
                // is 655400, its low 16 bits are 40, and 40 >> 1 gives 20.
                cellX = data >> 17;
                cellY = (short) (data >> 1) >> 1;

            } while (cellX >= right || cellY >= bottom);

            int frameIndex = data & 3;
            ImageFrame frame = slotSprites[current];
            // Skips sprites that end before the area's left or top edge, using the frame's size
            // for the two flag bits.
            if (frame != null && offsetX < cellX + frame.getWidth(frameIndex) && offsetY < cellY + frame.getHeight(frameIndex)) {
                // Subtracting the frame offset undoes the offset added in addSprite. Subtracting
                // dx and dy turns world coordinates into screen coordinates inside the clipped
                // area.
                frame.draw(graphics, cellX - frame.getOffsetX(frameIndex) - dx, cellY - frame.getOffsetY(frameIndex) - dy, frameIndex);
            }

        } while (true);
    }
}
