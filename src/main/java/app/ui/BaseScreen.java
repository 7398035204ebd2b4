/*
 * Holds the state every screen shares as static fields: screen size, row height, the current
 * Graphics, touch and pointer coordinates, the key code, the state byte and display settings.
 * Subclasses read these fields directly, and each instance keeps only the canvas it was built for.
 */
package app.ui;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public abstract class BaseScreen {
	public static short screenWidth;
	public static short screenHeight;
	/**
	 * Row height in pixels; screens place the bottom bar and menu rows at whole multiples of it
	 * above screenHeight.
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
	public static int windowColor;
	public static int frameInterval;
	public static boolean keypadControl;
	public static boolean readTags;
	public static boolean animation;
	public static boolean constantBacklight;
	public static boolean showHidden;
	public static int dimming;
	public static Font[] fonts;
	public static FontWidthCache font;
	public static int fontSize;
	public static int topBarAlpha;
	public static int bottomBarAlpha;
	public static int scrollbarWidth;
	public static boolean backAsClear;
	public FileBrowserCanvas canvas;

	public BaseScreen(FileBrowserCanvas canvas) {
		this.canvas = canvas;
	}
}
