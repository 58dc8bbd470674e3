// An entity of the level, a group's sprite, a marker or the mode 3 lead actor.
public final class Actor {

    public int kind;
    public int subKind;
    public int health;
    public int maxHealth;
    public boolean flagged;
    public boolean movable;
    public TileSet sprite;
    // An entity of kind 7 and its marker name each other by index.
    public int markerIndex;
    public int entityIndex;

    // The route set by TileMap.buildRoute.
    public short[] pathX;
    public short[] pathY;
    public short pathLength;

    // Entity record, read at Game.dataPos: kind, subKind, sprite set, variant, frame and a
    // movable byte (1 means movable), then the sprite's pixel x and y as shorts.
    public Actor(byte[] data, short index) {
        kind = Game.readByte(data);
        subKind = Game.readByte(data);
        byte setIndex = (byte) Game.readByte(data);
        int variant = Game.readByte(data);
        int frame = Game.readByte(data);
        movable = Game.readByte(data) == 1;
        sprite = new TileSet(setIndex, variant, frame, (short) Game.readShort(data), (short) Game.readShort(data));
        entityIndex = index;
    }

    // A group's sprite uses the entity record.
    public Actor(byte[] data) {
        this(data, (short) -1);
    }

    public Actor(int kind, int subKind, int variant, int frame, byte setIndex, int x, int y) {
        this.kind = kind;
        this.subKind = subKind;
        sprite = new TileSet(setIndex, variant, frame, x, y);
    }

    // Frees the route and, when asked, the sprite.
    public void release(boolean releaseSprite) {
        pathX = null;
        pathY = null;
        if (releaseSprite)
            sprite = null;
    }
}
