/*
 * Starts the MIDlet headless in MicroEmulator, then checks the state of level 0 and the scrolling
 * done by the arrow keys. TileMapTest reuses startGame because making images needs the emulator's
 * device.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

public class GameTest {

    // Starts the MIDlet in MicroEmulator with no window, as the README does, and waits for the
    // first frame.
    static void startGame() throws InterruptedException {
        Headless.main(new String[] { "--appclassloader", "system", "Game" });
        waitForFrame();
    }

    private static void waitForFrame() throws InterruptedException {
        // Polls up to 200 times at 25 ms each, about 5 seconds, until a frame is drawn and the
        // last drawn scroll matches the target.
        for (int i = 0; i < 200 && !(TileMap.viewInitialized && TileMap.lastScrollX == TileMap.targetX
                && TileMap.lastScrollY == TileMap.targetY); i++)
            Thread.sleep(25);
        // Only the drawn flag is asserted, so a frame that lags the target still passes here.
        assertTrue("no frame drawn", TileMap.viewInitialized);
    }

    @Test
    public void startsLevelZeroAndScrollsWithTheArrowKeys() throws InterruptedException {
        startGame();
        assertEquals(0, Game.levelIndex);
        assertEquals(2, TileMap.layoutType);
        // A 30 × 30 map gives 900 cells.
        assertEquals(30 * 30, TileMap.tileData.length);
        assertEquals(1, TileMap.tileData[15]);
        assertEquals(10, Game.entityCount);
        assertEquals(2, TileMap.regionCount);
        assertEquals(0x41, TileMap.terrainTypes[2]);
        // The view is centred on the lead entity at (60, 60), within the scroll range.
        assertEquals(0, TileMap.targetX);
        assertEquals(TileMap.targetX, TileMap.lastScrollX);

        Canvas canvas = (Canvas) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
        assertTrue(canvas instanceof MapCanvas);
        ((MapCanvas) canvas).keyPressed(canvas.getKeyCode(Canvas.RIGHT));
        ((MapCanvas) canvas).keyPressed(canvas.getKeyCode(Canvas.DOWN));
        // The target moves as soon as the key is handled. The drawn position catches up only in
        // paint, which is why waitForFrame runs before lastScrollX is checked.
        assertEquals(12, TileMap.targetX);
        assertEquals(12, TileMap.targetY);
        waitForFrame();
        assertEquals(12, TileMap.lastScrollX);
        assertEquals(12, TileMap.lastScrollY);
        ((MapCanvas) canvas).keyPressed(canvas.getKeyCode(Canvas.LEFT));
        ((MapCanvas) canvas).keyPressed(canvas.getKeyCode(Canvas.LEFT));
        // 12 − 12 − 12 = −12 is kept at 0.
        assertEquals("kept within the map", 0, TileMap.targetX);
    }
}
