public final class Viewport {

	private int screenWidth = 120;
	private int screenHeight = 90;

	private int visibleColumns;
	private int visibleRows;

	public Viewport() {
		// MapConfig sizes are read only once here, so build this after the map loads.
		computeViewport();
	}

	public final int getVisibleColumns() {
		return visibleColumns;
	}

	public final int getVisibleRows() {
		return visibleRows;
	}

	private void computeViewport() {
		visibleRows = ceilDivClamped(screenHeight, 24, MapConfig.mapHeight);
		visibleColumns = ceilDivClamped(screenWidth, 24, MapConfig.mapWidth);
	} 

	// Clamp visible tiles to map size using fixed-point (scaled by 1000)
	public static int ceilDivClamped(int pixels, int tileSize, int maxTiles) {
		// Tiles are 24 px: 90 px gives 3750, rounded up to 4 rows, and 120 px gives exactly 5
		// columns; either is capped by the map size.
		int rawTiles = (pixels * 1000) / tileSize;

		if ((rawTiles % 1000) > 0 && rawTiles < (maxTiles * 1000)) {
			// 'pixels' doesn't fully cover the tile
			return (rawTiles / 1000) + 1;
		} else if (rawTiles > (maxTiles * 1000)) {
			// 'pixels' exceeds the max tiles
			return maxTiles;				
		} else {			
			// 'pixels' perfectly covers the tiles
			return rawTiles / 1000;			
		}
	}
}
