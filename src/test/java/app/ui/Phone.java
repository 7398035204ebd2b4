package app.ui;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Main;
import org.microemu.app.launcher.Launcher;

/**
 * Drives the MIDlet jar in MicroEmulator as a user does: starts it from the emulator's launcher,
 * presses keys, and reads the program's state back from the classes the MIDlet loader loaded.
 */
final class Phone {
	static final File ROOT_C = new File(System.getProperty("user.home"), ".microemulator/filesystem/c");
	static final int SELECT = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, LEFT_SOFT = -6, RIGHT_SOFT = -7;
	private static boolean emulatorUp;

	/** Starts the MIDlet from the launcher; a second call starts it again from its jar. */
	static void start() throws Exception {
		ROOT_C.mkdirs();
		new File(ROOT_C.getParentFile(), "e").mkdirs();
		if (!emulatorUp) {
			emulatorUp = true;
			// each test JVM starts with no record stores
			for (File f : ROOT_C.getParentFile().getParentFile().listFiles()) {
				if (f.getName().startsWith("suite-")) {
					for (File store : f.listFiles()) {
						store.delete();
					}
				}
			}
			Main.main(new String[] { "--impl", "org.microemu.cldc.file.FileSystem", System.getProperty("midlet.jar") });
		} else {
			org.microemu.app.Common.openMIDletUrlSafe(new File(System.getProperty("midlet.jar")).toURI().toString());
		}
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return MIDletBridge.getCurrentMIDlet() instanceof Launcher;
			}
		});
		final Launcher launcher = (Launcher) MIDletBridge.getCurrentMIDlet();
		launcher.commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, (javax.microedition.lcdui.Displayable) get(launcher, "menuList"));
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return !(MIDletBridge.getCurrentMIDlet() instanceof Launcher) && get(type("BaseScreen"), "screenStack") != null;
			}
		});
	}

	static MIDlet midlet() {
		return MIDletBridge.getCurrentMIDlet();
	}

	/** One press and release of a key, as the emulator's keypad sends it. */
	static void press(int key) throws InterruptedException {
		DisplayAccess display = MIDletBridge.getMIDletAccess(midlet()).getDisplayAccess();
		display.keyPressed(key);
		Thread.sleep(40);
		display.keyReleased(key);
		Thread.sleep(120);
	}

	static void press(int key, int times) throws InterruptedException {
		for (int i = 0; i < times; i++) {
			press(key);
		}
	}

	/** A program class as the MIDlet's own class loader has it. */
	static Class<?> type(String name) throws ClassNotFoundException {
		return midlet().getClass().getClassLoader().loadClass("app.ui." + name);
	}

	/** A field of an object, or a static field when the target is a Class. */
	static Object get(Object target, String name) throws Exception {
		Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
		for (; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(target instanceof Class ? null : target);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(name);
	}

	/** Follows a path of fields, e.g. get(canvas, "session", "reader"). */
	static Object get(Object target, String... path) throws Exception {
		for (String name : path) {
			target = get(target, name);
		}
		return target;
	}

	static Object canvas() throws Exception {
		return get(type("BaseScreen"), "currentCanvas");
	}

	/** Polls the condition; one that throws, as a screen still being built may, counts as not yet. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			try {
				if (Boolean.TRUE.equals(condition.call())) {
					return;
				}
			} catch (Exception e) {
				if (System.currentTimeMillis() > end) {
					throw e;
				}
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(50);
		}
	}

	static File write(String path, byte[] data) throws IOException {
		File f = new File(ROOT_C, path);
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		out.write(data);
		out.close();
		return f;
	}
}
