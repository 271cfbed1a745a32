// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui.DirectUtils), which no registry serves:
// hands out a DirectGraphics that draws through the given MIDP 2.0 Graphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class DirectUtils {

	private DirectUtils() {
	}

	public static DirectGraphics getDirectGraphics(final Graphics g) {
		return new DirectGraphics() {

			public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
				int transform = Sprite.TRANS_NONE;
				// Only an exact FLIP_HORIZONTAL or FLIP_VERTICAL is mirrored in this stub; any
				// other value, including both flips together, draws unchanged, unlike the Nokia UI
				// API, which combines flips and rotations.
				if (manipulation == FLIP_HORIZONTAL) {
					transform = Sprite.TRANS_MIRROR;
				} else if (manipulation == FLIP_VERTICAL) {
					transform = Sprite.TRANS_MIRROR_ROT180;
				}
				g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
			}

			public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints,
					int argbColor) {
				int left = Integer.MAX_VALUE;
				int top = Integer.MAX_VALUE;
				int right = Integer.MIN_VALUE;
				int bottom = Integer.MIN_VALUE;
				for (int i = 0; i < nPoints; i++) {
					left = Math.min(left, xPoints[xOffset + i]);
					right = Math.max(right, xPoints[xOffset + i]);
					top = Math.min(top, yPoints[yOffset + i]);
					bottom = Math.max(bottom, yPoints[yOffset + i]);
				}
				int w = right - left;
				int h = bottom - top;
				if (nPoints < 3 || w <= 0 || h <= 0) {
					return;
				}
				// Pixel centres inside the polygon (even-odd rule) take the colour; the rest stay clear.
				int[] pixels = new int[w * h];
				for (int py = 0; py < h; py++) {
					for (int px = 0; px < w; px++) {
						double cx = left + px + 0.5;
						double cy = top + py + 0.5;
						boolean inside = false;
						for (int i = 0, j = nPoints - 1; i < nPoints; j = i++) {
							double xi = xPoints[xOffset + i];
							double yi = yPoints[yOffset + i];
							double xj = xPoints[xOffset + j];
							double yj = yPoints[yOffset + j];
							if ((yi > cy) != (yj > cy) && cx < (xj - xi) * (cy - yi) / (yj - yi) + xi) {
								inside = !inside;
							}
						}
						pixels[py * w + px] = inside ? argbColor : 0;
					}
				}
				g.drawImage(Image.createRGBImage(pixels, w, h, true), left, top, Graphics.TOP | Graphics.LEFT);
			}
		};
	}
}
