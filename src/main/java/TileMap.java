/*
 * Holds one map's tile grid, packed collision flags and placed sprite and object entries, and
 * draws them for a 208×171 view. loadMap reads a map from maps.dat and must run before
 * initBuffers, which sizes the visibility sets from the counts it read and loads the tileset.
 * paint draws tiles into a wrapping back buffer: a full redraw after centerOn, otherwise one new
 * column or row as the static camera moves under followTarget or easeCamera. It then draws sprites
 * and depth-merged objects, actors and entries. Static collision queries read tileFlags, and a
 * separate minimap mode uses loadWorldMarkers, centerWorld and paintMinimap.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Draws the tile map and its sprites, answers tile collision queries, and shows the world map. */
public final class TileMap {

    /**
     * Map size in tiles, set by loadMap; static so the camera helpers and collision queries can
     * use it without an instance.
     */
    public static int mapWidth;
    public static int mapHeight;

    /**
     * One byte per tile, row-major: the low 6 bits give the tileset index, bits 6-7 the flip, and
     * 255 marks an empty cell that drawTiles fills with the current colour.
     */
    private byte[] tileData;
    /**
     * Collision values with two 4-bit entries per byte; hasSolidTile treats any nonzero entry as
     * solid.
     */
    private static byte[] tileFlags;

    /**
     * Top-left of the 208×171 view in world pixels; negative when the map is smaller than the
     * view, which centres it.
     */
    public static int cameraX;
    public static int cameraY;

    /**
     * When 4 or negative, paint shakes the view; a negative value counts up by one per paint, so
     * -n gives n shaking frames before it stops at 0.
     */
    public static int viewState;

    /**
     * Ring buffer of tiles: the tile firstTileX/firstTileY sits at buffer position
     * scrollX/scrollY, and positions wrap modulo the buffer size.
     */
    private Image backBuffer;
    private Graphics bufferGraphics;
    /**
     * Whole tiles covering the view plus one spare column (and row below), so a view scrolled
     * partway into a tile still fits inside the buffer.
     */
    private static int bufferWidth = (ByteUtil.divide(208, 16) + 1) * 16;
    private int bufferHeight = (ByteUtil.divide(171, 16) + 1) * 16;
    private int tilesAcross = ByteUtil.divide(208, 16) + 1;
    private int tilesDown = ByteUtil.divide(171, 16) + 1;
    private int firstTileX;
    private int firstTileY;
    private int scrollX;
    private int scrollY;
    /**
     * Set by centerOn so the next paint redraws the whole buffer rather than scrolling it.
     */
    private boolean redrawNeeded;

    private byte tilesetId;
    private Image tileset;
    private byte tilesPerRow;
    /**
     * Inclusive upper sprite id of each region, ascending; findRegion maps an id to the first
     * region whose end reaches it.
     */
    private byte regionCount;
    private byte[] regionEnds;
    private byte spriteCount;
    /**
     * Three bytes per entry: tile x, tile y, and the sprite id in the low 7 bits with flip in the
     * top bit; objectData uses the same layout.
     */
    private byte[] spriteData;
    private FlagSet spriteVisibility;
    private byte objectCount;
    private byte[] objectData;
    private FlagSet objectVisibility;
    /**
     * Seven bytes per marker (map id, x word, y word, width, height); lineData holds eight bytes
     * per line (two endpoint words each); labelData has one label per marker plus a final title.
     */
    private byte[] markerData;
    private byte[] lineData;
    private byte[][] labelData;
    /**
     * Minimap size in pixels: the stored world units times 3.
     */
    public int worldWidth;
    public int worldHeight;
    private int mapId;
    public int playerX;
    public int playerY;
    public int offsetX;
    public int offsetY;

