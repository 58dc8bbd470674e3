// An entity's sprite: a frame of a variant of a sprite set, at a pixel position. The static
// tables give every frame's box.
public final class TileSet {

    // frameTable[set][variant][frame] is a frame id; the other tables are indexed [set][frame
    // id]. Offsets are read as unsigned bytes: the box starts offset pixels left of and above
    // the sprite's position.
    public static short[][][] frameTable;
    public static byte[][] offsetXTable;
    public static byte[][] offsetYTable;
    public static short[][] widthTable;
    public static short[][] heightTable;

    public byte setIndex;
    public int variant;
    public int frame;
    public int pixelX;
    public int pixelY;
    public boolean revealed;
    public boolean solid = true;

    public TileSet(byte setIndex, int variant, int frame, int x, int y) {
        this.setIndex = setIndex;
        this.variant = variant;
        this.frame = frame;
        pixelX = x;
        pixelY = y;
    }

    // Reads /frames.bin once, before any level loads. Layout: the set count; every set then
    // holds its variant count, each variant a frame count and that many frame id bytes, then
    // the set's frame id count and, for each id, offset x, offset y, width and height bytes.
    public static void loadTables() {
        byte[] data = Game.readFile("/frames.bin");
        Game.dataPos = 0;
        int sets = Game.readByte(data);
        frameTable = new short[sets][][];
        offsetXTable = new byte[sets][];
        offsetYTable = new byte[sets][];
        widthTable = new short[sets][];
        heightTable = new short[sets][];
        for (int set = 0; set < sets; set++) {
            frameTable[set] = new short[Game.readByte(data)][];
            for (int variant = 0; variant < frameTable[set].length; variant++) {
                frameTable[set][variant] = new short[Game.readByte(data)];
                for (int frame = 0; frame < frameTable[set][variant].length; frame++)
                    frameTable[set][variant][frame] = Game.readByte(data);
            }
            int frames = Game.readByte(data);
            offsetXTable[set] = new byte[frames];
            offsetYTable[set] = new byte[frames];
            widthTable[set] = new short[frames];
            heightTable[set] = new short[frames];
            for (int frame = 0; frame < frames; frame++) {
                offsetXTable[set][frame] = (byte) Game.readByte(data);
                offsetYTable[set][frame] = (byte) Game.readByte(data);
                widthTable[set][frame] = Game.readByte(data);
                heightTable[set][frame] = Game.readByte(data);
            }
        }
    }
}
