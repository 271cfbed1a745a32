// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui.DirectGraphics), which no registry
// serves: the two drawing calls the game makes, on top of a MIDP 2.0 Graphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {

	int FLIP_HORIZONTAL = 8192;

	int FLIP_VERTICAL = 16384;

	/** Draws the image at (x, y) with the anchor, mirrored as manipulation says. */
	void drawImage(Image image, int x, int y, int anchor, int manipulation);

	/** Fills the polygon in the ARGB colour; the top byte is the opacity. */
	void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor);
}
