/*
 * Each repaint brings the view to the target scroll before drawing. Each arrow key moves that
 * target 12 pixels through Game.scrollTo, which keeps it inside the scroll range, and then asks
 * for a repaint.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// The full-screen map view: the arrow keys move it one tile.
public final class MapCanvas extends Canvas {

    protected void paint(Graphics graphics) {
        // The view moves before either render call, so both layers are drawn at the position set
        // by the last key.
        TileMap.updateScroll();
        TileMap.render(graphics, true, true);
        // The overlay tiles of layout 2.
        TileMap.render(graphics, false, true);
    }

    protected void keyPressed(int keyCode) {
        int action = getGameAction(keyCode);
        if (action == LEFT) {
            // At the left edge scrollTo turns a negative x such as 0 − 12 = −12 into 0.
            Game.scrollTo(TileMap.targetX - 12, TileMap.targetY);
        } else if (action == RIGHT) {
            Game.scrollTo(TileMap.targetX + 12, TileMap.targetY);
        } else if (action == UP) {
            Game.scrollTo(TileMap.targetX, TileMap.targetY - 12);
        } else if (action == DOWN) {
            Game.scrollTo(TileMap.targetX, TileMap.targetY + 12);
        } else {
            // Any other key leaves the target alone and skips the repaint.
            return;
        }
        repaint();
    }
}
