/*
 * Checks TileMap's decoding of tiles and objects, ring scrolling, routes, line traces and release
 * against the level files. The game is started once for the class. Before each test, level 0 in
 * mode 0 is loaded again, so each test starts from fresh level data, although Game.flags are not
 * reset.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import javax.microedition.lcdui.Image;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class TileMapTest {

    @BeforeClass
    public static void startGame() throws InterruptedException {
        // MicroEmulator's device is needed to make images.
        GameTest.startGame();
    }

    @Before
    public void loadLevelZero() {
        Game.levelIndex = 0;
        Game.gameMode = 0;
        Game.loadMap();
    }

    @Test
    public void nineSlicesDecodeEveryCellAndCacheOneImageATile() {
        byte[] file = Game.readFile("/l0.bin");
        // Layout byte, the overlay's header and cells, then the main layer's header.
        int start = 1 + 4 + 900 + 4;
        for (int i = 0; i < 900; i++)
            assertEquals("cell " + i, file[start + i], TileMap.tileData[i]);
        // Ids 0 to 5 each get a cache slot, and id 6 keeps -1, the value for no image.
        for (int id = 0; id < 6; id++)
            assertNotEquals(-1, TileMap.imageSlots[id]);
        assertEquals(-1, TileMap.imageSlots[6]);
        assertNull("the sheet is freed after part 8", Game.images[3]);
    }

    @Test
    public void layoutTwoDecodesTheOverlayLayer() {
        assertEquals(4, TileMap.cellCount);
        assertArrayEquals(new byte[] { 0, 1, 2, 3 }, Arrays.copyOf(TileMap.tileIds, 4));
        // Pixel positions are tile coordinates times 12, so cell 1 at tile (10, 5) sits at (120,
        // 60).
        assertEquals(10 * 12, TileMap.cellPixelX[1]);
        assertEquals(5 * 12, TileMap.cellPixelY[1]);
        // Tile 3 of a two-tile-wide sheet.
        assertEquals(12, TileMap.tileOffsetX[3]);
        assertEquals(12, TileMap.tileOffsetY[3]);
        assertEquals(3, TileMap.tileIndexMap[3]);
    }

    @Test
    public void modeThreeDropsHiddenColumnsAndRepeatsRowsFourTimes() {
        // Level 1 in mode 3 is loaded by hand, in the same order as Game.loadMap but without
        // terrain or path data before loadObjects.
        Game.levelIndex = 1;
        Game.gameMode = 3;
        TileMap map = new TileMap();
        map.loadLevel();
        for (int part = 0; part < 9; part++)
            map.loadTileChunk(map.levelData, part);
        // Only 2 columns are kept, so tileData holds 2 × 19 cells and every row is tile 2 then
        // tile 3.
        assertEquals(2, TileMap.visibleWidth);
        assertEquals(2 * 19, TileMap.tileData.length);
        for (int row = 0; row < 19; row++) {
            assertEquals(2, TileMap.tileData[row * 2]);
            assertEquals(3, TileMap.tileData[row * 2 + 1]);
        }
        assertEquals("dropped cells cache no image", -1, TileMap.imageSlots[1]);
        // Four repeats give 4 × 19 = 76 rows, and 76 × 12 − 175 = 737 is the largest y scroll, 175
        // being the map area's height.
        assertEquals(4 * 19, TileMap.scrollRows);
        assertEquals(4 * 19 * 12 - 175, TileMap.maxRepeatScrollY);

        map.loadObjects();
        assertEquals(3 + 14, Game.entityCount);
        assertEquals(17, TileMap.entities.length);
        assertEquals(12, Game.leadActor.kind);
        assertEquals(306, Game.leadActor.sprite.pixelX);
        assertEquals(60, Game.leadActor.sprite.pixelY);
        assertTrue(Game.leadActor.sprite.revealed);
        assertFalse(Game.leadActor.sprite.solid);
        assertArrayEquals(new int[] { 1, -1, -1 }, map.specialIndices);
        assertEquals(64, TileMap.entities[1].health);
        assertEquals(2, TileMap.entities[2].subKind);
    }

    @Test
    public void objectsGetHealthByKindMarkersAndGroups() {
        // e is the entities array of the level that the per-test setup just loaded.
        Actor[] e = TileMap.entities;
        assertEquals(800, e[0].health);
        assertEquals("kind 2 read while one unit is counted", 32, e[1].health);
        assertFalse(e[1].flagged);
        assertEquals(400, e[2].maxHealth);
        assertEquals(512, e[3].health);
        assertEquals("a later subKind 3 unit is not counted", 2, Game.unitCount);
        assertTrue(e[4].flagged);
        assertEquals(128, e[4].health);
        // Entity 4, the flagged one, is the only spawn entry.
        assertEquals(4, TileMap.spawnIndices[0]);
        assertEquals(1, TileMap.spawnCount);
        assertEquals(1, e[5].maxHealth);
        assertEquals(1, TileMap.markerCount);
        // Entity 6 and marker 0 name each other by index.
        assertEquals(0, e[6].markerIndex);
        assertEquals(6, TileMap.markers[0].entityIndex);
        assertEquals(250, TileMap.markers[0].sprite.pixelX);
        assertEquals(256, e[7].health);
        assertEquals(1, e[9].subKind);
        assertEquals(0, e[9].sprite.variant);
        assertTrue(e[9].sprite.revealed);
        // The one group is active, belongs to group 2, has waypoints at x 240 and 300, and its
        // first sprite is kind 9.
        assertEquals(1, Game.groupCount);
        assertTrue(TileMap.objectActive[0]);
        assertEquals(2, TileMap.objectGroup[0]);
        assertArrayEquals(new short[] { 240, 300 }, TileMap.waypointXs[0]);
        assertEquals(9, TileMap.objectSprites[0][0].kind);
    }

    @Test
    public void theRingRedrawsWhereTheViewMoved() {
        // Starting from (0, 0) makes the later moves relative to a known view position.
        TileMap.targetX = 0;
        TileMap.targetY = 0;
        TileMap.updateScroll();
        TileMap.targetX = 30;
        TileMap.updateScroll();
        // 30 / 12 = 2 gives column 2, and below, 40 / 12 = 3 gives row 3.
        assertEquals(2, TileMap.viewColumn);
        assertEquals(2, TileMap.viewOffsetX);
        TileMap.targetY = 40;
        TileMap.updateScroll();
        assertEquals(3, TileMap.viewRow);
        assertEquals(3, TileMap.viewOffsetY);
        // Both render passes draw into an off-screen 208 × 208 image, the view's size, and no
        // pixels are asserted.
        Image screen = Image.createImage(208, 208);
        TileMap.render(screen.getGraphics(), true, false);
        TileMap.render(screen.getGraphics(), false, true);

        // A full redraw at the right edge keeps the 19 columns in the map.
        TileMap.targetX = TileMap.maxScrollX;
        TileMap.refreshView();
        // 30 − 19 = 11, so the 19-column window ends at the map's last column.
        assertEquals(30 - 19, TileMap.viewColumn);
        assertEquals(1, TileMap.viewOffsetX);
        assertTrue(Game.flags[24]);
    }

    @Test
    public void routesGoRoundWallsAndEntities() {
        Actor actor = TileMap.entities[0];
        // The trace test below stops this straight line at x 180, so the route goes round through
        // (150, 330) and (210, 330).
        assertTrue(TileMap.buildRoute(actor, (short) 90, (short) 90, (short) 270, (short) 90));
        assertEquals(3, actor.pathLength);
        assertArrayEquals(new short[] { 150, 210, 270 }, Arrays.copyOf(actor.pathX, 3));
        assertArrayEquals(new short[] { 330, 330, 90 }, Arrays.copyOf(actor.pathY, 3));

        assertTrue(TileMap.buildRoute(actor, (short) 60, (short) 60, (short) 120, (short) 140));
        assertEquals("a clear line", 1, actor.pathLength);

        // Entity 7, a movable kind 5, stands on the straight line.
        assertTrue(TileMap.buildRoute(actor, (short) 250, (short) 300, (short) 350, (short) 300));
        // Going round entity 7 takes two points, the first at x 270.
        assertEquals(2, actor.pathLength);
        assertEquals(270, actor.pathX[0]);

        assertFalse("inside the wall, in no region", TileMap.hasPath((short) 90, (short) 90, (short) 185, (short) 100));
    }

    @Test
    public void tracesStopByModeOrReachTheEnd() {
        // Mode 0 returns the point where the line stops, x 180, short of the end at 270.
        assertArrayEquals(new int[] { 180, 90 }, TileMap.traceLine(90, 90, 270, 90, (byte) 0, false));
        // Modes 2 and 5 both get past the wall and stop at x 288.
        assertArrayEquals("passes the wall, stops at the pond", new int[] { 288, 130 }, TileMap.traceLine(90, 130, 350, 130, (byte) 2, false));
        assertArrayEquals(new int[] { 288, 130 }, TileMap.traceLine(90, 130, 350, 130, (byte) 5, false));
        // With flags[19] set and the last argument true, the line reaches its end and flags[13] is
        // set.
        Game.flags[19] = true;
        assertArrayEquals(new int[] { 120, 140 }, TileMap.traceLine(60, 60, 120, 140, (byte) 0, true));
        assertTrue(Game.flags[13]);
        assertEquals(1, TileMap.isBlocked(185, -50));
        assertEquals(0, TileMap.isBlocked(-5, 100));
    }

    @Test
    public void linesHitTheEntitiesOfTheMode() {
        // In mode 2 the line along y 120 hits entity 8, and its bounds are first crossed at x 54.
        assertEquals(8, TileMap.findTargetEntity(20, 120, 100, 120, (byte) 2, (short) -1));
        assertArrayEquals(new int[] { 54, 120 }, TileMap.intersectEntityBounds(20, 120, 100, 120, 8));
        assertEquals(0, TileMap.findTargetEntity(20, 60, 100, 60, (byte) 0, (short) -1));
        assertEquals("units are left out of mode 1", -1, TileMap.findTargetEntity(20, 60, 100, 60, (byte) 1, (short) -1));
        assertEquals(7, TileMap.findTargetEntity(250, 300, 350, 300, (byte) 1, (short) -1));
    }

    @Test
    public void releaseFreesTheLevel() {
        // first is kept so its sprite can be checked after the entities array is dropped.
        Actor first = TileMap.entities[0];
        // releaseLevel frees the tiles, cached images, terrain and path nodes, and unloadEntities
        // frees the entities and markers, including each entity's sprite.
        TileMap.releaseLevel();
        TileMap.unloadEntities();
        assertNull(TileMap.tileData);
        assertNull(TileMap.imageSlots);
        assertNull(Game.images[10]);
        assertNull(TileMap.terrainTypes);
        assertNull(TileMap.nodeX);
        assertNull(TileMap.entities);
        assertNull(TileMap.markers[0]);
        assertEquals(0, TileMap.markerCount);
        assertNull(first.sprite);
    }
}
