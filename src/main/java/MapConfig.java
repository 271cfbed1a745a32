public final class MapConfig {

    public final int getStage() {
        return stage;
    }
    public final void setStage(int stage) {
        this.stage = stage;
    }
    
	/**
	 * These are static, so every instance shares them; loadMap writes them and Viewport reads
	 * them.
	 */
	public static int mapWidth;
    public static int mapHeight;
    static int mapExtraC;
    static int mapExtraD;
    static int mapParamE;
    static int mapParamF;
    static int mapParamG;
    static int mapParamH;

    /**
     * Per instance, unlike the map fields, and starts at stage 1.
     */
    int stage = 1;
}