    /**
     * Puts the target at the view centre, clamped so a map larger than the view shows no outside
     * area. E.g. 40 tiles = 640 px and target 600: 600-104 = 496, but 600+104 > 640, so cameraX
     * becomes 432.
     */
    public final void centerOn(int targetX, int targetY) {
        int worldPxW;
        if ((worldPxW = mapWidth * 16) <= 208) {
            // A map no wider than the view gets a negative camera that centres it, e.g. 10 tiles =
            // 160 px gives -24; the area outside the map is filled.
            cameraX = (worldPxW - 208) / 2;
        } else {
            cameraX = targetX - 208 / 2;
            if (cameraX < 0) {
                cameraX = 0;
            } else if (targetX + 208 / 2 > worldPxW) {
                cameraX = worldPxW - 208;
            }
        }
        int worldPxH;
        if ((worldPxH = mapHeight * 16) <= 171) {
            // Same centring vertically: 8 tiles = 128 px gives (128-171)/2 = -21 with Java
            // truncating division.
            cameraY = (worldPxH - 171) / 2;
        } else {
            cameraY = targetY - 171 / 2;
            if (cameraY < 0) {
                cameraY = 0;
            } else if (targetY + 171 / 2 > worldPxH) {
                cameraY = worldPxH - 171;
            }
        }
        redrawNeeded = true;
    }

    /**
     * Keeps the target at least 64 px inside each view edge, moving the camera at most 6 px per
     * call and clamping it to the map; an axis no larger than the view is left alone. E.g. cameraX
     * 100 and target 150: 150 < 164, so cameraX = max(0, max(86, 94)) = 94. paint adds at most one
     * tile column and row per call, so moves between paints must stay under 16 px.
     */
    public static void followTarget(int targetX, int targetY) {
        if (mapWidth * 16 > 208) {
            if (targetX < cameraX + 64) {
                cameraX = Math.max(0, Math.max(targetX - 64, cameraX - 6));
            } else if (cameraX + 208 - 64 < targetX) {
                cameraX = Math.min(mapWidth * 16 - 208, Math.min(cameraX + 6, targetX + 64 - 208));
            }
        }
        if (mapHeight * 16 > 171) {
            if (targetY - cameraY < 64) {
                cameraY = Math.max(0, Math.max(targetY - 64, cameraY - 6));
                return;
            }
            if (cameraY + 171 - 64 < targetY) {
                cameraY = Math.min(mapHeight * 16 - 171, Math.min(cameraY + 6, targetY + 64 - 171));
            }
        }
    }

    /**
     * Moves the view centre (camera plus 104, 85) toward the target by at most 6 px per axis. E.g.
     * target x 300 and cameraX 100: dx = 96, capped to 6, so cameraX becomes 106.
     */
    public static void easeCamera(int targetX, int targetY) {
        int dy;
        if (Math.abs(dy = targetY - cameraY - 171 / 2) > 6) {
            if (dy > 0) {
                dy = 6;
            } else {
                dy = -6;
            }
        }
        cameraY = ByteUtil.clamp(cameraY + dy, 0, mapHeight * 16 - 171);
        int dx;
        if (Math.abs(dx = targetX - cameraX - 208 / 2) > 6) {
            if (dx > 0) {
                dx = 6;
            } else {
                dx = -6;
            }
        }
        cameraX = ByteUtil.clamp(cameraX + dx, 0, mapWidth * 16 - 208);
    }

    /**
     * The back buffer is made once and kept across maps, with black as the fill colour for empty
     * tiles; the tileset and visibility sets are rebuilt from the fields loadMap set.
     */
    public final void initBuffers() {
        if (backBuffer == null) {
            backBuffer = Image.createImage(bufferWidth, bufferHeight);
            bufferGraphics = backBuffer.getGraphics();
            bufferGraphics.setColor(0);
        }
        tileset = Images.load(0, tilesetId);
        tilesPerRow = (byte) (tileset.getWidth() / 16);
        spriteVisibility = new FlagSet(spriteCount);
        objectVisibility = new FlagSet(objectCount);
    }

    /**
     * Ties go to the earliest argument, so at equal depth an actor draws before an object and an
     * object before an entry.
     */
    private static int minIndex(int a, int b, int c) {
        int min;
        if ((min = Math.min(a, Math.min(b, c))) == a) {
            return 0;
        }

        if (min == b) {
            return 1;
        }

        return 2;
    }

