/*
 * MainCanvas is the full-screen canvas that drives the app: its constructor checks bundled
 * resources against a checksum list, builds the shared screens and opens a file browser on the
 * root directory, and run() then loops forever. Each loop pass samples statistics once a second
 * and repaints, at most once per BaseScreen.frameInterval ms, when a draw was requested or input
 * is active. paint() first calls processInput, then draws the body chosen by the current screen's
 * messageType, and then draws the header, the tab strip, the clock, the command bar and the toast.
 * Key and pointer callbacks only write into BaseScreen statics, which processInput and the command
 * bar read on later ticks. Every colour goes through setColorFaded or setRgbFaded, which subtract
 * BaseScreen.dimming.
 */
package app.ui;

import com.nokia.mid.ui.DeviceControl;

import java.io.InputStream;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class MainCanvas extends GameCanvas implements Runnable {
	/**
	 * Used by run() to sample total and free memory each second.
	 */
	private static Runtime runtime = Runtime.getRuntime();
	static SettingsMenu menu;
	public static MessageToast toast;
	public static RecordCache resources;
	public static boolean paused = false;
	/**
	 * The clock text is rebuilt only once this time has passed, at most every 10240 ms.
	 */
	private static long clockDeadline;
	private static String clockText = new String();
	/**
	 * Only the first five bytes are used, as the class-name prefix tested in the constructor.
	 */
	private static byte[] prefixBytes = { 106, 97, 118, 97, 120, 47 };
	static SoundEffectsScreen soundEffects;
	/**
	 * Shared timestamp set by processInput and run(), compared against the deadlines below and in
	 * the screens.
	 */
	public static long time;
	/**
	 * While time is below this, paint draws the strip of open screens; switching tabs sets it 4514
	 * ms ahead.
	 */
	static long listDeadline;
	static StatsScreen perfStats;
	static ResourceIndex iconDb;
	/**
	 * Indexed by the number of 1024 divisions done in formatSize.
	 */
	private static String[] sizeUnits;
	private static Calendar calendar;
	/**
	 * Last colour handed to Graphics by the two faded setters.
	 */
	static int currentColor;
	private long nextRepaintTime = 0;
	/**
	 * Counts repaints in the current second; run() copies it into fps and clears it each stats
	 * tick.
	 */
	private static int frameCount;
	public static int fps;
	/**
	 * processInput handles held input only once this passes, giving one tick per 30 ms.
	 */
	private long nextTickTime = 0;
	private static long nextStatsTime; static int[] gradientColors= { -65536, -59648, -53760, -47872, -41984, -36096, -29952, -24064, -18176, -12288, -6400, -256, -1573120, -3080448, -4587776, -6095104, -7602432, -9175296, -10682624, -12189952, -13697280, -15204608, -16711936, -16711913, -16711890, -16711867, -16711844, -16711821, -16711797, -16711774, -16711751, -16711728, -16711705, -16711681, -16717825, -16723713, -16729601, -16735489, -16741377, -16747521, -16753409, -16759297, -16765185, -16771073, -16776961, -15269633, -13762305, -12254977, -10747649, -9240321, -7667457, -6160129, -4652801, -3145473, -1638145, -65281, -65305, -65328, -65351, -65374, -65397, -65421, -65444, -65467, -65490, -65513, -65536 };
	static boolean enabled = true;


	MainCanvas() {
		// false keeps key events flowing to keyPressed and keyReleased.
		super(false);
		this.setFullScreenMode(true);

		try {
			BaseScreen.fonts = new Font[]{Font.getFont(0, 0, Font.SIZE_SMALL), Font.getFont(0, Font.STYLE_BOLD, Font.SIZE_SMALL), Font.getFont(0, 0, 0), Font.getFont(0, Font.STYLE_BOLD, Font.SIZE_MEDIUM), Font.getFont(0, 0, Font.SIZE_LARGE), Font.getFont(0, Font.STYLE_BOLD, Font.SIZE_LARGE)};
			// If the small font's class name lacks the prefix, setup stops here and no screens are
			// created.
			if (!BaseScreen.fonts[0].getClass().getName().startsWith(new String(MainCanvas.prefixBytes, 0, 5))) {
				return;
			}
			if (!this.getGraphics().getClass().getName().startsWith(new String(MainCanvas.prefixBytes, 0, 5))) {
				BaseScreen.graphics = null;
			}
			// each entry of the certificate holds a checksum and the name of the resource it covers
			InputStream certStream = Runtime.getRuntime().getClass().getResourceAsStream(new String(new byte[]{47, 98, 117, 105, 108, 100, 46, 99, 101, 114, 116}));
			// Each entry is a 4-byte big-endian sum, a 2-byte name length and the name, every byte
			// XORed with 0x32; the loop stops when 4 or fewer bytes remain.
			while (certStream.available() > 4)
			{
				String fileName = new String();
				// For example, the bytes 0x32, 0x32, 0x32, 0x33 decode to a sum of 1.
				int expectedSum = (((certStream.read() ^ 0x32) << 24) + ((certStream.read() ^ 0x32) << 16) + ((certStream.read() ^ 0x32) << 8) + (certStream.read() ^ 0x32));
				int nameLength = (((certStream.read() ^ 0x32) << 8) + (certStream.read() ^ 0x32));

				for (int index = 0; index < nameLength; index++)
				{
					fileName += (char) ((certStream.read() ^ 0x32) & 0xff);
				}

				InputStream fileStream = Runtime.getRuntime().getClass().getResourceAsStream(new StringBuffer("/").append(fileName).toString());
				int actualSum = 0;
				// The whole resource is read in one call, sized by available().
				byte fileBytes[] = new byte[fileStream.available()];
				fileStream.read(fileBytes);

				for (int index = 0; index < fileBytes.length; index++)
				{
					// Each unsigned byte is added together with its index; bytes {1, 2} give (1 +
					// 0) + (2 + 1) = 4.
					actualSum += (fileBytes[index] & 0xff) + index;
				}

				// A mismatch clears the shared Graphics and ends setup before any screen exists.
				BaseScreen.graphics = expectedSum != actualSum ? null : BaseScreen.graphics;
				if (actualSum != expectedSum) {
					return;
				}
			}

			certStream.close();
			// itemHeight is the small font's height but at least 18, and margin takes the same
			// value; the font cache uses fonts[fontSize * 2], the plain font of the chosen size.
			BaseScreen.margin = (BaseScreen.itemHeight = BaseScreen.fonts[0].getHeight() >= 18 ?
					(byte) BaseScreen.fonts[0].getHeight() : 18); BaseScreen.font = new FontWidthCache(BaseScreen.fonts[BaseScreen.fontSize << 1]);
			MainCanvas.iconDb = new ResourceIndex("/icons.db");
			MainCanvas.resources = new RecordCache();
			MainCanvas.toast = new MessageToast(new FileBrowserCanvas());
			MainCanvas.perfStats = new StatsScreen(new FileBrowserCanvas());
			MainCanvas.menu = new SettingsMenu();
			MainCanvas.soundEffects = new SoundEffectsScreen();
			(BaseScreen.screenStack = new Vector()).addElement(BaseScreen.currentCanvas = new FileBrowserCanvas());
			BaseScreen.state = 0;
			BaseScreen.frameCounter = 0;
			BaseScreen.screenWidth = (short) this.getWidth();
			BaseScreen.screenHeight = (short) this.getHeight();
			// Three rows are kept for the two header rows and the bottom bar; height 320 and
			// itemHeight 20 give 13 rows.
			FileBrowserCanvas.visibleRows = (this.getHeight() / BaseScreen.itemHeight - 3);
			BaseScreen.currentCanvas.messageType = 69;
			FileOpener.listDirectory("/");
		} catch (Throwable t) {
			FileBrowserCanvas.describeError(t);
		}
	}

	public final void paint(Graphics canvasGraphics) {
		// Running input here as well lets held keys advance on the repaint schedule.
		this.processInput();
		BaseScreen.graphics = canvasGraphics;
		FileBrowserCanvas screen = BaseScreen.currentCanvas;
		// Cleared per frame; any bumpDrawCount call while painting asks run() for another frame.
		FileBrowserCanvas.drawCount = 0;
		try
		{
			setColorFaded(16777215); FileBrowserCanvas.graphics.fillRect(0, 0, FileBrowserCanvas.screenWidth, FileBrowserCanvas.screenHeight);

			// The label lets the row loop of case 27 leave the whole switch.
			paintScreen:
			switch (screen.messageType) {
				case 4:
					screen.paintList();
					break;

				case 5:
					if (screen.textView != null) screen.textView.paint();
					break;

				case 6:
					if (screen.session.playerScreen != null) screen.session.playerScreen.paint();
					break;

				case 7:
					if (screen.session.imageViewer != null && screen.session.imageViewer.imageKind != 0) {
						AnimatedImage viewer = screen.session.imageViewer;
						viewer.minOffsetY = viewer.bufferB.get(viewer.offsetY - viewer.dragX);
						viewer.minOffsetX = viewer.bufferA.get(viewer.offsetX - viewer.dragY);
						// The image is shifted by the drawn offsets and placed below the two
						// header rows.
						int imageX = -viewer.minOffsetX;
						int imageY = -viewer.minOffsetY + (AnimatedImage.itemHeight << 1);
						// The viewport is screenHeight minus three item heights; a shorter image
						// is centred, for example screenHeight 320, itemHeight 20 and imageHeight
						// 100 give imageY 130 - 50 + 40 = 120, otherwise offsetY is clamped to 0
						// through imageHeight minus the viewport.
						if (viewer.imageHeight < AnimatedImage.screenHeight - AnimatedImage.itemHeight * 3) {
							imageY = ((AnimatedImage.screenHeight - AnimatedImage.itemHeight * 3) / 2 - viewer.imageHeight / 2) + (AnimatedImage.itemHeight << 1);
						} else if (viewer.offsetY > viewer.imageHeight - (AnimatedImage.screenHeight - AnimatedImage.itemHeight * 3)) {
							viewer.offsetY = viewer.imageHeight - (AnimatedImage.screenHeight - AnimatedImage.itemHeight * 3);
						} else if (viewer.offsetY < 0) {
							viewer.offsetY = 0;
						}

						// Horizontally the same rule holds against the full screen width; the
						// clamps change offsets only for later frames.
						if (viewer.imageWidth < AnimatedImage.screenWidth) {
							imageX = (AnimatedImage.screenWidth / 2 - viewer.imageWidth / 2);
						} else if (viewer.offsetX > viewer.imageWidth - AnimatedImage.screenWidth) {
							viewer.offsetX = viewer.imageWidth - AnimatedImage.screenWidth;
						} else if (viewer.offsetX < 0) {
							viewer.offsetX = 0;
						}

						if (viewer.getImage() != null) {
							AnimatedImage.graphics.drawImage(viewer.getImage(), imageX, imageY, 0);
						}
						// An animated GIF asks for the next frame while no key is held.
						if (viewer.imageKind == 2) FileBrowserCanvas.bumpDrawCount(false);

						// Scroll bars stay up until the deadline that processInput sets 1514 ms
						// after the last input tick.
						if (time < viewer.canvas.deadline) {
							FileBrowserCanvas.bumpDrawCount(false);
							FileBrowserCanvas.drawProgressBars(1, viewer.minOffsetY, viewer.imageHeight - (AnimatedImage.screenHeight - AnimatedImage.itemHeight * 3), true, 1, viewer.minOffsetX, viewer.imageWidth - AnimatedImage.screenWidth);
						}

					}
					break;

				case 8:
					screen.paintList();
					break;
				case 9:
					if (screen.session.hexViewer != null) screen.session.hexViewer.paint();
					break;

				case 10:
					if (screen.textView != null) screen.textView.paint();
					break;
				case 11:
					if (screen.textView != null) screen.textView.paint();
					break;
				case 12:
					screen.paintList();
					break;
				case 13:
					screen.paintList();
					break;
				case 15: {
					FilePropertiesScreen propertiesScreen;
					if (screen.session.propertiesScreen != null && (propertiesScreen = screen.session.propertiesScreen).form != null) propertiesScreen.form.paint();
					break;
				}

				case 18:
					screen.paintList();
					break;

				case 20:
					MainCanvas.perfStats.paintContent();
					break;

				case 21:
					soundEffects.list.paint();
					break;

				case 22: {
					SettingsMenu settings;
					// The settings page requests a frame each time it is drawn, so it keeps
					// repainting while shown.
					FileBrowserCanvas.bumpDrawCount(false);
					(settings = MainCanvas.menu).applyChanges();
					settings.menu.paint();
					break;
				}

				case 27:
					if (screen.menu != null) {
						ResourceListView list = screen.menu;
						// setViewport gets the viewport height, the item count and the row height;
						// cachedValue, pageCount and currentPage are read right after it.
						list.setViewport(ResourceListView.screenHeight - ResourceListView.itemHeight * 3, list.canvas.items.size(), ResourceListView.itemHeight);
						int listTop = (list.cachedValue + (ResourceListView.itemHeight << 1));
						// An empty list shows a fixed centred message under the header.
						if (list.pageCount <= 0)
						{
							setRgbFaded(200, 200, 200);
							FileBrowserCanvas.drawText("\u041f\u0443\u0441\u0442\u043e", ResourceListView.screenWidth / 2, ResourceListView.itemHeight << 1, Graphics.HCENTER | Graphics.TOP);
						}
						// The selected row gets a filled box with a border in a second colour.
						if (list.currentPage >= 0) {
							setColorFaded(13428991);
							ResourceListView.graphics.fillRect(0, listTop + list.currentPage * ResourceListView.itemHeight, ResourceListView.screenWidth - 1, ResourceListView.itemHeight);
							setColorFaded(10080767);
							ResourceListView.graphics.drawRect(0, listTop + list.currentPage * ResourceListView.itemHeight, ResourceListView.screenWidth - 1, ResourceListView.itemHeight);
						}
						setColorFaded(0);

						// The first visible row is max(0, -listTop / itemHeight), and the row limit
						// is capped at pageCount. For example, listTop -60, itemHeight 20 and
						// screenHeight 200 give rows 3 through 13.
						int listHeight = (-listTop / ResourceListView.itemHeight);
						int currentListHeight = listHeight <= 0 ? 0 : listHeight;
						listHeight = (currentListHeight + (ResourceListView.screenHeight / ResourceListView.itemHeight + 1)) >= list.pageCount ?
								list.pageCount : (currentListHeight + (ResourceListView.screenHeight / ResourceListView.itemHeight + 1));
						for (int row = currentListHeight; row < listHeight; ++row)
						{
							if (row < 0 || row > list.canvas.items.size())
								break paintScreen;
							((TextField) list.canvas.items.elementAt(row)).paintAt(2, listTop + (row * ResourceListView.itemHeight - ResourceListView.itemHeight * 3) + 2, ResourceListView.screenWidth - 5);
						}
						// Scroll bars for the selection show only until the list's input deadline.
						if (list.currentPage >= 0 && (time < list.canvas.deadline)) {
							FileBrowserCanvas.drawProgressBars(ResourceListView.itemHeight, list.currentPage, list.pageCount - 1, false, 0, 0, 0);
						}
					}
					break;

				default:
					screen.showMessage("\u041e\u0448\u0438\u0431\u043a\u0430 \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u044f");
					break;
			}
		} catch (Throwable error)
		{
			FileBrowserCanvas.describeError(error);
		}


		FileBrowserCanvas current = BaseScreen.currentCanvas;

		setRgbFaded(181, 235, 255);
		// The header progress bar is scaled by progress in thousandths. For example, a width of 242
		// and progress 500 give 120 pixels.
		FileBrowserCanvas.graphics.fillRect(1, 1 + FileBrowserCanvas.itemHeight, (FileBrowserCanvas.screenWidth - 2) * current.progress / 1000, FileBrowserCanvas.itemHeight - 2);
		setColorFaded(BaseScreen.windowColor);
		// The top bar covers two item heights and the bottom bar one, each with its own alpha from
		// BaseScreen.
		FileBrowserCanvas.drawColorBlock(0, 0, FileBrowserCanvas.screenWidth, FileBrowserCanvas.itemHeight << 1, BaseScreen.topBarAlpha);
		FileBrowserCanvas.drawColorBlock(0, FileBrowserCanvas.screenHeight - FileBrowserCanvas.itemHeight, FileBrowserCanvas.screenWidth, FileBrowserCanvas.itemHeight, BaseScreen.bottomBarAlpha);
		setColorFaded(0x000000);
		FileBrowserCanvas.drawText(current.basePath, 5, FileBrowserCanvas.itemHeight, 0);
		setColorFaded(0x000000);
		// strip of open screens along the bottom edge
		if (MainCanvas.time < listDeadline) {
			FileBrowserCanvas.bumpDrawCount(false);
			for (int tabIndex = 0; tabIndex < BaseScreen.screenStack.size(); ++tabIndex)
			{
				// Tab i sits at screenWidth / 2 - 26 - (i - frameCounter) * 56, so the current tab
				// is centred and higher indexes go left; width 240 and frameCounter 1 put tab 0 at
				// 150 and tab 2 at 38, and tabs outside -50 to screenWidth are skipped.
				if (BaseScreen.screenWidth / 2 - 26 - (tabIndex - BaseScreen.frameCounter) * 56 >= -50 && BaseScreen.screenWidth / 2 - 26 - (tabIndex - BaseScreen.frameCounter) * 56 <= BaseScreen.screenWidth) {
					setColorFaded(6842472);
					BaseScreen.graphics.drawRect(BaseScreen.screenWidth / 2 - 26 - (tabIndex - BaseScreen.frameCounter) * 56, BaseScreen.screenHeight - BaseScreen.itemHeight - 51, 51, 44);
					FileBrowserCanvas tab = (FileBrowserCanvas) BaseScreen.screenStack.elementAt(tabIndex);
					// A screen with an open image shows a thumbnail; any other screen shows an
					// icon for its messageType.
					if (tab.session != null
							&& tab.session.imageViewer != null
							&& (tab.session.imageViewer.imageKind != 0)) {
						Graphics tabGraphics = BaseScreen.graphics;

						Image preview;
						AnimatedImage imageViewer = tab.session.imageViewer;
						switch (imageViewer.imageKind) {
							case 1:
								preview = imageViewer.thumbnail;
								break;

							case 2:
								GifDecoder decoder = imageViewer.frameReader;
								// Once its time is due the preview moves to the next GIF frame,
								// wrapping after the last; the next time adds the delay of the
								// frame just left, or of frame 0 after a wrap, so frameCount 3 and
								// frameIndex 2 give index 0 and frame 0's delay.
								if (time >= decoder.nextFrameTime) {
									int currentFrame;
									long currentTime = time;
									if (decoder.frameIndex >= decoder.frameCount - 1) {
										currentFrame = decoder.frameIndex = 0;
									} else {
										currentFrame = decoder.frameIndex;
										decoder.frameIndex = currentFrame + 1;
									}
									decoder.nextFrameTime = currentTime + decoder.getFrameDelay(currentFrame);
								}
								preview = ((GifFrame) decoder.frames.elementAt(decoder.frameIndex)).thumbnail;
								break;
							default: preview = null;
						}
						tabGraphics.drawImage(preview, BaseScreen.screenWidth / 2 - 25 - (tabIndex - BaseScreen.frameCounter) * 56,
								BaseScreen.screenHeight - BaseScreen.itemHeight - 50, 0);
					} else {
						// The current tab is filled white and the others use the colour held in
						// windowColor.
						setColorFaded((tabIndex == BaseScreen.frameCounter) ? 16777215 : BaseScreen.windowColor);
						BaseScreen.graphics.fillRect(BaseScreen.screenWidth / 2 - 25 - (tabIndex - BaseScreen.frameCounter) * 56, BaseScreen.screenHeight - BaseScreen.itemHeight - 50, 50, 43);
						FileBrowserCanvas.drawIcon(((FileBrowserCanvas) BaseScreen.screenStack.elementAt(tabIndex)).messageType, BaseScreen.screenWidth / 2 - 8 - (tabIndex - BaseScreen.frameCounter) * 56,
								BaseScreen.screenHeight - BaseScreen.itemHeight - 50 + 13);
					}
					setColorFaded(4046645);
					// The tab's progress, in thousandths, is shaded over its 50-pixel width;
					// progress 500 covers 25 pixels.
					FileBrowserCanvas.drawColorBlock(BaseScreen.screenWidth / 2 - 25 - (tabIndex - BaseScreen.frameCounter) * 56, BaseScreen.screenHeight - BaseScreen.itemHeight - 50,
							50 * tab.progress / 1000, 43, 150);
					FileBrowserCanvas.drawFrame(BaseScreen.screenWidth / 2 - 26 - (tabIndex - BaseScreen.frameCounter) * 56, BaseScreen.screenHeight - BaseScreen.itemHeight - 51, 52, 45);
				}
			}
		}

		setColorFaded(0);

		// The clock and the backlight call refresh only every 10240 ms, and the text pads hour and
		// minute to two digits, so 9:05 gives "09:05/".
		if (clockDeadline < time) {
			if (BaseScreen.constantBacklight) {
				DeviceControl.setLights(0, 100); // keep the backlight on
			}
			clockDeadline = time + 10240;
			calendar = Calendar.getInstance();
			int hour = (calendar.get(Calendar.HOUR_OF_DAY));
			int minute = (calendar.get(Calendar.MINUTE));
			clockText = new StringBuffer().append((hour < 10) ? "0" : "").append(hour).append(":").append((minute < 10) ? "0" : "").append(minute).append("/").toString();
		}

		FileBrowserCanvas.drawText(clockText, FileBrowserCanvas.screenWidth - 2, 0, Graphics.RIGHT | Graphics.TOP);
		// A busy screen shows the icon of its messageType; otherwise icon 17 is drawn.
		FileBrowserCanvas.drawIcon(((current.busy) ? current.messageType : 17), 0,
				FileBrowserCanvas.itemHeight / 2 - 8);
		FileBrowserCanvas.drawText(current.currentPath, 18, 0, 0);

		setColorFaded(0x545454);
		// Each bar edge gets two 1-pixel lines of different shade and alpha.
		FileBrowserCanvas.drawColorBlock(0, BaseScreen.screenHeight - BaseScreen.itemHeight - 2, BaseScreen.screenWidth, 1, 59);
		FileBrowserCanvas.drawColorBlock(0, (BaseScreen.itemHeight << 1) + 1, BaseScreen.screenWidth, 1, 59);
		setColorFaded((0x4f4f4f));
		FileBrowserCanvas.drawColorBlock(0, BaseScreen.screenHeight - BaseScreen.itemHeight - 1, BaseScreen.screenWidth, 1, 124);
		FileBrowserCanvas.drawColorBlock(0, BaseScreen.itemHeight << 1, BaseScreen.screenWidth, 1, 124);
		// The command bar and the toast are drawn last so they sit above everything else.
		BaseScreen.currentCanvas.commandBar.paintMenu();
		MainCanvas.toast.paintMessage();
	}

	public final void sizeChanged(final int width, final int height) {
		// The new size is stored before updateLayout so the row count uses it.
		BaseScreen.screenWidth = (short) width;
		BaseScreen.screenHeight = (short) height;
		MainCanvas.updateLayout();
	}

	/**
	 * Uses the same formula as the constructor: screen height in rows minus three.
	 */
	public static void updateLayout() {
		FileBrowserCanvas.visibleRows = (BaseScreen.screenHeight / BaseScreen.itemHeight - 3);
	}

	protected final void showNotify() {
		// Requests a frame the same way the input handlers do; hideNotify passes true instead.
		FileBrowserCanvas.bumpDrawCount(false);
	}

	protected final void hideNotify() {
		FileBrowserCanvas.bumpDrawCount(true);
	}


	protected final void keyPressed(final int keyCode) {
		// A press is ignored while state is non-zero and below 5, that is during the first four
		// ticks of a key already being handled.
		if (BaseScreen.state != 0)
		{
			if (BaseScreen.state < 5) {
				return;
			}
		}
		FileBrowserCanvas.bumpDrawCount(false);
		// Gives Smoother the timestamp of this press.
		Smoother.sharedClock = MainCanvas.time;

		int mappedKey = keyCode;
		// swap the digit keys 2, 4, 5, 6, 8 with the navigation keys
		if ((BaseScreen.keypadControl) & !MainCanvas.paused) {
			switch (mappedKey) {
				case -1:
					mappedKey = 50;
					break;
				case 52:
					mappedKey = -3;
					break;
				case 54:
					mappedKey = -4;
					break;
				case 53:
					mappedKey = -5;
					break;
				case -3:
					mappedKey = 52;
					break;
				case -4:
					mappedKey = 54;
					break;
				case 56:
					mappedKey = -2;
					break;
				case -5:
					mappedKey = 53;
					break;
				case -2:
					mappedKey = 56;
					break;
				case 50:
					mappedKey = -1;
					break;
			}
		}

		// Resetting state to 0 marks a fresh press, which processInput needs before it switches
		// tabs or opens screens.
		BaseScreen.keyCode = mappedKey;
		BaseScreen.state = 0;
		// Handles the press at once, provided the 30 ms tick interval has passed.
		this.processInput();
	}

	protected final void keyReleased(final int keyCode) {
		// One last tick runs with the key still set before the input fields are cleared.
		this.processInput();
		BaseScreen.state = 0;
		BaseScreen.keyCode = 0;
	}

	protected final void pointerPressed(final int pointerX, final int pointerY) {
		FileBrowserCanvas.bumpDrawCount(false);
		// pointerY stays 0 until release; scrollOffset takes x and BaseScreen.pointerX takes y,
		// and handleScroll(0) marks the press phase.
		BaseScreen.pointerY = 0;
		BaseScreen.scrollOffset = pointerX;
		BaseScreen.touchX = pointerX;
		BaseScreen.touchY = pointerY;
		BaseScreen.pointerX = pointerY;
		BaseScreen.currentCanvas.commandBar.handleScroll(0);
	}

	protected final void pointerDragged(final int pointerX, final int pointerY) {
		FileBrowserCanvas.bumpDrawCount(false);
		BaseScreen.touchX = pointerX;
		BaseScreen.pointerX = pointerY;
		// Phase 1 is the drag; only touchX and pointerX follow the pointer.
		BaseScreen.currentCanvas.commandBar.handleScroll(1);

	}

	protected final void pointerReleased(final int pointerX, final int pointerY) {
		try {
			FileBrowserCanvas.bumpDrawCount(false);
			BaseScreen.pointerY = pointerY;
			// Phase 2 is the release; the fields are then cleared so processInput stops ticking on
			// touch input.
			BaseScreen.currentCanvas.commandBar.handleScroll(2);
			BaseScreen.state = 0;
			BaseScreen.pointerX = 0;
			BaseScreen.touchX = 0;
			BaseScreen.scrollOffset = 0;
			BaseScreen.touchY = 0;
		} catch (Throwable t) {
			FileBrowserCanvas.describeError(t);
		}
	}

	public static String parentPath(final String currentPath) {
		try {
			// Starting at length - 2 skips a trailing slash; "/a/b/" stops at index 2 and returns
			// "/a/".
			int lastSlashIndex = currentPath.length() - 2;
			while (currentPath.charAt(lastSlashIndex) != '/') {
				--lastSlashIndex;
			}
			final String parentPath = new StringBuffer().append(currentPath.substring(0, lastSlashIndex)).append('/').toString();
			return parentPath;
		} catch (Exception ex) {
			// A path with no earlier slash, or shorter than two characters such as "/", makes
			// charAt throw and yields "".
			return "";
		}
	}

	public static String formatSize(long sizeInBytes) {
		long previousSize = sizeInBytes;
		int power = 0;
		// Values above 1024 are shifted down by 10 bits per step; exactly 1024 stays as "1024
		// bytes".
		while (sizeInBytes > 1024) {
			previousSize = sizeInBytes;
			sizeInBytes >>>= 10;
			++power;
		}
		if (power > 0) {
			// remainder of the last division scaled to hundredths
			long fraction = (long) ((previousSize & 0x3FF) * 0.09765625);
			return new StringBuffer().append(Long.toString(sizeInBytes)).append(".").append((fraction < 10) ? "0" : "").append(
					Long.toString(fraction)).append(" ").append(MainCanvas.sizeUnits[power]).toString();
		}
		return new StringBuffer().append(Long.toString(sizeInBytes)).append(" ").append(MainCanvas.sizeUnits[power]).toString();
	}



	static {
		MainCanvas.sizeUnits = new String[] {"bytes", "Kb", "Mb", "Gb", "Tb", "Pb", "Eb", "Zb", "Yb" }  ;
		MainCanvas.calendar = Calendar.getInstance();
	} public static void setColorFaded(int color)
	{

		 int r=0, g=0, b=0;
		 // Channels are darkened by BaseScreen.dimming, floored at 0; currentColor keeps the last
		 // colour set. For example, dimming 40 turns 0xFFFFFF into 215, 215, 215.
		 r=((color>>16)&255)-BaseScreen.dimming < 0?0:((color>>16)&255)-BaseScreen.dimming;
		 g=((color>>8)&255)- BaseScreen.dimming < 0?0:((color>>8)&255)-BaseScreen.dimming;
		 b=(color&255)-BaseScreen.dimming < 0?0:(color&255)-BaseScreen.dimming;

		 color = 65536 * r + 256  * g +  b;
		 BaseScreen.graphics.setColor(currentColor=color);

	}
	/**
	 * Same fading as setColorFaded, with each component masked to 0 to 255 first.
	 */
	public static void setRgbFaded(int r, int g, int b)
	{

		 int rVal=0, gVal=0, bVal=0;
		 rVal=((r)&255)-BaseScreen.dimming < 0?0:((r)&255)-BaseScreen.dimming;
		 gVal=((g)&255)- BaseScreen.dimming < 0?0:((g)&255)-BaseScreen.dimming;
		 bVal=((b)&255)-BaseScreen.dimming < 0?0:((b)&255)-BaseScreen.dimming;

		int fadedColor = 65536 * rVal + 256  * gVal +  bVal;
		  BaseScreen.graphics.setColor(currentColor=fadedColor);

	} private void processInput()
	{
		// Each input pass refreshes the shared timestamp before comparing deadlines.
		MainCanvas.time = System.currentTimeMillis();

		if (this.nextTickTime < MainCanvas.time)
		{
			// Ticks continue while a key is held or the touch fields are set, which the release
			// handlers clear.
			if ((BaseScreen.keyCode != 0 || BaseScreen.scrollOffset != 0 || BaseScreen.touchY != 0)) {
				this.nextTickTime = MainCanvas.time + 30;
				BaseScreen.currentCanvas.commandBar.handleKey();
				FileBrowserCanvas.bumpDrawCount(false);
				// Only the first tick of a press, when state is still 0, switches screens; later
				// ticks of a held key leave the stack alone.
				if (!MainCanvas.paused && BaseScreen.state == 0) {
					try {
						if (BaseScreen.screenStack.size() > 0) {
							switch (BaseScreen.keyCode) {
								// The number-4 key code moves to the next stack entry and the
								// number-6 key code to the previous one, both within bounds, and
								// either shows the tab strip.
								case 52:
									if (BaseScreen.frameCounter < BaseScreen.screenStack.size() - 1) {
										BaseScreen.currentCanvas = (FileBrowserCanvas) BaseScreen.screenStack.elementAt(++BaseScreen.frameCounter);
									}
									MainCanvas.listDeadline = MainCanvas.time + 4514; break;
								case 54:
									if (BaseScreen.frameCounter > 0) {
										BaseScreen.currentCanvas = (FileBrowserCanvas) BaseScreen.screenStack.elementAt(--BaseScreen.frameCounter);
									}
									MainCanvas.listDeadline = MainCanvas.time + 4514; break;
							}

						}
						// Star inserts a new browser after the current one and lists the root;
						// pound inserts the statistics screen; 0 asks the current screen to go
						// back.
						if (BaseScreen.keyCode == 42) {
							BaseScreen.frameCounter++;
							BaseScreen.screenStack.insertElementAt(BaseScreen.currentCanvas = new FileBrowserCanvas(), BaseScreen.frameCounter);
							((FileBrowserCanvas) BaseScreen.screenStack.elementAt(BaseScreen.frameCounter)).messageType = 1;
							FileOpener.listDirectory("/");
						} else if (BaseScreen.keyCode == 35) {
							BaseScreen.frameCounter++;
							BaseScreen.screenStack.insertElementAt(BaseScreen.currentCanvas = MainCanvas.perfStats.canvas, BaseScreen.frameCounter);
							BaseScreen.screenStack.elementAt(BaseScreen.frameCounter);
						} else if (BaseScreen.keyCode == 48) {
							BaseScreen.currentCanvas.goBack();
						}
					} catch (Throwable t2) {
						FileBrowserCanvas.describeError(t2);
					}
				}
				// Input on the current screen keeps its scroll bars visible for 1514 ms.
				BaseScreen.currentCanvas.deadline = (MainCanvas.time + 1514);
				// state counts handled ticks of a press and stops at 20.
				if (BaseScreen.state < 20)
				{
					BaseScreen.state++;
				}
			}
		}

	}



	public final void run() {
		try {
			while (true) {
				MainCanvas.time = System.currentTimeMillis();
				// Statistics are sampled once per second into ring buffers at index count.
				if (MainCanvas.time > MainCanvas.nextStatsTime) {
					StatsScreen stats = MainCanvas.perfStats;
					if (stats.maxValues[0] < MainCanvas.fps) stats.maxValues[0] = MainCanvas.fps;
					// Series 0 is the best fps seen minus the current fps, recorded as 0 when no
					// draw was requested.
					stats.samples[0][stats.count] = (int) (stats.usedValues[0] = (FileBrowserCanvas.drawCount == 0) ? 0 : (stats.maxValues[0] - MainCanvas.fps));
					long bytesRead = FileStream.bytesReadSinceLast();
					if (stats.maxValues[2] < bytesRead) stats.maxValues[2] = bytesRead;
					stats.samples[2][stats.count] = (int) (stats.usedValues[2] = bytesRead);
					bytesRead = RecordStoreStream.bytesReadSinceLast();
					if (stats.maxValues[3] < bytesRead) stats.maxValues[3] = bytesRead;
					stats.samples[3][stats.count] = (int) (stats.usedValues[3] = bytesRead);
					// Series 1 is used memory, with total memory stored as its maximum; series 2
					// and 3 hold bytes read from files and record stores.
					stats.samples[1][stats.count] = (int) (stats.usedValues[1] = ((stats.maxValues[1] = MainCanvas.runtime.totalMemory()) - MainCanvas.runtime.freeMemory()));
					// count wraps to 0 after the last slot; with 50 slots, 49 is followed by 0.
					stats.count = (stats.count > stats.samples[0].length - 2) ? 0 : stats.count + 1;
					stats.currentValues[1] = stats.usedValues[1];
					stats.totalValues[1] = stats.maxValues[1];
					MainCanvas.nextStatsTime = MainCanvas.time + 1000;
					// fps becomes the number of repaints in the second just ended.
					MainCanvas.fps = MainCanvas.frameCount;
					MainCanvas.frameCount = 0;
				}
				// A repaint happens only when something requested a draw or input is active, and
				// no sooner than BaseScreen.frameInterval ms after the previous one.
				if ((FileBrowserCanvas.drawCount > 0 || !(BaseScreen.state == 0)) &&
						MainCanvas.time > this.nextRepaintTime) {
					this.nextRepaintTime = MainCanvas.time + BaseScreen.frameInterval;
					// serviceRepaints waits for paint to finish so frameCount counts completed
					// frames.
					this.repaint();
					this.serviceRepaints();
					MainCanvas.frameCount++;
				}
				// Any Throwable, including an interrupted sleep, ends the loop.
				Thread.sleep(4);
			}
		} catch (Throwable t2) { return; }
	}

}
