import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// The MIDlet, and the game state and file helpers that TileMap reads.
public final class Game extends MIDlet {

    // Sheets by number, loaded from "/<number>.png"; 3 and 10 are the tile sheets, 29 and 30
    // those of special levels.
    public static Image[] images = new Image[31];
    public static boolean[] flags = new boolean[25];
    public static int dataPos;

    public static int levelIndex;
    public static int gameMode;
    public static int screenId;
    public static int entityCount;
    public static int unitCount;
    public static int leadIndex;
    public static Actor leadActor;
    public static int groupCount;

    protected void startApp() {
        // Level 0 in mode 0 on the map screen, 3, where the map fills the whole 208 × 208 view.
        levelIndex = 0;
        gameMode = 0;
        screenId = 3;
        TileSet.loadTables();
        loadMap();
        MapCanvas canvas = new MapCanvas();
        canvas.setFullScreenMode(true);
        Display.getDisplay(this).setCurrent(canvas);
    }

    // Loads the level levelIndex of mode gameMode in the order TileMap asks for.
    public static void loadMap() {
        TileMap map = new TileMap();
        map.loadLevel();
        for (int part = 0; part < 9; part++)
            map.loadTileChunk(map.levelData, part);
        TileMap.loadTerrainTypes();
        TileMap.loadPathData();
        map.loadObjects();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    public static void loadImage(int index) {
        try {
            images[index] = Image.createImage("/" + index + ".png");
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    public static byte[] readFile(String name) {
        try {
            InputStream in = Game.class.getResourceAsStream(name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) > 0;)
                out.write(buffer, 0, n);
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(name + ": " + e);
        }
    }

    // One unsigned byte at dataPos.
    public static short readByte(byte[] data) {
        return (short) (data[dataPos++] & 0xFF);
    }

    // Two bytes at dataPos, high byte first.
    public static int readShort(byte[] data) {
        int high = data[dataPos++] & 0xFF;
        return high << 8 | data[dataPos++] & 0xFF;
    }

    public static void drawImage(Graphics graphics, Image image, int x, int y, int anchor) {
        graphics.drawImage(image, x, y, anchor);
    }

    // Called at the end of TileMap.loadObjects: centres the view on the lead entity and asks
    // for the full redraw.
    public static void afterLoad() {
        TileSet sprite = TileMap.entities[leadIndex].sprite;
        scrollTo(sprite.pixelX - 104, sprite.pixelY - 87);
        TileMap.viewInitialized = false;
    }

    // Sets the view's top-left pixel, kept inside the scroll range (the 208 × 175 map area).
    public static void scrollTo(int x, int y) {
        TileMap.targetX = Math.max(0, Math.min(x, TileMap.maxScrollX));
        TileMap.targetY = Math.max(0, Math.min(y, TileMap.maxRepeatScrollY));
    }
}
