package app.ui;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Layout, input and drawing fields are static, so every screen shares one key code, touch position
 * and Graphics. Only the canvas reference is per instance.
 */
public abstract class BaseScreen {
	public static short screenWidth;
	public static short screenHeight;
	/**
	 * A byte, so row height is at most 127.
	 */
	public static byte itemHeight;
	public static byte margin;
	public static Graphics graphics;
	public static Vector screenStack;
	public static int frameCounter;
	public static FileBrowserCanvas currentCanvas;
	public static int keyCode;
	public static int scrollOffset;
	public static int touchX;
	public static int touchY;
	public static int pointerX;
	public static int pointerY;
	public static byte state;
	public static int lastKey;
	public static int mode;
	public static boolean isPaused;
	public static boolean isVisible;
	public static boolean isLoading;
	public static boolean isDirty;
	public static boolean isSelected;
	public static int frame;
	public static Font[] fonts;
	public static FontWidthCache font;
	public static int lineGap;
	public static int columnGap;
	public static int rowGap;
	public static int padding;
	public static boolean isActive;
	public FileBrowserCanvas canvas;

	public BaseScreen(FileBrowserCanvas canvas) {
		this.canvas = canvas;
	}
}
