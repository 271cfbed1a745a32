/*
 * MIDlet entry point: stores itself in a static field, and on each start shows its single canvas
 * and calls start on it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MinatourMain extends MIDlet {

	private Display display;

	public static MinatourMain instance; 

	private MinatourCanvas canvas = new MinatourCanvas(); 

	public MinatourMain() { 
		instance = this;
	}
	
	protected final void startApp() {
		display = Display.getDisplay(this);
		display.setCurrent(canvas);
		canvas.start();
	}

	protected final void destroyApp(boolean flag) { 
		notifyDestroyed();
	} 

	protected final void pauseApp() { }

}
