import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Hosts the MIDlet in MicroEmulator once per JVM, then drives a fresh MinatourCanvas one frame at
 * a time through the two calls its run() makes.
 */
final class GameHarness {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIVE = 53, ONE = 49, TWO = 50, THREE = 51, SOFT1 = -6, SOFT2 = -7;

	private static boolean hosted;

	final MinatourCanvas canvas;

	final Image screen;

	/** A new canvas; with keepSave false the record store is emptied first. */
	GameHarness(boolean keepSave) throws Exception {
		host();
		if (!keepSave) {
			try {
				RecordStore.deleteRecordStore("Minatour");
			} catch (Exception none) {
				// no store yet
			}
		}
		canvas = new MinatourCanvas();
		screen = Image.createImage(128, 128);
		canvas.paint(screen.getGraphics());
	}

	private static synchronized void host() {
		if (!hosted) {
			System.setProperty("java.awt.headless", "true");
			org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "MinatourMain" });
			hosted = true;
		}
	}

	void frame() throws Exception {
		call("updateState");
		call("renderScreen");
	}

	void frames(int n) throws Exception {
		for (int i = 0; i < n; i++) {
			frame();
		}
	}

	/** Taps: for each key one frame with it, then a frame without it. */
	void press(int... keys) throws Exception {
		for (int key : keys) {
			canvas.keyPressed(key);
			canvas.keyReleased(key);
			frame();
			frame();
		}
	}

	/** A map step: the tap, then frames until the slide is over. */
	void step(int key) throws Exception {
		press(key);
		frames(3);
	}

	void walk(int... keys) throws Exception {
		for (int key : keys) {
			step(key);
		}
	}

	/** From a new canvas to stage 1's map, through the splash, prelude, title menu and dialog. */
	void newGame() throws Exception {
		frames(18);
		press(FIVE, SOFT1, FIVE);
		for (int i = 0; i < 21; i++) {
			press(FIVE);
		}
		frames(2);
	}

	/** The hero's map cell. */
	int heroX() {
		return MapConfig.heroViewX + canvas.viewX;
	}

	int heroY() {
		return MapConfig.heroViewY + canvas.viewY;
	}

	int cell(int x, int y) {
		return canvas.tiles[y * MapConfig.mapWidth + x][0];
	}

	void call(String name) throws Exception {
		Method m = MinatourCanvas.class.getDeclaredMethod(name);
		m.setAccessible(true);
		try {
			m.invoke(canvas);
		} catch (java.lang.reflect.InvocationTargetException e) {
			throw (Exception) (e.getCause() instanceof Exception ? e.getCause() : e);
		}
	}

	int pixel(int x, int y) {
		int[] argb = new int[1];
		screen.getRGB(argb, 0, 1, x, y, 1, 1);
		return argb[0] & 0xffffff;
	}
}