    public final void paint(Graphics graphics) {
        // The shake lifts the frame by 0, 2 or 4 px in a cycle driven by the timer; the same
        // amount is undone at the end.
        if (viewState == 4 || viewState < 0) {
            graphics.translate(0, -(GameCanvas.timer % 3) * 2);
        }
        if (redrawNeeded) {
            // Division truncates toward zero, so a negative camera steps one tile further back.
            // E.g. -24/16 = -1, then -2, whose tile starts at -32, before the view edge.
            firstTileX = cameraX / 16;
            firstTileY = cameraY / 16;
            if (cameraX < 0) {
                firstTileX--;
            }
            if (cameraY < 0) {
                firstTileY--;
            }
            scrollX = 0;
            scrollY = 0;
            drawTiles(firstTileX, firstTileY, tilesAcross, tilesDown);
            redrawNeeded = false;
        } else {
            // Moving left past the first column moves the scroll origin back one tile and draws
            // the new column there, over the column that left on the right. Moving right draws
            // into the old origin slot, then advances; each axis gains at most one tile per paint.
            if (firstTileX * 16 > cameraX) {
                firstTileX--;
                scrollX = (scrollX - 16 + bufferWidth) % bufferWidth;
                drawTiles(firstTileX, firstTileY, 1, tilesDown);
            } else if ((firstTileX + tilesAcross) * 16 < cameraX + 208) {
                drawTiles(firstTileX + tilesAcross, firstTileY, 1, tilesDown);
                ++firstTileX;
                scrollX = (scrollX + 16) % bufferWidth;
            }
            if (firstTileY * 16 > cameraY) {
                firstTileY--;
                scrollY = (scrollY - 16 + bufferHeight) % bufferHeight;
                drawTiles(firstTileX, firstTileY, tilesAcross, 1);
            } else if ((firstTileY + tilesDown) * 16 < cameraY + 171) {
                drawTiles(firstTileX, firstTileY + tilesDown, tilesAcross, 1);
                ++firstTileY;
                scrollY = (scrollY + 16) % bufferHeight;
            }
        }
        // The view's top-left inside the buffer. Because the buffer wraps, the view is blitted in
        // up to four pieces: the main part up to the buffer's right and bottom edges, then the
        // parts that wrap to its left and top. E.g. a 224 px buffer with offX 40: the first piece
        // is 184 px wide, and the right 24 px come from buffer x 0. Anchor 20 is TOP|LEFT.
        int offX = cameraX - firstTileX * 16 + scrollX;
        int offY = cameraY - firstTileY * 16 + scrollY;
        int clipWidth = Math.min(bufferWidth - offX, 208);
        int clipHeight = Math.min(bufferHeight - offY, 171);
        graphics.setClip(0, 0, clipWidth, clipHeight);
        graphics.drawImage(backBuffer, -offX, -offY, 20);
        if (clipWidth < 208 && clipHeight < 171) {
            graphics.setClip(clipWidth, clipHeight, 208 - clipWidth, 171 - clipHeight);
            graphics.drawImage(backBuffer, clipWidth, clipHeight, 20);
        }
        if (clipWidth < 208) {
            graphics.setClip(clipWidth, 0, 208 - clipWidth, clipHeight);
            graphics.drawImage(backBuffer, clipWidth, -offY, 20);
        }
        if (clipHeight < 171) {
            graphics.setClip(0, clipHeight, clipWidth, 171 - clipHeight);
            graphics.drawImage(backBuffer, -offX, clipHeight, 20);
        }
        graphics.setClip(0, 0, 208, 171);
        // Sprites draw centred on their tile and animated by the timer, beneath everything drawn
        // after them.
        for (int i = 0; i < spriteCount; ++i) {
            if (spriteVisibility.contains(i)) {
                int screenX = spriteData[i * 3] * 16 + 16 / 2 - cameraX;
                int screenY = spriteData[i * 3 + 1] * 16 + 16 / 2 - cameraY;
                int flip = spriteData[i * 3 + 2] >> 7 & 1;
                int sprite = spriteData[i * 3 + 2] & 127;
                int region = findRegion(sprite);
                Images.drawEffect(graphics, region, regionOffset(region, sprite), GameCanvas.timer, screenX, screenY, flip);
            }
        }
        paintSprites(graphics);
        if (viewState == 4 || viewState < 0) {
            graphics.translate(0, GameCanvas.timer % 3 * 2);
        }
        if (viewState < 0) {
            ++viewState;
        }
    }

