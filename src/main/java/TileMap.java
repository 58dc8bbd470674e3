/*
 * Loads a level's tile layers, entities, object groups and region path graph from binary
 * resources, and draws the map through a 228x228 back buffer used as a 19x19 ring of 12-pixel
 * tiles. loadLevel reads the header and allocates the tile tables; loadTileChunk must then be
 * called for parts 0 to 8 in order, because both read through the shared readPos cursor. Each
 * frame, updateScroll moves the tile window towards targetX/targetY and repaints only the exposed
 * strips, and render copies the wrapped buffer to a 208x208 viewport and draws the optional
 * overlay layer. Routes come from buildRoute, which calls hasPath; hasPath and its helpers test
 * line of sight against terrain with traceLine and against entity boxes with findTargetEntity. All
 * of this state is held in static fields shared by every method.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {

    /**
     * Copies of targetX/targetY taken at the end of updateScroll; render uses them to find where
     * the view starts inside the back buffer.
     */
    public static int lastScrollX = 0;
    public static int lastScrollY = 0;
    /**
     * Map column and row of the first tile kept in the 19-tile window.
     */
    public static int viewColumn = 0;
    public static int viewRow = 0;
    /**
     * Ring slots (0 to 18) where viewColumn and viewRow are drawn in the back buffer;
     * renderTileBlock and render both add them before wrapping at 19.
     */
    public static int viewOffsetX = 0;
    public static int viewOffsetY = 0;
    /**
     * When true, setViewportClip intersects the requested rectangle with the 208x208 screen
     * instead of replacing the clip.
     */
    public static boolean clipEnabled = false;

    /**
     * One byte per kept cell, row-major with visibleWidth columns per row; loadTileChunk fills it
     * and an empty cell keeps the default 0.
     */
    public static byte[] tileData;
    /**
     * Overlay cells of layout type 2, held only while buildVisibleTiles runs.
     */
    public static byte[] rawTiles;
    /**
     * One terrain byte per tile id: the low 5 bits nonzero mean blocked (isBlocked), and bits 5 to
     * 7 give the group tested by traceLine.
     */
    public static byte[] terrainTypes;
    public static short mapWidth;
    public static short mapHeight;
    /**
     * First header byte: 2 means an overlay header and overlay cells come before the main header;
     * refreshView does nothing for 1.
     */
    public static short layoutType;
    /**
     * mapWidth minus hiddenColumns, the row stride of tileData.
     */
    public static short visibleWidth;

    public static int scrollRows;
    public static int maxRepeatScrollY;

    /**
     * Target from the previous updateScroll; the change from it is applied to
     * offsetPixelX/offsetPixelY.
     */
    public static int prevX;
    public static int prevY;
    /**
     * Pixel correction added to overlay positions on top of originColumn/originRow; it moves with
     * every scroll step and gets 12 added or taken away when the origin moves by one tile.
     */
    public static int offsetPixelX;
    public static int offsetPixelY;
    /**
     * Tile the overlay layer is placed relative to; updateScroll moves it by at most one tile per
     * direction each call.
     */
    public static int originColumn;
    public static int originRow;
    /**
     * False forces updateScroll to redraw the whole buffer and to recompute the sub-tile offsets.
     */
    public static boolean viewInitialized = false;
    /**
     * Created once and kept across levels: 228 = 19 tiles of 12 pixels.
     */
    public static Image backBuffer = null;
    public static Graphics backGraphics = null;
    /**
     * Slot in Game.images of the main tile sheet: 3, or 29 on special levels.
     */
    public int levelImageIndex = 0;
    /**
     * Slot in Game.images of the overlay sheet: 10, or 30 on special levels.
     */
    public static int overlayImageIndex = 0;
    /**
     * Maps an overlay tile id to the order in which that id first appeared in the overlay layer.
     */
    public static byte[] tileIndexMap = null;
    public static Image[] tileImages = null;
    /**
     * Maps a tile id to its slot in tileImages; -1 means the 12x12 image has not been made yet.
     */
    public static short[] imageSlots = null;

    /**
     * Number of non-empty overlay cells, and so the length of the per-cell arrays below.
     */
    public static int cellCount = 0;
    public static byte[] tileIds = null;
    /**
     * Pixel position of each overlay cell in map space: column or row times 12.
     */
    public static short[] cellPixelX = null;
    public static short[] cellPixelY = null;
    /**
     * Lookup tables holding index times 12, used by render to turn the overlay origin into pixels.
     */
    public static short[] columnOffsets = null;
    public static short[] rowOffsets = null;
    /**
     * Next free entry in tileImages, advanced each time loadTileChunk caches a new tile.
     */
    public short nextImageSlot = 0;

    /**
     * Source offset of each overlay cell's tile inside the overlay sheet.
     */
    public static short[] tileOffsetX;
    public static short[] tileOffsetY;

    public static int pixelWidth;
    public static int pixelHeight;
    /**
     * Requested scroll origin in map pixels; updateScroll moves the buffered window towards it.
     */
    public static int targetX;
    public static int targetY;
    /**
     * Set in loadLevel as pixelWidth minus 208 and pixelHeight minus 175.
     */
    public static int maxScrollX;
    public static int maxScrollY;
    /**
     * Read cursor shared by readUnsignedByte calls, so the header and the tile chunks must be read
     * in sequence.
     */
    public static int readPos;

    /**
     * Per-group data from the second section of the objects file, indexed by group and sized by
     * Game.groupCount.
     */
    public static short[] objectColumn;
    public static short[] objectRow;
    public static short[] objectKind;
    public static boolean[] objectActive;
    public static boolean[] objectLocked;
    public static byte[] objectGroup;

    public static long lastTickTime;
    public static byte lastState;
    public static boolean isDirty;

    /**
     * Per group: the Actor records, and waypoint coordinates with one x and one y per waypoint.
     */
    public static Actor[][] objectSprites;
    public static short[][] waypointXs;
    public static short[][] waypointYs;
    public static short pendingSelect;

    /**
     * One Actor per object record; mode 3 adds 14 spare slots and mode 1 adds 30, which
     * loadObjects leaves null.
     */
    public static Actor[] entities;

    /**
     * Indices of kind 2, subKind 5 entities; holds at most 5.
     */
    public static int[] spawnIndices = new int[5];
    public static int spawnCount = 0;

    /**
     * Cleared by loadObjects, which also resets effectCount.
     */
    public static Actor[] effectPool = new Actor[10];

    public static int effectCount = 0;

    /**
     * One marker Actor per kind 7 entity, at most 21, linked both ways through markerIndex and
     * entityIndex.
     */
    public static Actor[] markers = new Actor[21];

    public static int markerCount;

    /**
     * Path graph from loadPathData. For a pair of regions, at index from * regionCount + to,
     * nextRegions holds the next region towards `to` and linkNodes holds an exit and entry node
     * pair. regionBounds holds four shorts per region.
     */
    public static byte regionCount;
    public static byte[] nextRegions;
    public static byte[] linkNodes;
    public static short[] regionBounds;
    /**
     * Per region: node count, node coordinates, and a nodeCount x nodeCount next-node table that
     * tryDetour follows until it gives -1.
     */
    public static byte[] nodeCounts;
    public static short[][] nodeX;
    public static short[][] nodeY;
    public static byte[][] nextNodes;

    /**
     * Region and node pairs of the current route, 70 pairs at most, which matches the 70-entry
     * path arrays made by buildRoute.
     */
    public static short[] pathBuffer = new short[140];
    public static short pathLength = 0;
    public static short[] rejectedNodes = new short[30];

    /**
     * Indexed by Game.levelIndex; true selects tile sheet 29, overlay sheet 30 and the l1col
     * terrain table.
     */
    public static final boolean[] isSpecialLevel = {false, false, false, true, false, true, true};
    public int specialCount = 0;

    /**
     * Indices of kind 13 entities; it is only allocated, with three slots, in the mode 3 branch of
     * loadObjects.
     */
    public static int[] specialIndices;

    public byte[] levelData = null;

    /**
     * Per level, the number of map columns left out of tileData in mode 3, and whether they are on
     * the left side (true) or the right side.
     */
    public static int[] hiddenColumnCounts = {0, 25, 0, 28, 0, 0, 25};
    public static boolean[] isLeftAligned = {true, true, true, false, true, true, true};

    /**
     * hiddenColumns and hiddenOffset are zero outside mode 3; hiddenOffset is the column shift
     * taken away when indexing tileData. maxPixelX/maxPixelY are the last valid map pixels, used
     * by isBlocked for clamping.
     */
    public static int hiddenColumns;
    public static int hiddenOffset;
    public static int maxPixelX;
    public static int maxPixelY;

    public TileMap() {
        // Resets only the region count and tile arrays; the other fields stay as they are until
        // loadLevel and loadObjects run.
        regionCount = 0;
        tileData = null;
        rawTiles = null;
    }

    public static void releaseLevel() {
        // Drops the tile tables, the overlay sheet image and the path and terrain data so they can
        // be reclaimed; the back buffer is kept.
        tileData = null;
        rawTiles = null;
        tileIndexMap = null;
        imageSlots = null;
        Game.images[overlayImageIndex] = null;
        tileImages = null;
        releasePathData();
        releaseTerrain();
    }

    private static short readUnsignedByte(byte[] data) {
        // Reads data[readPos], moves the cursor on, and maps the signed values -128..-1 to
        // 128..255, so the result is 0 to 255. Callers that cast back to byte turn 255 into -1,
        // the empty-cell marker.
        short value = data[readPos];
        readPos++;
        if (value < 0) {
            value += 256;
        }
        return value;
    }

    // Decodes one of nine slices (part 0..8) of the tile layer and caches a 12x12 image
    // for every tile seen for the first time; the last slice frees the tile sheet.
    public final void loadTileChunk(byte[] data, int part) {
        int start;
        // Both bounds start at the cell count and the switch cuts out slices at 0, 1/16, 1/8, 1/4,
        // 3/8, 1/2, 5/8, 3/4, 7/8 and 1 of it. For 40x30 = 1200 cells: part 0 is 0..75, part 1 is
        // 75..150, part 2 is 150..300, part 3 is 300..450, and part 8 is 1050..1200. Neighbouring
        // parts share a bound, so each cell is read once; a part outside 0..8 leaves start equal
        // to end and reads nothing.
        int end = start = mapWidth * mapHeight;
        switch (part) {
            case 0: start = 0; end >>= 4; break;
            case 1: start >>= 4; end >>= 3; break;
            case 2: start >>= 3; end >>= 2; break;
            case 3: start >>= 2; end = end * 3 >> 3; break;
            case 4: start = start * 3 >> 3; end >>= 1; break;
            case 5: start >>= 1; end = end * 5 >> 3; break;
            case 6: start = start * 5 >> 3; end = end * 3 >> 2; break;
            case 7: start = start * 3 >> 2; end = end * 7 >> 3; break;
            case 8: start = start * 7 >> 3; break;
            default: break;
        }
        // Sheet tiles per row, used to turn a tile id into its position in the sheet.
        int sheetColumns = Game.images[levelImageIndex].getWidth() / 12;
        int column = 0;
        int row = 0;
        for (int n = start; n < end; n++) {
            // Column and row are only needed when columns are hidden; otherwise the cell index n
            // is used as the tileData index.
            if (hiddenColumns != 0) {
                column = n % mapWidth;
                row = n / mapWidth;
            }
            // The byte is read before the hidden-column test so that skipped cells still use up
            // their byte and later cells stay aligned.
            byte tile = (byte) readUnsignedByte(data);
            // A cell is kept when nothing is hidden, or when it lies outside the hidden band:
            // left-aligned levels hide columns below hiddenColumns, and the others hide columns
            // from visibleWidth up.
            if (hiddenColumns == 0 || isLeftAligned[Game.levelIndex] && column >= hiddenColumns
                    || !isLeftAligned[Game.levelIndex] && column < visibleWidth) {
                int index;
                if (hiddenColumns != 0) {
                    // Example: mapWidth 40, 25 hidden on the left, visibleWidth 15; cell 65 is row
                    // 1, column 25, so its index is 1 * 15 + 25 - 25 = 15.
                    index = row * visibleWidth + column - (isLeftAligned[Game.levelIndex] ? hiddenColumns : 0);
                } else {
                    index = n;
                }
                if (tile != -1) {
                    tileData[index] = tile;
                    // First use of a tile id: a 12x12 image is made and the sheet is drawn into it
                    // shifted so only that tile lands inside. Anchor 20 is Graphics.TOP | LEFT.
                    // With 16 sheet columns, tile 35 is drawn at (-36, -24).
                    if (imageSlots[tile] == -1) {
                        imageSlots[tile] = nextImageSlot;
                        tileImages[nextImageSlot] = Image.createImage(12, 12);
                        Graphics graphics = tileImages[nextImageSlot].getGraphics();
                        graphics.drawImage(Game.images[levelImageIndex], -(tile % sheetColumns * 12), -(tile / sheetColumns * 12), 20);
                        nextImageSlot++;
                    }
                }
            }
        }
        // After the last part every tile in use has its own image, so the whole sheet is released.
        if (part == 8)
            Game.images[levelImageIndex] = null;
    }

    private static void buildVisibleTiles(byte[] data) {
        int uniqueCount = 0;
        // Picks the overlay sheet and loads it; its size in 12-pixel tiles fixes how many distinct
        // ids seenTiles can hold.
        overlayImageIndex = 10;
        if (isSpecialLevel[Game.levelIndex])
            overlayImageIndex = 30;
        Game.loadImage(overlayImageIndex);
        int columns = Game.images[overlayImageIndex].getWidth() / 12;
        int rows = Game.images[overlayImageIndex].getHeight() / 12;
        int total;
        // seenTiles lists the distinct ids in order of first appearance; it starts filled with -1,
        // and tileIndexMap starts at 0.
        byte[] seenTiles = new byte[total = columns * rows];
        tileIndexMap = new byte[total];
        for (int j = 0; j < total; j++) {
            seenTiles[j] = -1;
            tileIndexMap[j] = 0;
        }
        for (int j = 0; j < mapWidth * mapHeight; j++) {
            int column = j % mapWidth;
            rawTiles[j] = (byte) readUnsignedByte(data);
            // Cells in hidden columns are set to -1 so they are neither counted nor drawn.
            if (hiddenColumns != 0 && (isLeftAligned[Game.levelIndex] && column < hiddenColumns
                    || !isLeftAligned[Game.levelIndex] && column >= visibleWidth))
                rawTiles[j] = -1;
            if (rawTiles[j] != -1) {
                cellCount++;
                // An id is new when it differs from every entry of seenTiles; unused entries are
                // -1 and never match a real cell, so they count as different.
                int differing = 0;
                for (int k = 0; k < total; k++) {
                    if (seenTiles[k] != rawTiles[j])
                        differing++;
                }
                if (differing == total)
                    seenTiles[uniqueCount++] = rawTiles[j];
            }
        }
        // The first pass only counted cells; the arrays are now sized to that count, and cellCount
        // is counted again as the fill index, ending at the same value.
        tileIds = new byte[cellCount];
        cellPixelX = new short[cellCount];
        cellPixelY = new short[cellCount];
        tileOffsetX = new short[cellCount];
        tileOffsetY = new short[cellCount];
        cellCount = 0;
        for (int j = 0; j < mapWidth * mapHeight; j++) {
            if (rawTiles[j] != -1) {
                tileIds[cellCount] = rawTiles[j];
                // Example: mapWidth 40, cell 85 is column 5, row 2, which gives pixel (60, 24);
                // with 8 sheet columns, tile 17 gives sheet offset (12, 24).
                cellPixelX[cellCount] = (short) ((j % mapWidth) * 12);
                cellPixelY[cellCount] = (short) ((j / mapWidth) * 12);
                tileOffsetX[cellCount] = (short) ((tileIds[cellCount] % columns) * 12);
                tileOffsetY[cellCount] = (short) ((tileIds[cellCount] / columns) * 12);
                cellCount++;
            }
        }
        columnOffsets = new short[mapWidth];
        rowOffsets = new short[mapHeight];
        for (short s = 0; s < mapWidth; s++)
            columnOffsets[s] = (short) (s * 12);
        for (short s = 0; s < mapHeight; s++)
            rowOffsets[s] = (short) (s * 12);
        // Fills tileIndexMap so each distinct id maps to its first-appearance order.
        for (int j = 0; j < uniqueCount; j++)
            tileIndexMap[seenTiles[j]] = (byte) j;
        // The per-cell arrays now hold everything render needs, so the raw layer is dropped.
        rawTiles = null;
    }

    public final void loadObjects() {
        Game.flags[16] = false;
        byte[] data;
        // The objects file is chosen by game mode: mode 1 uses "b", mode 3 "j", mode 4 "s", and
        // every other mode uses the "team" file for the level.
        if (Game.gameMode == 1) {
            data = Game.readFile("/b" + Game.levelIndex + "_objs.bin");
        } else if (Game.gameMode == 3) {
            data = Game.readFile("/j" + Game.levelIndex + "_objs.bin");
        } else if (Game.gameMode == 4) {
            data = Game.readFile("/s" + Game.levelIndex + "_objs.bin");
        } else {
            data = Game.readFile("/l" + Game.levelIndex + "_team_objs.bin");
        }
        // Resets the shared Game.dataPos cursor before the first Game.readByte on the new file.
        Game.dataPos = 0;
        short count = Game.readByte(data);
        // In mode 3 entityCount covers the 14 spare slots too, so loops bounded by it also visit
        // them; in mode 1 the array has 30 spare slots but entityCount stays at the record count.
        Game.entityCount = (Game.gameMode == 3) ? (count + 14) : count;
        if (Game.gameMode == 3) {
            entities = new Actor[count + 14];
            specialCount = 0;
            specialIndices = new int[] { -1, -1, -1 };
        } else if (Game.gameMode == 1) {
            entities = new Actor[count + 30];
        } else {
            entities = new Actor[count];
        }
        Game.unitCount = 0;
        Game.leadIndex = -1;
        markerCount = 0;
        spawnCount = 0;
        for (int i = 0; i < count; i++) {
            entities[i] = new Actor(data, (short) i);
            if (entities[i].kind == 0) {
                // A kind 0 entity is counted as a unit unless it has subKind 3 and a unit was
                // already counted. leadIndex rises together with unitCount, so here it ends at
                // unitCount - 1.
                if (Game.unitCount <= 0 || entities[i].subKind != 3) {
                    Game.leadIndex++;
                    Game.unitCount++;
                }
                // Unit health by subKind: 800 for subKind 0, 512 for subKind 3, and 400 for the
                // rest.
                if (entities[i].subKind == 0) {
                    entities[i].health = 800;
                    entities[i].maxHealth = 800;
                } else if (entities[i].subKind == 3) {
                    entities[i].health = 512;
                    entities[i].maxHealth = 512;
                } else {
                    entities[i].health = 400;
                    entities[i].maxHealth = 400;
                }
            } else if (entities[i].kind == 2) {
                // Kind 2 entities other than subKind 3 get flagged with 128 health, or get 32
                // health when exactly one unit has been counted so far; subKind 3 only gets
                // maxHealth 1.
                if (entities[i].subKind != 3) {
                    if (Game.unitCount != 1) {
                        entities[i].flagged = true;
                        entities[i].health = 128;
                        entities[i].maxHealth = 128;
                    } else {
                        entities[i].health = 32;
                        entities[i].maxHealth = 32;
                    }
                } else {
                    entities[i].maxHealth = 1;
                }
                // Only kind 2 entities with subKind 5 are recorded as spawn points.
                if (entities[i].subKind == 5)
                    spawnIndices[spawnCount++] = i;
            } else if (entities[i].kind == 13) {
                entities[i].health = 64;
                entities[i].maxHealth = 64;
                specialIndices[specialCount++] = i;
            } else if (entities[i].kind == 7) {
                // Each kind 7 entity gets a marker Actor at its sprite position, and the two are
                // linked both ways by index.
                markers[markerCount] = new Actor(10, 127, 2, 9, (byte) 48, entities[i].sprite.pixelX, entities[i]
                        .sprite.pixelY);
                entities[i].markerIndex = markerCount;
                markers[markerCount].entityIndex = i;
                markerCount++;
            } else if (entities[i].kind == 5) {
                if (entities[i].subKind == 4 || entities[i].subKind == 5) {
                    entities[i].health = 256;
                    entities[i].maxHealth = 256;
                }
            } else if (entities[i].kind == 15) {
                // For kind 15 the sprite variant read from the file is moved into subKind, and the
                // sprite is reset to variant 0 and revealed.
                entities[i].subKind = entities[i].sprite.variant;
                entities[i].sprite.variant = 0;
                entities[i].sprite.revealed = true;
            }
        }
        if (Game.gameMode == 3) {
            // Mode 3 builds a separate lead actor at the position of entities[leadIndex], the
            // entity at index unitCount - 1.
            Actor entity = entities[Game.leadIndex];
            Game.leadActor = new Actor(12, 0, 19, 1, (byte) 47, entity.sprite.pixelX, entity.sprite.pixelY);
            Game.leadActor.sprite.revealed = true;
            Game.leadActor.sprite.solid = false;
        }
        effectCount = 0;
        for (int i = 0; i < effectPool.length; i++)
            effectPool[i] = null;
        // Group section: a group count, then per group the column, row and kind as shorts, an
        // active byte (1 means true), a group byte, a waypoint count with x/y shorts, and a sprite
        // count with Actor records.
        Game.groupCount = Game.readByte(data);
        objectColumn = new short[Game.groupCount];
        objectRow = new short[Game.groupCount];
        objectKind = new short[Game.groupCount];
        objectActive = new boolean[Game.groupCount];
        objectGroup = new byte[Game.groupCount];
        objectLocked = new boolean[Game.groupCount];
        objectSprites = new Actor[Game.groupCount][];
        waypointXs = new short[Game.groupCount][];
        waypointYs = new short[Game.groupCount][];
        for (int group = 0; group < Game.groupCount; group++) {
            objectColumn[group] = (short) Game.readShort(data);
            objectRow[group] = (short) Game.readShort(data);
            objectKind[group] = (short) Game.readShort(data);
            objectActive[group] = (Game.readByte(data) == 1);
            objectGroup[group] = (byte) Game.readByte(data);
            short waypointCount = Game.readByte(data);
            waypointXs[group] = new short[waypointCount];
            waypointYs[group] = new short[waypointCount];
            for (int j = 0; j < waypointCount; j++) {
                waypointXs[group][j] = (short) Game.readShort(data);
                waypointYs[group][j] = (short) Game.readShort(data);
            }
            short spriteCount = Game.readByte(data);
            objectSprites[group] = new Actor[spriteCount];
            for (int j = 0; j < spriteCount; j++)
                objectSprites[group][j] = new Actor(data);
        }
        // leadIndex is set back to 0 before Game.afterLoad runs.
        Game.leadIndex = 0;
        Game.afterLoad();
    }

    private static void releaseTerrain() {
        terrainTypes = null;
    }

    private static void releasePathData() {
        regionBounds = null;
        linkNodes = null;
        nodeCounts = null;
        nextRegions = null;
        nodeX = null;
        nodeY = null;
        nextNodes = null;
    }

    public static void loadPathData() {
        // File layout: region count; regionCount squared link-node pairs; regionCount squared
        // next-region bytes; then per region a node count, four bound shorts, node x/y shorts and
        // nodeCount squared next-node bytes.
        Game.dataPos = 0;
        byte[] data = Game.readFile("/l" + Game.levelIndex + "path.bin");
        regionCount = (byte) Game.readByte(data);
        int pairCount;
        // Pair index is from * regionCount + to, times two; with 3 regions, from 1 to 2 is pair 5,
        // which is bytes 10 and 11.
        linkNodes = new byte[(pairCount = regionCount * regionCount) << 1];
        for (int i = 0; i < pairCount; i++) {
            linkNodes[i << 1] = (byte) Game.readByte(data);
            linkNodes[(i << 1) + 1] = (byte) Game.readByte(data);
        }
        nextRegions = new byte[pairCount];
        for (int i = 0; i < pairCount; i++)
            nextRegions[i] = (byte) Game.readByte(data);
        nodeCounts = new byte[regionCount];
        regionBounds = new short[regionCount << 2];
        nodeX = new short[regionCount][];
        nodeY = new short[regionCount][];
        nextNodes = new byte[regionCount][];
        for (int region = 0; region < regionCount; region++) {
            nodeCounts[region] = (byte) Game.readByte(data);
            for (int side = 0; side < 4; side++) {
                // Bounds are kept as min x, max x, min y, max y, the order findNearestNode tests
                // them in.
                regionBounds[(region << 2) + side] = (short) Game.readShort(data);
            }
            nodeX[region] = new short[nodeCounts[region]];
            nodeY[region] = new short[nodeCounts[region]];
            for (int j = 0; j < nodeCounts[region]; j++) {
                nodeX[region][j] = (short) Game.readShort(data);
                nodeY[region][j] = (short) Game.readShort(data);
            }
            // Row-major next-node table: entry from * nodeCount + to is the next node towards
            // `to`, and -1 ends the walk.
            int cells = nodeCounts[region] * nodeCounts[region];
            nextNodes[region] = new byte[cells];
            for (int j = 0; j < cells; j++)
                nextNodes[region][j] = (byte) Game.readByte(data);
        }
    }

    // Picks the closest node (by combined distance to start and goal) in a region containing
    // the start point that can be reached in a straight line; blocked candidates are skipped
    // on later attempts.
    private static short[] findNearestNode(short fromX, short fromY, short toX, short toY, short ignoredEntity) {
        short bestRegion = -1;
        short bestNode = -1;
        // Up to 15 tries; each rejected node is stored in rejectedNodes (15 region/node pairs) and
        // skipped afterwards. The score is the node's Manhattan distance to the start plus to the
        // goal, which favours nodes near the straight line. Returns {−1, −1} when no region's
        // bounds hold the point or every try is blocked.
        for (short attempt = 0; attempt < 15; attempt++) {
            int bestDistance = Integer.MAX_VALUE;
            for (short region = 0; region < regionCount; region++) {
                if (fromX >= regionBounds[(region << 2) + 0] && fromX <= regionBounds[(region << 2) + 1]
                        && fromY >= regionBounds[(region << 2) + 2] && fromY <= regionBounds[(region << 2) + 3]) {
                    for (short node = 0; node < nodeCounts[region]; node++) {
                        // Example: node (50, 40), start (10, 10), goal (90, 100): 40 + 30 + 40 +
                        // 60 = 170.
                        int distance = manhattanDistance(fromX, fromY, region, node) + manhattanDistance(toX, toY, region, node);
                        if (bestDistance > distance) {
                            boolean visited = false;
                            // Only the first `attempt` pairs are valid, because each failed try
                            // writes exactly one pair.
                            for (int v = 0; v < attempt; v++) {
                                if (rejectedNodes[v << 1] == region && rejectedNodes[(v << 1) + 1] == node) {
                                    visited = true;
                                    break;
                                }
                            }
                            if (!visited) {
                                bestRegion = region;
                                bestNode = node;
                                bestDistance = distance;
                            }
                        }
                    }
                }
            }
            if (bestRegion == -1)
                return new short[] { -1, -1 };
            if (!isPathBlocked(fromX, fromY, nodeX[bestRegion][bestNode], nodeY[bestRegion][bestNode], ignoredEntity)) {
                return new short[] { bestRegion, bestNode };
            }
            rejectedNodes[attempt << 1] = bestRegion;
            rejectedNodes[(attempt << 1) + 1] = bestNode;
        }
        return new short[] { -1, -1 };
    }

    private static int manhattanDistance(short x, short y, short region, short node) {
        // Sum of the absolute x and y differences between the point and the node.
        return Math.abs(nodeX[region][node] - x) + Math.abs(nodeY[region][node] - y);
    }

    private static boolean isPathBlocked(short fromX, short fromY, short toX, short toY, short ignoredEntity) {
        // Clear only when the terrain walk (mode 0) returns the target itself and no mode 1 entity
        // box, apart from ignoredEntity, crosses the segment; the entity test runs only once the
        // terrain test has passed.
        int[] hit = traceLine(fromX, fromY, toX, toY, (byte) 0, false);
        if (hit[0] == toX && hit[1] == toY) {
            int blocker = findTargetEntity(fromX, fromY, toX, toY, (byte) 1, ignoredEntity);
            if (hit[0] == toX && hit[1] == toY && blocker == -1)
                return false;
        }
        return true;
    }

    public static boolean hasPath(short fromX, short fromY, short toX, short toY) {
        // The entity under the start point is ignored so a mover does not block its own line of
        // sight.
        short ignored = (short) findEntityAt(fromX, fromY, -1, (byte) 0);
        // pathLength is reset first, so a direct line leaves an empty node list and buildRoute
        // returns the target alone.
        pathLength = 0;
        if (!isPathBlocked(fromX, fromY, toX, toY, ignored))
            return true;
        // The start node is scored towards the goal and the end node towards the start; each must
        // be in straight-line view of its own point.
        short[] startNode = findNearestNode(fromX, fromY, toX, toY, ignored);
        short[] endNode = findNearestNode(toX, toY, fromX, fromY, ignored);
        short startRegion = startNode[0];
        short endRegion = endNode[0];
        if (startRegion == -1 || endRegion == -1)
            return false;
        short startIndex = startNode[1];
        short endIndex = endNode[1];
        short region = startRegion;
        short node = startIndex;
        while (region != endRegion) {
            short nextRegion;
            // nextRegions is a region × region table of the next region towards endRegion.
            // linkNodes gives the node to leave the current region by and the node to enter the
            // next by.
            if ((nextRegion = nextRegions[region * regionCount + endRegion]) == -1)
                return false;
            // Example with 3 regions, going from region 1 to region 2: pair 5, so the exit node is
            // linkNodes[10] and the entry node is linkNodes[11].
            short exitNode = linkNodes[(regionCount * region + nextRegion << 1)];
            short entryNode = linkNodes[(regionCount * region + nextRegion << 1) + 1];
            // The walk inside a region can finish early when some node already sees the goal.
            if (tryDetour(region, node, exitNode, fromX, fromY, toX, toY, ignored))
                return true;
            region = nextRegion;
            node = entryNode;
        }
        // The result of the last walk is not checked: reaching the end region counts as a route,
        // and buildRoute adds the target as the last point.
        tryDetour(region, node, endIndex, fromX, fromY, toX, toY, ignored);
        return true;
    }

    // Walks the nodes of one region towards the target node and records them; restarts the
    // route when a node is directly visible from the start and stops once the goal is visible.
    private static boolean tryDetour(short region, short startNode, short targetNode, short fromX, short fromY, short toX, short toY, short ignored) {
        // Follows the next-node table from startNode until -1. A node seen from the start clears
        // the buffer so the route begins there. Example: nodes A, B, C with the start seeing B and
        // C seeing the goal give [B, C].
        for (short node = startNode; node != -1; node = nextNodes[region][node * nodeCounts[region] + targetNode]) {
            boolean recorded = false;
            if (!isPathBlocked(fromX, fromY, nodeX[region][node], nodeY[region][node], ignored)) {
                pathLength = 0;
                recordVisit(region, node);
                recorded = true;
            }
            if (!isPathBlocked(nodeX[region][node], nodeY[region][node], toX, toY, ignored)) {
                if (!recorded)
                    recordVisit(region, node);
                return true;
            }
            if (!recorded)
                recordVisit(region, node);
        }
        return false;
    }

    private static void recordVisit(short region, short node) {
        // Adds a region/node pair at the end of pathBuffer.
        pathBuffer[pathLength << 1] = region;
        pathBuffer[(pathLength << 1) + 1] = node;
        pathLength++;
    }

    public static boolean buildRoute(Actor actor, short fromX, short fromY, short toX, short toY) {
        // Path arrays are replaced only when missing or shorter than 70, so they are reused
        // between calls.
        if (actor.pathX == null || actor.pathX.length < 70) {
            actor.pathX = new short[70];
            actor.pathY = new short[70];
        }
        if (!hasPath(fromX, fromY, toX, toY))
            return false;
        // Route length is the node count plus the target. Example: two nodes give node 0, node 1
        // and the target, so pathLength is 3.
        actor.pathLength = (short) (pathLength + 1);
        for (int i = 0; i < pathLength; i++) {
            actor.pathX[i] = nodeX[pathBuffer[i << 1]][pathBuffer[(i << 1) + 1]];
            actor.pathY[i] = nodeY[pathBuffer[i << 1]][pathBuffer[(i << 1) + 1]];
        }
        actor.pathX[pathLength] = toX;
        actor.pathY[pathLength] = toY;
        return true;
    }

    public static void loadTerrainTypes() {
        // Special levels share the l1col table and all other levels share l0col.
        if (isSpecialLevel[Game.levelIndex]) {
            terrainTypes = Game.readFile("/l1col.bin");
        } else {
            terrainTypes = Game.readFile("/l0col.bin");
        }
    }

    public final boolean loadLevel() {
        hiddenColumns = 0;
        // The header is read from the start of the file, and readPos is left just after it for
        // loadTileChunk.
        readPos = 0;
        // The file prefix depends on game mode; any mode not listed keeps the previous levelData.
        if (Game.gameMode == 0 || Game.gameMode == 3 || Game.gameMode == 4) {
            levelData = Game.readFile("/l" + Game.levelIndex + ".bin");
        } else if (Game.gameMode == 1) {
            levelData = Game.readFile("/b" + Game.levelIndex + ".bin");
        } else if (Game.gameMode == 2) {
            levelData = Game.readFile("/t" + Game.levelIndex + ".bin");
        }
        // Columns are only hidden in mode 3, with the count and side taken from the per-level
        // tables.
        if (Game.gameMode == 3) {
            hiddenColumns = hiddenColumnCounts[Game.levelIndex];
            hiddenOffset = isLeftAligned[Game.levelIndex] ? hiddenColumns : 0;
        } else {
            hiddenOffset = 0;
            hiddenColumns = 0;
        }
        layoutType = readUnsignedByte(levelData);
        // Layout 2 puts an overlay header first (width, height, two skipped bytes) and then its
        // cells, so the main header comes after them.
        if (layoutType == 2) {
            mapWidth = readUnsignedByte(levelData);
            mapHeight = readUnsignedByte(levelData);
            readUnsignedByte(levelData);
            readUnsignedByte(levelData);
            rawTiles = new byte[mapWidth * mapHeight];
            buildVisibleTiles(levelData);
        }
        // Main header: width, height and two skipped bytes; the bytes that follow are the main
        // tiles read by loadTileChunk.
        mapWidth = readUnsignedByte(levelData);
        visibleWidth = (short) (mapWidth - hiddenColumns);
        mapHeight = readUnsignedByte(levelData);
        maxPixelX = mapWidth * 12 - 1;
        maxPixelY = mapHeight * 12 - 1;
        readUnsignedByte(levelData);
        readUnsignedByte(levelData);
        // Hidden columns are not stored, so tileData has visibleWidth columns.
        tileData = new byte[visibleWidth * mapHeight];
        levelImageIndex = 3;
        if (isSpecialLevel[Game.levelIndex])
            levelImageIndex = 29;
        // The sheet is loaded only if it is not already in Game.images, since loadTileChunk frees
        // it after part 8.
        if (Game.images[levelImageIndex] == null)
            Game.loadImage(levelImageIndex);
        if (backBuffer == null) {
            backBuffer = Image.createImage(228, 228);
            backGraphics = backBuffer.getGraphics();
        }
        int sheetColumns = Game.images[levelImageIndex].getWidth() / 12;
        int sheetRows = Game.images[levelImageIndex].getHeight() / 12;
        int tileCount = sheetColumns * sheetRows;
        // Only the first tileCount entries, one per sheet tile, are marked -1 as not cached yet.
        imageSlots = new short[mapWidth * mapHeight];
        for (int s = 0; s < tileCount; s++)
            imageSlots[s] = -1;
        tileImages = new Image[tileCount];
        pixelWidth = mapWidth * 12;
        pixelHeight = mapHeight * 12;
        maxScrollX = pixelWidth - 208;
        maxScrollY = pixelHeight - 175;
        // Mode 3 repeats the map four times vertically for scrolling; other modes use it once.
        int repeats = (Game.gameMode == 3) ? 4 : 1;
        scrollRows = mapHeight * repeats;
        // In mode 3 the map repeats four times vertically, so scrollRows counts 4 × mapHeight
        // rows. This value works out to repeats × pixelHeight − 175, the furthest vertical scroll of the
        // repeated map. A 30-row map gives 185 × 4 + 175 × 3 = 1265 = 4 × 360 − 175. With one repeat it
        // equals maxScrollY.
        maxRepeatScrollY = maxScrollY * repeats + 175 * (repeats - 1);
        // Always reports success.
        return true;
    }

    public static void unloadEntities() {
        if (entities != null) {
            // Each entity is released, with true passed to release, before its slot is cleared;
            // markers are only cleared.
            for (int i = 0; i < Game.entityCount; i++) {
                if (entities[i] != null) {
                    entities[i].release(true);
                    entities[i] = null;
                }
            }
        }
        entities = null;
        for (int i = 0; i < markerCount; i++) {
            if (markers[i] != null)
                markers[i] = null;
        }
        markerCount = 0;
    }

    private static void drawTile(Graphics graphics, int tile, int x, int y) {
        // Draws the cached 12x12 image for a tile id at (x, y), top-left anchored.
        graphics.drawImage(tileImages[imageSlots[tile]], x, y, 20);
    }

    // Scrolls the 19x19 tile ring buffer towards (targetX, targetY), redrawing only the newly
    // exposed rows and columns, or the whole buffer when the jump is too large.
    public static void updateScroll() {
        if (!viewInitialized) {
            // Sub-tile offsets are only set from the target on the first call; after that they
            // follow movement through prevX/prevY.
            offsetPixelX = targetX % 12;
            offsetPixelY = targetY % 12;
        }
        boolean redrawAll = !viewInitialized;
        if (!redrawAll) {
            // deltaX is how far the target lies from the pixel x of viewColumn (viewColumn times
            // 12). Example: viewColumn 10 (pixel 120), target 100, deltaX -20, so (20 + 11) / 12 =
            // 2 columns; viewColumn becomes 8 and columns 8 and 9 are redrawn.
            int deltaX = targetX - (viewColumn * 8 + viewColumn * 4);
            offsetPixelX -= prevX - targetX;
            if (deltaX < 0) {
                int columns = (-deltaX + 11) / 12;
                // A jump of 19 columns or more leaves nothing reusable, so the whole buffer is
                // redrawn.
                if (columns >= 19) {
                    redrawAll = true;
                } else {
                    viewColumn -= columns;
                    viewOffsetX -= columns;
                    // The overlay origin moves by one column only, with a 12-pixel correction so
                    // overlay positions stay continuous.
                    if (originColumn > 0) {
                        originColumn--;
                        offsetPixelX += 12;
                    }
                    if (viewOffsetX < 0)
                        viewOffsetX += 19;
                    int skip = 0;
                    // When the window runs past the last map row, one row fewer is drawn in the
                    // new columns.
                    if (viewRow + 19 > mapHeight)
                        skip = 1;
                    renderTileBlock(viewColumn, viewRow, columns, 19 - skip);
                }
            } else if (deltaX > 12) {
                int columns = (deltaX - 1) / 12;
                if (columns >= 19) {
                    redrawAll = true;
                } else {
                    viewColumn += columns;
                    viewOffsetX += columns;
                    if (originColumn < mapWidth - 1) {
                        originColumn++;
                        offsetPixelX -= 12;
                    }
                    if (viewOffsetX >= 19)
                        viewOffsetX -= 19;
                    int skip = 0;
                    if (viewRow + 19 > mapHeight)
                        skip = 1;
                    renderTileBlock(viewColumn + 19 - columns, viewRow, columns, 19 - skip);
                }
            }
        }
        if (!redrawAll) {
            // Same as the horizontal case, but a downward move needs more than 20 pixels. Example:
            // deltaY 21 gives 20 / 12 = 1 new row.
            int deltaY = targetY - (viewRow * 8 + viewRow * 4);
            offsetPixelY -= prevY - targetY;
            if (deltaY < 0) {
                int rows = (-deltaY + 11) / 12;
                if (rows >= 19) {
                    redrawAll = true;
                } else {
                    viewRow -= rows;
                    viewOffsetY -= rows;
                    if (originRow > 0) {
                        originRow--;
                        offsetPixelY += 12;
                    }
                    if (viewOffsetY < 0)
                        viewOffsetY += 19;
                    renderTileBlock(viewColumn, viewRow, 19, rows);
                }
            } else if (deltaY > 20) {
                int rows = (deltaY - 1) / 12;
                if (rows >= 19) {
                    redrawAll = true;
                } else {
                    viewRow += rows;
                    viewOffsetY += rows;
                    if (originRow < mapHeight - 1) {
                        originRow++;
                        offsetPixelY -= 12;
                    }
                    if (viewOffsetY >= 19)
                        viewOffsetY -= 19;
                    int skip = 0;
                    if (viewRow + 19 > mapHeight)
                        skip = 1;
                    renderTileBlock(viewColumn, viewRow + 19 - rows, 19, rows - skip);
                }
            }
        }
        // Saved so the next call can apply the movement to offsetPixelX/offsetPixelY.
        prevX = targetX;
        prevY = targetY;
        if (redrawAll) {
            // Full redraw: the window starts at the target tile. Near the right edge it is clamped
            // so 19 columns fit, and the overflow becomes the ring slot offset. Example: mapWidth
            // 40, target column 25 gives viewColumn 21 and viewOffsetX 4.
            viewColumn = targetX / 12;
            viewRow = targetY / 12;
            originColumn = viewColumn;
            originRow = viewRow;
            viewOffsetX = 0;
            viewOffsetY = 0;
            if (viewColumn > mapWidth - 19) {
                viewOffsetX = viewColumn - (mapWidth - 19);
                viewColumn = mapWidth - 19;
            }
            // Vertical clamping uses scrollRows, which is four map heights in mode 3.
            if (viewRow > scrollRows - 19) {
                viewOffsetY = viewRow - (scrollRows - 19);
                viewRow = scrollRows - 19;
            }
            renderTileBlock(viewColumn, viewRow, 19, 19);
        }
        // lastScrollX/lastScrollY tell render which part of the buffer to show.
        viewInitialized = true;
        lastScrollX = targetX;
        lastScrollY = targetY;
    }

    private static void renderTileBlock(int column, int row, int columns, int rows) {
        // The requested block is cut down to the current 19x19 window; an empty result draws
        // nothing.
        int endColumn = column + columns;
        int endRow = row + rows;
        if (column < viewColumn)
            column = viewColumn;
        if (endColumn > viewColumn + 19)
            endColumn = viewColumn + 19;
        if (row < viewRow)
            row = viewRow;
        if (endRow > viewRow + 19)
            endRow = viewRow + 19;
        if (column >= endColumn || row >= endRow)
            return;
        // The clip is reset to the whole back buffer so earlier clips do not hide the new tiles.
        setClipRect(0, 0, 228, 228);
        // rowStart is the tileData index of the row, wrapped by mapHeight for the repeated map in
        // mode 3.
        int rowStart = row % mapHeight * visibleWidth;
        // Ring slot of the column: its distance from viewColumn plus viewOffsetX, taken modulo 19.
        // Example: viewColumn 8, viewOffsetX 17, column 10 gives (10 + 9) % 19 = 0, so it is drawn
        // at x 0.
        int wrappedColumn = (column + (viewOffsetX - viewColumn)) % 19;
        int drawX = wrappedColumn * 8 + wrappedColumn * 4;
        int wrappedRow = (row + (viewOffsetY - viewRow)) % 19;
        int drawY = wrappedRow * 8 + wrappedRow * 4;
        // Single-column and single-row strips have their own loops; all three branches index and
        // wrap the same way.
        if (columns == 1) {
            int y = drawY;
            for (int tileRow = row; tileRow < endRow; tileRow++) {
                // Drawing positions wrap at 228 so strips stay inside the ring.
                if (y >= 228)
                    y -= 228;
                int index;
                // hiddenOffset is taken away because tileData leaves out the hidden left columns.
                // rowStart grows by visibleWidth per row without wrapping again, so rows past the
                // map bottom fall outside tileData, and the modulo folds them back to the top;
                // negative indexes fall back to 0.
                if ((index = column - hiddenOffset + rowStart) < 0 || index >= tileData.length)
                    if (index < 0) {
                        index = 0;
                    } else {
                        index %= tileData.length;
                    }
                drawTile(backGraphics, tileData[index], drawX, y);
                rowStart += visibleWidth;
                y += 12;
            }
        } else if (rows == 1) {
            int x = drawX;
            for (int tileColumn = column; tileColumn < endColumn; tileColumn++) {
                if (x >= 228)
                    x -= 228;
                int index;
                if ((index = tileColumn - hiddenOffset + rowStart) < 0 || index >= tileData.length)
                    if (index < 0) {
                        index = 0;
                    } else {
                        index %= tileData.length;
                    }
                drawTile(backGraphics, tileData[index], x, drawY);
                x += 12;
            }
        } else {
            int x = drawX;
            for (int tileColumn = column; tileColumn < endColumn; tileColumn++) {
                if (x >= 228)
                    x -= 228;
                int offset = rowStart;
                int y = drawY;
                for (int tileRow = row; tileRow < endRow; tileRow++) {
                    if (y >= 228)
                        y -= 228;
                    int index;
                    if ((index = tileColumn - hiddenOffset + offset) < 0 || index >= tileData.length)
                        if (index < 0) {
                            index = 0;
                        } else {
                            index %= tileData.length;
                        }
                    drawTile(backGraphics, tileData[index], x, y);
                    offset += visibleWidth;
                    y += 12;
                }
                x += 12;
            }
        }
    }

    private static void setClipRect(int x, int y, int width, int height) {
        backGraphics.setClip(x, y, width, height);
    }

    private static void setViewportClip(int x, int y, int width, int height, Graphics graphics) {
        int top = 0;
        int margin = 0;
        // Margins: 33 pixels at the bottom on every screen except 3, and 41 at both top and bottom
        // on screen 5. Example: screen 5 with y 0 and height 208 gives y 41 and height 208 - 41 -
        // 41 = 126.
        if (Game.screenId != 3) {
            margin = 33;
        }
        if (Game.screenId == 5) {
            margin = 41;
            top = 41;
        }
        if (margin != 0) {
            if (y < top)
                y = top;
            if (y >= 208 - margin)
                y = 208 - margin;
            if (y + height >= 208 - margin)
                height = 208 - margin - y;
        }
        // With clipEnabled the rectangle is intersected with the 208x208 screen; otherwise it
        // replaces the current clip.
        if (clipEnabled) {
            graphics.setClip(0, 0, 208, 208);
            graphics.clipRect(x, y, width, height);
        } else {
            graphics.setClip(x, y, width, height);
        }
    }

    // With drawBackBuffer set, copies the wrapped back buffer to the screen in up to four parts;
    // otherwise draws the overlay tiles of layout type 2.
    public static void render(Graphics graphics, boolean drawBackBuffer, boolean customDraw) {
        if (drawBackBuffer) {
            // wrapX is the pixel position of ring slot viewOffsetX. sourceX is that position plus
            // how far lastScrollX lies past viewColumn, brought back into the 228 buffer.
            int wrapX = viewOffsetX * 8 + viewOffsetX * 4;
            int wrapY = viewOffsetY * 8 + viewOffsetY * 4;
            int sourceX = (viewOffsetX - viewColumn) * 8 + (viewOffsetX - viewColumn) * 4 + lastScrollX;
            int sourceY = (viewOffsetY - viewRow) * 8 + (viewOffsetY - viewRow) * 4 + lastScrollY;
            if (sourceX > 228)
                sourceX -= 228;
            if (sourceY > 228)
                sourceY -= 228;
            // The 208-pixel view fits without crossing the buffer's edge when sourceX is at most
            // 20 (228 - 208), or below wrapX. Otherwise it is split at 228 - sourceX. Example:
            // sourceX 100 splits at 128, so screen x 0..127 shows buffer 100..227 and 128..207
            // shows buffer 0..79.
            boolean singleColumn = !(sourceX >= wrapX && sourceX > 20);
            boolean singleRow = !(sourceY >= wrapY && sourceY > 20);
            if (singleColumn) {
                if (singleRow) {
                    drawBufferSection(0, 0, 208, 208, 0 - sourceX, 0 - sourceY, graphics, customDraw);
                } else {
                    int splitY = 228 - sourceY;
                    drawBufferSection(0, 0, 208, splitY, 0 - sourceX, 0 - sourceY, graphics, customDraw);
                    drawBufferSection(0, 0 + splitY, 208, 208 - splitY, 0 - sourceX, 0 + splitY, graphics, customDraw);
                }
            } else if (singleRow) {
                int splitX = 228 - sourceX;
                drawBufferSection(0, 0, splitX, 208, 0 - sourceX, 0 - sourceY, graphics, customDraw);
                drawBufferSection(0 + splitX, 0, 208 - splitX, 208, 0 + splitX, 0 - sourceY, graphics, customDraw);
            } else {
                int splitX = 228 - sourceX;
                int splitY = 228 - sourceY;
                drawBufferSection(0, 0, splitX, splitY, 0 - sourceX, 0 - sourceY, graphics, customDraw);
                drawBufferSection(0 + splitX, 0, 208 - splitX, splitY, 0 + splitX, 0 - sourceY, graphics, customDraw);
                drawBufferSection(0, 0 + splitY, splitX, 208 - splitY, 0 - sourceX, 0 + splitY, graphics, customDraw);
                drawBufferSection(0 + splitX, 0 + splitY, 208 - splitX, 208 - splitY, 0 + splitX, 0 + splitY, graphics, customDraw);
            }
            // Leaves the viewport clip set once the sections are drawn.
            setViewportClip(0, 0, 208, 208, graphics);
            return;
        }
        if (layoutType == 2) {
            // The bottom margin is 0 only on screen 3 while flag 1 is false.
            int bottomMargin = (Game.screenId == 3 && !Game.flags[1]) ? 0 : 33;
            for (int j = 0; j < cellCount; j++) {
                // Screen position is the cell's map pixel minus the origin tile's pixel minus the
                // sub-tile offset. Example: cellPixelX 60, originColumn 3 (36) and offsetPixelX 5
                // give x = 19.
                int x = cellPixelX[j] - columnOffsets[originColumn] - offsetPixelX;
                int y = cellPixelY[j] - rowOffsets[originRow % mapHeight] - offsetPixelY;
                // In mode 3, cells above the origin row belong to the next copy of the map, so
                // they are moved down one map height.
                if (Game.gameMode == 3 && cellPixelY[j] < originRow % mapHeight * 12)
                    y += mapHeight * 12;
                // Each visible cell is clipped to its own 12x12 box and the whole overlay sheet is
                // drawn shifted, so only that cell's tile shows.
                if (x > -12 && y > -12 && x < 208 && y < 208 - bottomMargin) {
                    if (customDraw) {
                        graphics.setClip(x, y, 12, Math.min(12, 208 - bottomMargin - y));
                        Game.drawImage(graphics, Game.images[overlayImageIndex], x - tileOffsetX[j], y - tileOffsetY[j], 20);
                    } else {
                        graphics.setClip(x, y, 12, Math.min(12, 208 - bottomMargin - y));
                        graphics.drawImage(Game.images[overlayImageIndex], x - tileOffsetX[j], y - tileOffsetY[j], 20);
                    }
                }
            }
            // Leaves the clip at the playfield above the bottom margin.
            graphics.setClip(0, 0, 208, 208 - bottomMargin);
        }
    }

    private static void drawBufferSection(int x, int y, int width, int height, int imageX, int imageY, Graphics graphics, boolean customDraw) {
        // The section rectangle is clipped, then the whole back buffer is drawn at an offset so
        // the right part of it falls inside.
        setViewportClip(x, y, width, height, graphics);
        if (customDraw) {
            Game.drawImage(graphics, backBuffer, imageX, imageY, 20);
        } else {
            graphics.drawImage(backBuffer, imageX, imageY, 20);
        }
    }

    public static void refreshView() {
        // Layout type 1 has no scrolled view to rebuild.
        if (layoutType == 1)
            return;
        // Clearing viewInitialized makes updateScroll rebuild the whole buffer; both render passes
        // then draw into backGraphics, and flag 24 is set.
        viewInitialized = false;
        updateScroll();
        render(backGraphics, true, false);
        render(backGraphics, false, false);
        Game.flags[24] = true;
    }

    private static byte terrainAt(int x, int y) {
        // Converts a map pixel to its tile cell; in mode 3 rows wrap so the repeated map uses the
        // same tiles.
        int column = x / 12;
        int row = y / 12;
        if (Game.gameMode == 3)
            row %= mapHeight;
        int index = visibleWidth * row + column - hiddenOffset;
        byte tile;
        if ((tile = tileData[index]) == 255)
            return 0;
        return terrainTypes[tile];
    }

    private static byte getTerrainGroup(byte terrain) {
        // Bits 5 to 7 of the terrain byte, 0 to 7. Example: 0xA3 gives 5.
        return (byte) (terrain >> 5 & 0x7);
    }

    public static int isBlocked(int x, int y) {
        // Coordinates are clamped into the map first, so points outside read the nearest edge
        // cell.
        if (x < 0)
            x = 0;
        if (y < 0)
            y = 0;
        if (x > maxPixelX)
            x = maxPixelX;
        if (y > maxPixelY)
            y = maxPixelY;
        // Only the low 5 bits decide blocking. Example: terrain 0x40 is in group 2 but passable.
        if ((terrainAt(x, y) & 0x1F) == 0)
            return 0;
        return 1;
    }

    private static int findEntityAt(int x, int y, int skipIndex, byte mode) {
        for (int i = 0; i < Game.entityCount; i++) {
            // mode 0 accepts any entity; mode 2 only kind 3; mode 1 only movable entities whose
            // kind is not 0, 2, 14 or 16 and that are not kind 5 with subKind 2. The hit box is
            // built from the current frame's offset, width and height tables, and its edges count
            // as inside.
            if (i != skipIndex && entities[i] != null && (mode == 0 || (mode == 1 && entities[i].kind != 2 && entities[i].kind != 0 && entities[i].kind != 14 && entities[i].kind != 16 && (entities[i].kind != 5 || entities[i].subKind != 2)) || (mode == 2 && entities[i].kind == 3)) && (mode != 1 || entities[i].movable)) {
                TileSet sprite = entities[i].sprite;
                short frame = TileSet.frameTable[sprite.setIndex][sprite.variant][sprite.frame];
                int left = sprite.pixelX - (TileSet.offsetXTable[sprite.setIndex][frame] & 0xFF);
                int top = sprite.pixelY - (TileSet.offsetYTable[sprite.setIndex][frame] & 0xFF);
                if (x >= left && x <= left + TileSet.widthTable[sprite.setIndex][frame] && y >= top && y <= top + TileSet.heightTable[sprite.setIndex][frame])
                    return i;
            }
        }
        return -1;
    }

    private static int crossProductSign(int ax, int ay, int bx, int by, int cx, int cy) {
        // Sign of the cross product of AB and AC: 1 or -1 by the side C is on. For collinear
        // points it gives 0 when C lies on AB, 1 when it lies past B, and -1 when it lies behind
        // A. Example: A (0, 0), B (10, 0); C (5, 0) gives 0, (15, 0) gives 1, (-5, 0) gives -1.
        int abX = bx - ax;
        int abY = by - ay;
        int acX = cx - ax;
        int acY = cy - ay;
        if (abX * acY > abY * acX)
            return 1;
        if (abX * acY < abY * acX)
            return -1;
        if (abX * acX >= 0 && abY * acY >= 0)
            return (abX * abX + abY * abY < acX * acX + acY * acY) ? 1 : 0;
        return -1;
    }

    // Intersection of the horizontal edge (x1, y)-(x2, y) with the segment (ax, ay)-(bx, by).
    private static int[] intersectHorizontalEdge(int x1, int x2, int y, int ax, int ay, int bx, int by) {
        // The segments touch when each one's endpoints are not strictly on the same side of the
        // other (product at most 0). The crossing x then comes from the two line equations, using
        // integer division. Example: edge y 10 from x 0 to 20 and segment (5, 0)-(15, 20) give
        // (2000 + 2000) / 400 = 10.
        if (crossProductSign(x1, y, x2, y, ax, ay) * crossProductSign(x1, y, x2, y, bx, by) <= 0 && crossProductSign(ax, ay, bx, by, x1, y) * crossProductSign(ax, ay, bx, by, x2, y) <= 0) {
            int edgeDx = x1 - x2;
            int edgeConst = y * -1 * edgeDx;
            int lineDy = by - ay;
            int lineDx = ax - bx;
            int lineConst = bx * ay - ax * by;
            int determinant;
            // A zero determinant, from a horizontal segment or a zero-length edge, gives the
            // no-hit result {-1, -1}.
            if ((determinant = -lineDy * edgeDx) == 0)
                return new int[] { -1, -1 };
            int hitX = (edgeDx * lineConst - lineDx * edgeConst) / determinant;
            return new int[] { hitX, y };
        }
        return new int[] { -1, -1 };
    }

    // Intersection of the vertical edge (x, y1)-(x, y2) with the segment (ax, ay)-(bx, by).
    private static int[] intersectVerticalEdge(int x, int y1, int y2, int ax, int ay, int bx, int by) {
        // Same test as the horizontal case. Example: edge x 10 from y 0 to 20 and segment (0,
        // 5)-(20, 15) give (-2000 - 2000) / -400 = 10.
        if (crossProductSign(x, y1, x, y2, ax, ay) * crossProductSign(x, y1, x, y2, bx, by) <= 0 && crossProductSign(ax, ay, bx, by, x, y1) * crossProductSign(ax, ay, bx, by, x, y2) <= 0) {
            int edgeDy = y2 - y1;
            int edgeConst = x * -1 * edgeDy;
            int lineDy = by - ay;
            int lineDx = ax - bx;
            int lineConst = bx * ay - ax * by;
            int determinant;
            if ((determinant = edgeDy * lineDx) == 0)
                return new int[] { -1, -1 };
            int hitY = (lineDy * edgeConst - edgeDy * lineConst) / determinant;
            return new int[] { x, hitY };
        }
        return new int[] { -1, -1 };
    }

    private static int[] findClosestIntersection(int left, int top, int right, int bottom, int fromX, int fromY, int toX, int toY) {
        // Tries the top, right, bottom and left edges. A later hit replaces the stored one when
        // its x lies closer to fromX on the same side, or when the stored delta is 0. Distance is
        // measured along x only, and {-1, -1} means no edge was crossed.
        int bestDelta = 0;
        int hitX = -1;
        int hitY = -1;
        int[] hit;
        if ((hit = intersectHorizontalEdge(left, right, top, fromX, fromY, toX, toY))[0] != -1) {
            hitX = hit[0];
            hitY = hit[1];
            bestDelta = fromX - hit[0];
        }
        if ((hit = intersectVerticalEdge(right, top, bottom, fromX, fromY, toX, toY))[0] != -1 && ((bestDelta < 0 && fromX - hit[0] > bestDelta) || (bestDelta > 0 && fromX - hit[0] < bestDelta) || bestDelta == 0)) {
            hitX = hit[0];
            hitY = hit[1];
            bestDelta = fromX - hit[0];
        }
        if ((hit = intersectHorizontalEdge(right, left, bottom, fromX, fromY, toX, toY))[0] != -1 && ((bestDelta < 0 && fromX - hit[0] > bestDelta) || (bestDelta > 0 && fromX - hit[0] < bestDelta) || bestDelta == 0)) {
            hitX = hit[0];
            hitY = hit[1];
            bestDelta = fromX - hit[0];
        }
        if ((hit = intersectVerticalEdge(left, bottom, top, fromX, fromY, toX, toY))[0] != -1 && ((bestDelta < 0 && fromX - hit[0] > bestDelta) || (bestDelta > 0 && fromX - hit[0] < bestDelta) || bestDelta == 0)) {
            hitX = hit[0];
            hitY = hit[1];
        }
        return new int[] { hitX, hitY };
    }

    public static int findTargetEntity(int fromX, int fromY, int toX, int toY, byte mode, short ignored) {
        // With -1 passed in, the entity under the start point is found and skipped.
        if (ignored == -1)
            ignored = (short) findEntityAt(fromX, fromY, -1, (byte) 0);
        int bestDelta = 0;
        int best = -1;
        for (int i = 0; i < Game.entityCount; i++) {
            int[] hit;
            // Same filters as findEntityAt, except that mode 1 also leaves out kinds 3, 7 and 15.
            // Among the boxes the segment crosses, the one whose crossing x is nearest fromX wins.
            // The result is -1 when no box is crossed.
            if (i != ignored && entities[i] != null && (mode == 0 || (mode == 1 && entities[i].kind != 2 && entities[i].kind != 0 && entities[i].kind != 7 && entities[i].kind != 14 && entities[i].kind != 16 && entities[i].kind != 15 && (entities[i].kind != 5 || entities[i].subKind != 2) && entities[i].kind != 3) || (mode == 2 && entities[i].kind == 3)) && (mode != 1 || entities[i].movable) && (hit = intersectEntityBounds(fromX, fromY, toX, toY, i))[0] != -1 && ((bestDelta < 0 && fromX - hit[0] > bestDelta) || (bestDelta > 0 && fromX - hit[0] < bestDelta) || bestDelta == 0)) {
                best = i;
                bestDelta = fromX - hit[0];
            }
        }
        return best;
    }

    public static int[] intersectEntityBounds(int fromX, int fromY, int toX, int toY, int index) {
        // Builds the entity's box from its current frame, as findEntityAt does, and returns the
        // nearest edge crossing of the segment.
        TileSet sprite = entities[index].sprite;
        short frame = TileSet.frameTable[sprite.setIndex][sprite.variant][sprite.frame];
        int left = sprite.pixelX - (TileSet.offsetXTable[sprite.setIndex][frame] & 0xFF);
        int top = sprite.pixelY - (TileSet.offsetYTable[sprite.setIndex][frame] & 0xFF);
        return findClosestIntersection(left, top, left + TileSet.widthTable[sprite.setIndex][frame], top + TileSet.heightTable[sprite.setIndex][frame], fromX, fromY, toX, toY);
    }

    // Bresenham walk from (x, y) to (toX, toY); returns the first point whose terrain matches
    // the requested mode, or the end point when none is hit.
    public static int[] traceLine(int x, int y, int toX, int toY, byte mode, boolean flagMiss) {
        // Mode -1 does no walk and returns the start point.
        if (mode == -1)
            return new int[] { x, y };
        int dy = toY - y;
        int dx = toX - x;
        int stepX = 1;
        int stepY = 1;
        if (dx < 0) {
            dx = -dx;
            stepX = -1;
        }
        if (dy < 0) {
            dy = -dy;
            stepY = -1;
        }
        int twoDx = dx << 1;
        int twoDy = dy << 1;
        // The longer axis steps every pixel and the error term decides when the other axis steps;
        // the start pixel itself is never tested. Example: (0, 0) to (4, 2) visits (1, 1), (2, 1),
        // (3, 2), (4, 2).
        if (twoDx > twoDy) {
            int error = twoDy - (twoDx >> 1);
            while (x != toX) {
                if (error >= 0) {
                    y += stepY;
                    error -= twoDx;
                }
                x += stepX;
                error += twoDy;
                // Only blocked pixels can stop the walk: mode 0 stops at any of them, mode 5 at
                // groups 1 and 2, and other modes at the group equal to the mode.
                if (mode != -1 && isBlocked(x, y) != 0) {
                    if (mode == 0)
                        return new int[] { x, y };
                    byte group = getTerrainGroup(terrainAt(x, y));
                    if (mode == 5) {
                        if (group != 1 && group != 2)
                            continue;
                        return new int[] { x, y };
                    }
                    if (group == mode)
                        return new int[] { x, y };
                }
            }
        } else {
            int error = twoDx - (twoDy >> 1);
            while (y != toY) {
                if (error >= 0) {
                    x += stepX;
                    error -= twoDy;
                }
                y += stepY;
                error += twoDx;
                if (mode != -1 && isBlocked(x, y) != 0) {
                    if (mode == 0)
                        return new int[] { x, y };
                    byte group = getTerrainGroup(terrainAt(x, y));
                    if (mode == 5) {
                        if (group != 1 && group != 2)
                            continue;
                        return new int[] { x, y };
                    }
                    if (group == mode)
                        return new int[] { x, y };
                }
            }
        }
        // Reaching the end with flagMiss set and flag 19 on also sets flag 13.
        if (Game.flags[19] && flagMiss)
            Game.flags[13] = true;
        return new int[] { toX, toY };
    }
}
