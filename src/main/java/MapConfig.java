/**
 * Holds the map size and the entry and return cells, which map loading sets as static fields, plus
 * a per-instance stage number.
 */
public final class MapConfig {

    public final int getStage() {
        return stage;
    }
    public final void setStage(int stage) {
        this.stage = stage;
    }
    
	public static int mapWidth;
    public static int mapHeight;
    static int heroViewY;
    static int heroViewX;
    static int returnY;
    static int returnX;
    static int entryY;
    static int entryX;

    int stage = 1;
}