    /**
     * Three-way merge by depth that draws the smallest first: visible objects in index order,
     * active actors, and EntryList entries. A value of 999999 marks an exhausted source. The
     * result is in full depth order only when each source is already ascending.
     */
    private void paintSprites(Graphics graphics) {
        objectVisibility.rewind();
        int objIndex = objectVisibility.nextSet();
        int actorIndex = 0;
        int entryIndex = 0;
        int entryCount;
        if (EntryList.entries == null) {
            entryCount = 0;
        } else {
            entryCount = EntryList.entries.length;
        }
        while (objIndex >= 0 || actorIndex != GameScreen.activeCount || entryIndex != entryCount) {
            int objDepth;
            if (objIndex >= 0) {
                objDepth = objectScreenY(objIndex);
            } else {
                objDepth = 999999;
            }
            int actorDepth;
            if (actorIndex != GameScreen.activeCount) {
                actorDepth = GameScreen.objects[actorIndex].depth();
            } else {
                actorDepth = 999999;
            }
            int entryDepth;
            if (entryIndex != entryCount) {
                entryDepth = EntryList.entries[entryIndex].getDepth();
            } else {
                entryDepth = 999999;
            }
            int which;
            if ((which = minIndex(actorDepth, objDepth, entryDepth)) == 1) {
                paintObject(graphics, objectData, objIndex);
                objIndex = objectVisibility.nextSet();
            } else if (which == 0) {
                GameScreen.objects[actorIndex].paintIcon(graphics, cameraX, cameraY);
                ++actorIndex;
            } else {
                EntryList.entries[entryIndex++].draw(graphics, cameraX, cameraY);
            }
        }
    }

    /**
     * Draws object index centred on its tile, using its id's region and the offset within that
     * region.
     */
    private void paintObject(Graphics graphics, byte[] data, int index) {
        int screenX = objectData[index * 3] * 16 + 16 / 2 - cameraX;
        int screenY = objectScreenY(index) - cameraY;
        int flip = objectData[index * 3 + 2] >> 7 & 1;
        int sprite = objectData[index * 3 + 2] & 127;
        int region = findRegion(sprite);
        Images.drawEffect(graphics, region, regionOffset(region, sprite), GameCanvas.timer, screenX, screenY, flip);
    }

    /**
     * World y of the object's tile centre; this is the depth key, and minus cameraY it is the draw
     * y.
     */
    private int objectScreenY(int index) {
        return objectData[index * 3 + 1] * 16 + 16 / 2;
    }

    /**
     * Marks entries inside a tile window around the view, 4 tiles wider at each side, 3 above and
     * 5 below. E.g. cameraX 100 gives startX 2 and end tile (307/16)+5 = 24, so a span of 22.
     */
    private void updateVisibility() {
        int startX = cameraX / 16 - 4;
        int startY = cameraY / 16 - 3;
        int spanX = (cameraX + 208 - 1) / 16 + 4 + 1 - startX;
        int spanY = (cameraY + 171 - 1) / 16 + 5 + 1 - startY;
        spriteVisibility.clear();
        for (int i = 0; i < spriteCount; ++i) {
            if (ByteUtil.inView(spriteData[i * 3], spriteData[i * 3 + 1], startX, startY, spanX, spanY)) {
                spriteVisibility.add(i);
            }
        }
        objectVisibility.clear();
        for (int i = 0; i < objectCount; ++i) {
            if (ByteUtil.inView(objectData[i * 3], objectData[i * 3 + 1], startX, startY, spanX, spanY)) {
                objectVisibility.add(i);
            }
        }
    }

