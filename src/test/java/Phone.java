import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Starts GameMidlet in MicroEmulator with no window, as org.microemu.app.Headless does, on the
 * 208 x 208 device with the record stores in memory, and presses keys through the emulator.
 */
class Phone implements AutoCloseable {
	static final int F1 = MyCanvas.LSK, F2 = MyCanvas.RSK;

	final GameMidlet midlet;
	final MyCanvas canvas;
	private final DisplayAccess display;

	Phone() {
		System.setProperty("java.awt.headless", "true");
		EmulatorContext context = new EmulatorContext() {
			private final DisplayComponent component = new NoUiDisplayComponent();
			private final InputMethod input = new J2SEInputMethod();
			private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
			private final FontManager fonts = new J2SEFontManager();
			public DisplayComponent getDisplayComponent() { return component; }
			public InputMethod getDeviceInputMethod() { return input; }
			public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
			public FontManager getDeviceFontManager() { return fonts; }
			public InputStream getResourceAsStream(String name) {
				return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
			}
			public boolean platformRequest(String url) { return false; }
		};
		Common emulator = new Common(context);
		emulator.initParams(new ArrayList<>(Arrays.asList("--rms", "memory", "--appclassloader", "system",
				"--resizableDevice", "208", "208", "GameMidlet")),
				new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
				J2SEDevice.class);
		emulator.initMIDlet(true);
		midlet = (GameMidlet) MIDletBridge.getCurrentMIDlet();
		canvas = midlet.canvas;
		display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	/** Presses and releases each key, holding it over two frames of the game loop. */
	void keys(int... codes) throws InterruptedException {
		for (int code : codes) {
			display.keyPressed(code);
			Thread.sleep(120);
			display.keyReleased(code);
			Thread.sleep(120);
		}
	}

	/** Key codes of game actions, such as Canvas.UP. */
	int action(int gameAction) {
		return canvas.getKeyCode(gameAction);
	}

	interface Condition {
		boolean holds() throws Exception;
	}

	void waitFor(String what, long millis, Condition condition) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what + " in state " + canvas.gameState);
			Thread.sleep(20);
		}
	}

	void waitForState(int state) throws Exception {
		waitFor("game state " + state, 5000, () -> canvas.gameState == state);
	}

	/** The main menu, after the splash. */
	Phone atMenu() throws Exception {
		waitFor("main menu", 10000, () -> canvas.gameState == 0);
		return this;
	}

	/** The strings that one paint of the canvas draws, in order. */
	List<String> screen() {
		List<String> texts = new ArrayList<>();
		canvas.paint(new Graphics() {
			public void drawString(String text, int x, int y, int anchor) {
				if (!texts.contains(text.trim())) texts.add(text.trim());
			}
			public void drawRegion(Image image, int x, int y, int w, int h, int t, int dx, int dy, int a) { }
			public void drawImage(Image image, int x, int y, int anchor) { }
			public void fillRect(int x, int y, int w, int h) { }
			public void setClip(int x, int y, int w, int h) { }
			public void clipRect(int x, int y, int w, int h) { }
			public void setColor(int rgb) { }
			public void setFont(Font font) { }
			public Font getFont() { return null; }
			public int getClipX() { return 0; }
			public int getClipY() { return 0; }
			public int getClipWidth() { return 208; }
			public int getClipHeight() { return 208; }
		});
		return texts;
	}

	@SuppressWarnings("unchecked")
	static <T> T get(Object owner, String name) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return (T) field.get(owner);
	}

	static void set(Object owner, String name, Object value) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		field.set(owner, value);
	}

	static Object call(Object owner, String name, int arg) throws Exception {
		Method method = owner.getClass().getDeclaredMethod(name, int.class);
		method.setAccessible(true);
		return method.invoke(owner, arg);
	}

	/** The background music player, which a new round replaces. */
	Player music() throws Exception {
		return ((Player[]) get(canvas, "gameSounds"))[0];
	}

	InputColumnManager columns() throws Exception {
		return get(canvas, "columnManager");
	}

	/**
	 * Ends the MIDlet through exitGame, the method its destroyApp calls, and waits until the loop
	 * has destroyed it. Calling destroyApp here instead lets MicroEmulator's launcher take the
	 * display while the loop waits in flushGraphics, which then never returns.
	 */
	public void close() throws Exception {
		Thread loop = get(canvas, "gameThread");
		midlet.exitGame();
		waitFor("the game loop to end", 5000, () -> !loop.isAlive());
	}
}