    /**
     * Returns -1 when the id is past the last region end.
     */
    private int findRegion(int value) {
        for (int i = 0; i < regionCount; ++i) {
            if (regionEnds[i] >= value) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Position of the id within its region. E.g. ends {9, 29} and id 12 give region 1 and 12-9-1 =
     * 2.
     */
    private int regionOffset(int region, int index) {
        if (region == 0) {
            return index;
        }
        return index - regionEnds[region - 1] - 1;
    }

    private static boolean isOutOfBounds(int x, int y) {
        if (x < 0 || x >= mapWidth || y < 0 || y >= mapHeight) {
            return true;
        }
        return false;
    }

    /**
     * Cells outside the map read as flag 1, so the map edge behaves as blocked.
     */
    public static int tileAt(int x, int y) {
        if (isOutOfBounds(x, y)) {
            return 1;
        }
        return tileFlagAt(x, y);
    }

    // two 4-bit flags are packed into each byte
    private static int tileFlagAt(int x, int y) {
        // An even index uses the low nibble and an odd one the high nibble, with & 0xFF avoiding
        // sign extension. E.g. width 5 and cell (3,2): index 13, so the high nibble of byte 6.
        int index;
        boolean even = (index = y * mapWidth + x) % 2 == 0;
        int byteIndex = index / 2;
        if (even) {
            return tileFlags[byteIndex] & 0xF;
        }
        return (tileFlags[byteIndex] & 0xFF) >> 4;
    }

    /**
     * Writes a cols×rows block of world tiles into the buffer starting at scrollX/scrollY,
     * wrapping both ways, so callers set the scroll origin to the target slot first. Ends by
     * refreshing visibility for the new camera position.
     */
    private void drawTiles(int startX, int startY, int cols, int rows) {
        int tileY = startY;
        int destY = scrollY;
        for (int row = 0; row < rows; ++row) {
            int destX = scrollX;
            int tileX = startX;
            for (int col = 0; col < cols; ++col) {
                int tile;
                // Cells outside the map or marked 255 are filled; fillTile narrows the clip, so
                // the clip is restored afterwards.
                if (isOutOfBounds(tileX, tileY) || (tile = tileData[tileY * mapWidth + tileX] & 255) == 255) {
                    fillTile(bufferGraphics, destX, destY);
                    bufferGraphics.setClip(0, 0, bufferWidth, bufferHeight);
                } else {
                    int flip = tile >> 6 & 3;
                    int index;
                    // The low 6 bits index the tileset row by row: with 8 tiles per row, index 19
                    // comes from column 3, row 2.
                    int srcX = (index = tile & 63) % tilesPerRow * 16;
                    int srcY = index / tilesPerRow * 16;
                    Images.drawRegion(bufferGraphics, tileset, srcX, srcY, 16, 16, flip, destX, destY);
                }
                destX = (destX + 16) % bufferWidth;
                ++tileX;
            }
            destY = (destY + 16) % bufferHeight;
            ++tileY;
        }
        updateVisibility();
    }

    private static void fillTile(Graphics g, int x, int y) {
        g.setClip(x, y, 16, 16);
        g.fillRect(x, y, 16, 16);
    }

    /**
     * Drops the map data but keeps the back buffer; loadMap and initBuffers must run again before
     * the next paint.
     */
    public final void release() {
        tileData = null;
        tileFlags = null;
        regionEnds = null;
        tileset = null;
        spriteData = null;
        objectData = null;
        spriteVisibility = null;
        objectVisibility = null;
    }

    /**
     * Reads maps.dat in order: the region table, then this map's sprite and object entries after
     * seekMap, then skips ahead to the tile section. Any exception is printed and swallowed, so a
     * failed read can leave fields partly set.
     */
    public final void loadMap(int id) {
        mapId = id;
        try {
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/maps.dat"));
            regionCount = ByteUtil.readByte(stream);
            regionEnds = new byte[regionCount];
            stream.readFully(regionEnds);
            int offset = ByteUtil.seekMap(stream, id);
            tilesetId = ByteUtil.readByte(stream);
            spriteCount = ByteUtil.readByte(stream);
            spriteData = new byte[spriteCount * 3];
            stream.readFully(spriteData);
            objectCount = ByteUtil.readByte(stream);
            objectData = new byte[objectCount * 3];
            stream.readFully(objectData);
            stream.skip(offset);
            ByteUtil.skipSection(stream, tilesetId);
            // The byte read earlier chose the section to skip; this re-reads tilesetId from the
            // tile section itself.
            tilesetId = ByteUtil.readByte(stream);
            mapWidth = ByteUtil.readByte(stream);
            mapHeight = ByteUtil.readByte(stream);
            tileData = new byte[mapWidth * mapHeight];
            stream.readFully(tileData);
            tileFlags = new byte[ByteUtil.divide(mapWidth * mapHeight, 2)];
            stream.readFully(tileFlags);
            stream.close();
            System.gc();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Collects every sprite id (7 bits, hence 128) used by this map's sprites and objects for
     * Images.markRegions.
     */
    public final void buildVisibility() {
        FlagSet visible = new FlagSet(128);
        markSprites(spriteData, spriteCount, visible);
        markSprites(objectData, objectCount, visible);
        Images.markRegions(visible, regionEnds, GameScreen.requiredResources);
    }

    private static void markSprites(byte[] data, byte count, FlagSet visible) {
        for (int i = 0; i < count; ++i) {
            // The id is the low 7 bits of each entry's third byte.
            visible.add(data[i * 3 + 2] & 127);
        }
    }

    public static boolean isCameraAt(int x, int y) {
        // True only when the point is the view centre, camera plus (104, 85), which is where
        // easeCamera steers the target.
        if (x == cameraX + 208 / 2 && y == cameraY + 171 / 2) {
            return true;
        }
        return false;
    }

    /**
     * The pixel rectangle is inclusive; any part outside the map counts as blocked, otherwise each
     * covered tile is tested.
     */
    public static boolean isAreaBlocked(int x1, int y1, int x2, int y2) {
        if (x1 >= 0 && x2 < mapWidth * 16 && y1 >= 0 && y2 < mapHeight * 16) {
            return hasSolidTile(x1, y1, x2, y2);
        }
        return true;
    }

    /**
     * Tests every tile the inclusive rectangle touches, e.g. x 30 to 45 covers tiles 1 and 2;
     * cells outside the map are skipped here, unlike in tileAt.
     */
    public static boolean hasSolidTile(int x1, int y1, int x2, int y2) {
        int tx1 = x1 / 16;
        int ty1 = y1 / 16;
        int tx2 = x2 / 16;
        int ty2 = y2 / 16;
        for (int tx = tx1; tx <= tx2; ++tx) {
            for (int ty = ty1; ty <= ty2; ++ty) {
                if (!isOutOfBounds(tx, ty) && tileFlagAt(tx, ty) != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    public final void loadWorldMarkers(int id) {
        try {
            DataInputStream stream;
            // A table of shorts follows the count byte; after reading entry id, skipping its value
            // plus the bytes of the remaining entries lands on this world's record.
            byte entryCount = (stream = new DataInputStream(getClass().getResourceAsStream("/wm.dat"))).readByte();
            stream.skip(id * 2);
            stream.skip(stream.readShort() + (entryCount - id) * 2);
            worldWidth = stream.readShort() * 3;
            worldHeight = stream.readShort() * 3;
            byte markerCount = stream.readByte();
            markerData = new byte[markerCount * 7];
            stream.readFully(markerData);
            labelData = new byte[markerCount + 1][];
            lineData = new byte[stream.readByte() * 8];
            stream.readFully(lineData);
            for (int k = 0; k < labelData.length; ++k) {
                labelData[k] = new byte[stream.readShort() * 2];
                stream.readFully(labelData[k]);
            }
            stream.close();
            System.gc();
        } catch (Exception ex) {
        }
        int index = 0;
        playerX = 0;
        playerY = 0;

        // Finds the first marker for the current map. A zero width byte puts the player at the
        // marker origin; otherwise the player's tile position is added to the origin. With no
        // match the player stays at 0,0, and the result is scaled ×3 into minimap pixels.
        while (index < markerData.length) {
            if (mapId != (markerData[index] & 255)) {
                index += 7;
            } else {
                if (markerData[index + 5] == 0) {
                    playerX = 0;
                    playerY = 0;
                } else {
                    playerX = GameScreen.player.x / 16;
                    playerY = GameScreen.player.y / 16;
                }
                playerX += ByteUtil.readWord(markerData, index + 1);
                playerY += ByteUtil.readWord(markerData, index + 3);
                break;
            }
        }
        playerX *= 3;
        playerY *= 3;
        centerWorld();
    }

    /**
     * The minimap view is 150×132 px. The offset may go 25 px past either world edge: range -25 to
     * width-125 (150-25). E.g. width 300 and player 200 gives 125. A world of 100 or less is
     * centred: width 90 gives -30.
     */
    public final void centerWorld() {
        if (worldWidth + 50 > 150) {
            offsetX = Math.min(worldWidth - 125, Math.max(-25, playerX - 75));
        } else {
            offsetX = (worldWidth - 150) / 2;
        }
        // The vertical rule matches with the 132 px view: an upper limit of height-107 and a half
        // view of 66, and a height of 80 gives -26.
        if (worldHeight + 50 > 132) {
            offsetY = Math.min(worldHeight - 107, Math.max(-25, playerY - 66));
        } else {
            offsetY = (worldHeight - 132) / 2;
        }
    }

    public final void unloadWorld() {
        labelData = null;
        markerData = null;
        lineData = null;
    }

    /**
     * Draws a 5×5 square with a pointer by type: 0 a left triangle, 1 Ui.drawArrow 7 px below, 2 a
     * right triangle, any other value Ui.drawArrow 7 px above.
     */
    private static void drawMarkerIcon(Graphics graphics, int x, int y, int type) {
        graphics.fillRect(x - 2, y - 2, 5, 5);
        switch (type) {
            case 0:
                graphics.fillTriangle(x - 7, y, x - 2, y - 5, x - 2, y + 5);
                break;
            case 1:
                Ui.drawArrow(graphics, x, y + 7, -5);
                break;
            case 2:
                graphics.fillTriangle(x + 8, y, x + 3, y - 5, x + 3, y + 5);
                break;
            default:
                Ui.drawArrow(graphics, x, y - 7, 5);
                break;
        }
    }

    /**
     * Draws the frame, then clips to the 150×132 view at (29,52) for markers, path lines with
     * icons, and the player cross; after that come the scroll arrows and the title.
     */
    public final void paintMinimap(Graphics graphics, boolean showArrows) {
        graphics.setClip(22, 28, 166, 165);
        Ui.drawInset(graphics, 29, 52, 149, 131);
        graphics.setClip(29, 52, 150, 132);
        for (int i = 0; i < markerData.length; i += 7) {
            int mx = ByteUtil.readWord(markerData, i + 1) * 3 - offsetX;
            int my = ByteUtil.readWord(markerData, i + 3) * 3 - offsetY;
            int mw = (markerData[i + 5] & 255) * 3;
            int mh = (markerData[i + 6] & 255) * 3;
            // Inclusive overlap with the view rectangle 0..149 by 0..131 in view coordinates.
            if (ByteUtil.overlaps(mx, my, mx + mw - 1, my + mh - 1, 0, 0, 149, 131)) {
                graphics.setColor(16776960);
                graphics.drawRect(29 + mx, 52 + my, mw, mh);
                graphics.setColor(16777215);
                // The label index i/7 follows marker order.
                TextUtil.drawAligned(graphics, labelData[i / 7], 29 + mx + mw / 2, 52 + my + mh / 2 - 6, null, 2);
            }
        }
        graphics.setColor(3942742);
        for (int i = 0; i < lineData.length; i += 8) {
            int x1 = ByteUtil.readWord(lineData, i) * 3 - offsetX;
            int y1 = ByteUtil.readWord(lineData, i + 2) * 3 - offsetY;
            int x2 = ByteUtil.readWord(lineData, i + 4) * 3 - offsetX;
            int y2 = ByteUtil.readWord(lineData, i + 6) * 3 - offsetY;
            // A line is drawn when a 12 px box around its midpoint touches the view.
            if (ByteUtil.overlaps((x1 + x2) / 2 - 6, (y1 + y2) / 2 - 6, (x1 + x2) / 2 + 6, (y1 + y2) / 2 + 6, 0, 0, 149, 131)) {
                graphics.drawLine(29 + x1, 52 + y1, 29 + x2, 52 + y2);
                if (GameScreen.shopItems != null) {
                    for (int k = 1; k < GameScreen.shopItems.length; ++k) {
                        // shopItems entries after 0 hold a line index in bits 0-5 and an icon
                        // type in bits 6-7. Entry 0 picks the title from texts.
                        if (i / 8 == (GameScreen.shopItems[k] & 63)) {
                            graphics.setColor(16711680);
                            drawMarkerIcon(graphics, 29 + (x1 + x2) / 2, 52 + (y1 + y2) / 2, (GameScreen.shopItems[k] & 255) >> 6);
                            graphics.setColor(3942742);
                            // Only the first matching entry draws an icon, and the line colour is
                            // restored for the following lines.
                            break;
                        }
                    }
                }
            }
        }
        if (ByteUtil.overlaps(playerX - offsetX - 5, playerY - offsetY - 5, playerX - offsetX + 5, playerY - offsetY + 5, 0, 0, 149, 131)) {
            graphics.setColor(16711680);
            // Six offset diagonals make a thick X about 11 px across.
            graphics.drawLine(29 + playerX - offsetX - 4, 52 + playerY - offsetY - 5, 29 + playerX - offsetX + 6, 52 + playerY - offsetY + 5);
            graphics.drawLine(29 + playerX - offsetX + 4, 52 + playerY - offsetY - 5, 29 + playerX - offsetX - 6, 52 + playerY - offsetY + 5);
            graphics.drawLine(29 + playerX - offsetX - 6, 52 + playerY - offsetY - 5, 29 + playerX - offsetX + 4, 52 + playerY - offsetY + 5);
            graphics.drawLine(29 + playerX - offsetX + 6, 52 + playerY - offsetY - 5, 29 + playerX - offsetX - 4, 52 + playerY - offsetY + 5);
            graphics.drawLine(29 + playerX - offsetX - 5, 52 + playerY - offsetY - 5, 29 + playerX - offsetX + 5, 52 + playerY - offsetY + 5);
            graphics.drawLine(29 + playerX - offsetX + 5, 52 + playerY - offsetY - 5, 29 + playerX - offsetX - 5, 52 + playerY - offsetY + 5);
        }
        graphics.setColor(16776960);
        // The clip is widened to the whole 208×208 screen for the arrows and title outside the
        // minimap.
        graphics.setClip(0, 0, 208, 208);
        if (showArrows) {
            // Each arrow is bright while the offset can still move that way and dim at the same
            // limits centerWorld uses.
            if (offsetY > -25) {
                graphics.setColor(16776960);
            } else {
                graphics.setColor(5787514);
            }
            graphics.fillTriangle(104, 45, 99, 50, 109, 50);
            if (offsetY < worldHeight - 107) {
                graphics.setColor(16776960);
            } else {
                graphics.setColor(5787514);
            }
            graphics.fillTriangle(104, 191, 99, 186, 109, 186);
            if (offsetX > -25) {
                graphics.setColor(16776960);
            } else {
                graphics.setColor(5787514);
            }
            graphics.fillTriangle(22, 118, 27, 113, 27, 123);
            if (offsetX < worldWidth - 125) {
                graphics.setColor(16776960);
            } else {
                graphics.setColor(5787514);
            }
            graphics.fillTriangle(186, 118, 181, 113, 181, 123);
        }
        // The title is scrolling text chosen by shopItems[0] when present, otherwise the last
        // label entry.
        if (GameScreen.shopItems != null) {
            TextUtil.drawScrolling(graphics, GameScreen.texts[GameScreen.shopItems[0] & 255], 27, 31, 154, 14, Ui.highlightFont, 4, GameScreen.scrollTick);
        } else {
            TextUtil.drawText(graphics, labelData[labelData.length - 1], 27, 31, Ui.highlightFont);
        }
    }
}
