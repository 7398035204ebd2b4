/*
 * Shows a file list and provides the static drawing helpers it uses, all working through the
 * shared graphics, screen size and itemHeight of BaseScreen. paintList lays out the entries in
 * items below two header rows. For each entry it loads a 16×16 icon or falls back to drawIcon,
 * draws a size bar and applies a pending rename through FileConnection, then draws the scrollbar
 * with drawProgressBars. Text goes through drawText, where a trailing slash picks the bold font.
 * Translucent fills go through drawColorBlock, which keeps five 900-value rows of solid colour in
 * colorCache and draws them in tiles. goBack pops the screen stack and releases the player and the
 * session's viewers, and drawing errors are caught and shown as a toast by describeError.
 */
package app.ui;

import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class FileBrowserCanvas extends BaseScreen
{
    /**
     * Non-zero turns the bar in showMessage red instead of light blue.
     */
    byte highlighted;
    private static byte animFrame;
    /**
     * The x position of the moving 40-pixel block that drawProgressBar shows when the total is
     * unknown; it steps one pixel per call.
     */
    private int progressOffset;
    /**
     * The MainCanvas.time at which the animated icon of drawIcon case 17 takes its next frame.
     */
    private static long nextAnimTime;

    public static int visibleRows;
    public long timeout;
    /**
     * Ends in '/' when set by setPath; showMessage puts it in the heading when msg is null.
     */
    public String currentPath;
    /**
     * Directory prefix joined with an entry's target, both for the file URL of a rename and for
     * the key hashed to find the entry icon; drawProgressBar also prints it.
     */
    public String basePath;
    /**
     * Set to -1 by the constructor and to -2 by goBack.
     */
    public int progress;
    public boolean busy;
    public ResourceListView menu;
    public FileOpener session;
    /**
     * Entries of the list; paintList reads them as MenuCommand objects.
     */
    public Vector items;
    public ActionMenu listView;
    public TextListView textView;
    public InputHandler activeView;
    public ContextMenu commandBar;
    /**
     * paintList draws the scrollbar only while MainCanvas.time is below this.
     */
    public long deadline;
    /**
     * Icon code passed to drawIcon at the top-left corner of the showMessage window.
     */
    int messageType;
    /**
     * Raised by bumpDrawCount(false) and by each paint of the animated icon.
     */
    public static int drawCount;
    /**
     * textLength and trailingSlash are static scratch values rewritten by every drawText call.
     */
    private static int textLength;
    private static boolean trailingSlash;
    /**
     * Slot of colorCache filled most recently. It is advanced before use, so misses fill slots 1,
     * 2, 3, 4, 0, 1 and so on.
     */
    private static int cacheSlot;
    // five rows of 900 pixels, each filled with one ARGB colour
    private static int[] colorCache;

    FileBrowserCanvas()
    {
        super(null);
        this.highlighted = 0;
        this.currentPath = new String();
        this.busy = false;
        this.deadline = 0L;
        this.timeout = 0L;
        // The next line reads canvas.commandBar, so the static canvas must point at this instance
        // before it.
        canvas = this;
        this.items = new Vector();
        this.listView = new ActionMenu(this);
        this.commandBar = new ContextMenu(this);
        canvas.commandBar.addItem("Закрыть/", 67);
        this.progress = -1;
        // Sets MainCanvas.listDeadline 4514 ms after the current MainCanvas.time.
        MainCanvas.listDeadline = MainCanvas.time + 4514L;
    }

    final synchronized void goBack()
    {
        // With only one screen on screenStack nothing is removed, so the last screen always stays.
        if (screenStack.size() <= 1) {
            return;
        }
        // Removes the entry at frameCounter, steps frameCounter back but never below 0, and shows
        // the screen now at that index. Example: a stack of 3 with frameCounter 2 leaves 2 entries
        // and shows index 1.
        screenStack.removeElementAt(frameCounter);
        FileBrowserCanvas.frameCounter = (FileBrowserCanvas.frameCounter > 0) ? (FileBrowserCanvas.frameCounter - 1) : 0;
        currentCanvas = (FileBrowserCanvas)screenStack.elementAt(FileBrowserCanvas.frameCounter);
        MainCanvas.listDeadline = MainCanvas.time + 1514L;
        // A playing player is stopped before it is closed. Any exception in this block is
        // swallowed, so the pop still completes and System.gc still runs.
        try {
            this.progress = -2;
            if (this.session != null) {
                if (this.session.playerScreen != null) {
                    VideoViewer playerScreen = this.session.playerScreen;
                    if (playerScreen.playing) {
                        playerScreen.player.stop();
                    }
                    playerScreen.player.close();
                    playerScreen.player = null;
                    playerScreen.stream = null;
                }
                // After these references are dropped the instance has no listView, so refresh and
                // paintList return at once.
                this.textView = null;
                this.listView = null;
                this.activeView = null;
                this.commandBar = null;
                this.session.archiveViewer = null;
                this.session.textReader = null;
                this.session.hexViewer = null;
                this.session.connection = null;
                this.session.reader = null;
                this.session.listing = null;
                this.session.item = null;
                this.session.propertiesScreen = null;
                this.session = null;
            }
        } catch (Exception err) {}
        System.gc();
    }

    public final void refresh()
    {
        // Does nothing when there are no items or when goBack has released the list view.
        if (this.items == null || this.items.size() <= 0 || this.listView == null) {
            return;
        }
        this.listView.getSelectedItem().startLoad();
    }

    final void setPath(String path)
    {
        // Example: "/root" gives "/root/".
        this.currentPath = new StringBuffer().append(path).append("/").toString();
    }

    public static String describeError(Throwable e)
    {
        // Uses the trimmed message, or the class name when there is none, then shows it as a toast
        // and returns it. Example: a message of " denied " gives "denied".
        String msg = e.getMessage();
        if (msg != null) {
            msg = msg.trim();
        } else {
            msg = e.getClass().getName();
        }
        MainCanvas.toast.addMessage(msg);
        return msg;
    }

    /**
     * Draws the vertical scrollbar thumb, plus a horizontal one and a corner square when horizontal
     * is set. paintList passes currentPage as position and pageCount - 1 as last. Example: height
     * 320, itemHeight 20, bar width 4, rowHeight 20, last 9 gives a thumb 96 high. At position 3 it
     * sits at 40 + 3 × 164 / 9 = 94.
     */
    public static void drawProgressBars(int rowHeight, long position, long last, boolean horizontal, int columnWidth, int column, int lastColumn)
    {
        if (MainCanvas.paused) {
            return;
        }
        try {
            MainCanvas.setRgbFaded(205, 205, 205);
            if (horizontal) {
                // Square at the bottom-right corner, where the vertical bar's column meets the
                // horizontal bar's row just above the bottom header row.
                graphics.fillRect(screenWidth - scrollbarWidth, screenHeight - itemHeight - scrollbarWidth, scrollbarWidth, scrollbarWidth);
            }
            // The track starts below two header rows plus the bar width. The thumb shrinks by one
            // rowHeight for each row past the first and never goes below 22 pixels.
            int trackTop = (itemHeight << 1) + scrollbarWidth;
            int freeHeight = (int)((long)(screenHeight - trackTop) - rowHeight * last);
            int thumbHeight = (freeHeight > 22) ? freeHeight : 22;
            // When even the 22-pixel minimum does not fit in the track, the vertical thumb is not
            // drawn.
            if (thumbHeight <= screenHeight - trackTop) {
                // The multiplication is done in long, so large position values do not overflow. A
                // last of 0, meaning a single row, is divided as 1, which keeps the thumb at the
                // top.
                long travel = position * (long)(screenHeight - (itemHeight * 3 + (horizontal ? scrollbarWidth : 0)) - thumbHeight);
                graphics.fillRect(screenWidth - scrollbarWidth, (itemHeight << 1) + (int)(travel / (last > 0L ? last : 1L)), scrollbarWidth, thumbHeight);
            }
            if (horizontal) {
                // The horizontal thumb works the same way across columns. Example: screenWidth
                // 240, bar width 4, columnWidth 30 and lastColumn 4 give a width of 236 − 120 =
                // 116, and column 2 places it at 2 × 120 / 4 = 60.
                int freeWidth = screenWidth - scrollbarWidth - lastColumn * columnWidth;
                int thumbWidth = (freeWidth > 22) ? freeWidth : 22;
                if (thumbWidth <= screenWidth - scrollbarWidth) {
                    int travelX = column * (screenWidth - scrollbarWidth - thumbWidth);
                    graphics.fillRect(travelX / (lastColumn > 0 ? lastColumn : 1), screenHeight - itemHeight - scrollbarWidth, thumbWidth, scrollbarWidth);
                }
            }
        } catch (Exception err) {
            describeError(err);
        }
    }

    public static void bumpDrawCount(boolean b)
    {
        // Adds one to drawCount only when b is false; true leaves it unchanged.
        drawCount = b ? drawCount : (drawCount + 1);
    }

    public static void drawText(String msg, int xOff, int yOff, int anchor)
    {
        // A null message draws nothing. Text is shifted down by itemHeight / 2 − margin / 2 to sit
        // inside a row of height itemHeight.
        if (msg == null) {
            return;
        }
        FileBrowserCanvas.textLength = msg.length();
        if (FileBrowserCanvas.textLength > 0) {
            // a trailing '/' selects the bold font and is not drawn
            FileBrowserCanvas.trailingSlash = msg.charAt(FileBrowserCanvas.textLength - 1) == '/';
            // Fonts are stored in pairs per fontSize, with the plain font at the even index and the
            // bold one at the odd index after it. An empty string draws nothing.
            graphics.setFont(BaseScreen.fonts[(BaseScreen.fontSize << 1) + (FileBrowserCanvas.trailingSlash ? 1 : 0)]);
            if (FileBrowserCanvas.trailingSlash) {
                // The slash is cut from the drawn length, so "Docs/" draws "Docs" in bold.
                FileBrowserCanvas.textLength--;
            }
            graphics.drawSubstring(msg, 0, FileBrowserCanvas.textLength, xOff, yOff + (FileBrowserCanvas.itemHeight / 2 - BaseScreen.margin / 2), anchor);
        }
    }

    public static void drawFrame(int xOff, int yOff, int Width, int Height)
    {
        // Draws a one-pixel shadow down the right edge and along the bottom edge at alpha 124,
        // each line starting one pixel in from the corner.
        MainCanvas.setColorFaded(5197647);
        FileBrowserCanvas.drawColorBlock(xOff + Width, yOff + 1, 1, Height, 124);
        FileBrowserCanvas.drawColorBlock(xOff + 1, yOff + Height, Width - 1, 1, 124);
    }

    private void drawProgressBar(int xOff, int yOff, int Width, long direction, long flag, boolean pos)
    {
        try {
            // The block moves right one pixel per call and wraps to −40 after passing screenWidth,
            // so it slides in from beyond the left edge.
            if (this.progressOffset < screenWidth) {
                this.progressOffset++;
            } else {
                this.progressOffset = -40;
            }
            MainCanvas.setColorFaded(10395294);
            graphics.drawRect(xOff, yOff, Width - 1, itemHeight - 4);
            // Fills are clipped to the frame's interior, so neither the fill starting at xOff nor
            // the moving block covers the frame.
            graphics.setClip(xOff + 1, yOff + 1, Width - 2, itemHeight - 5);
            MainCanvas.setRgbFaded(250, 250, 250);
            graphics.fillRect(xOff + 1, yOff + 1, Width - 2, itemHeight - 5);
            if (pos) {
                MainCanvas.setRgbFaded(249, 30, 46);
            } else {
                MainCanvas.setRgbFaded(181, 235, 255);
            }
            // With flag above 0, the fill width is Width × direction / flag in long arithmetic.
            // Example: a width of 200 with direction 50 and flag 200 fills 50 pixels.
            if (flag > 0L) {
                graphics.fillRect(xOff, yOff + 1, (int)(Width * direction / flag), itemHeight - 5);
            } else {
                // unknown total: a moving block
                graphics.fillRect(this.progressOffset, yOff + 1, 40, itemHeight - 5);
            }
            MainCanvas.setColorFaded(0);
            // basePath is drawn at (5, itemHeight) while the clip still limits it to the bar. The
            // clip is then reset to the whole screen, which drops any clip set before the call.
            drawText(this.basePath, 5, itemHeight, 0);
            graphics.setClip(0, 0, screenWidth, screenHeight);
        } catch (Exception err) {
            describeError(err);
        }
    }

    public static void drawLabel(String msg, int xOff, int yOff, int anchor)
    {
        // Draws msg in white on a dark grey box 6 pixels wider than the text as measured in the
        // plain font, with drawFrame's shadow. Anchor bits move the box from (xOff, yOff): 0x20
        // raises it a full itemHeight, bit 1 raises it half an itemHeight and shifts it left half
        // its width, and 8 shifts it left its full width. Example: text width 50, anchor 40, point
        // (200, 100) and itemHeight 20 give a 56-wide box at (144, 80).
        MainCanvas.setRgbFaded(70, 70, 70);
        int IW = BaseScreen.fonts[BaseScreen.fontSize << 1].stringWidth(msg);
        int MAX = IW + 6;
        int newY = (anchor & 0x20) != 0 ? (yOff - FileBrowserCanvas.itemHeight) : yOff;
        int newH = (anchor & 1) != 0 ? (newY - FileBrowserCanvas.itemHeight / 2) : newY;
        int newX = (anchor & 8) != 0 ? (xOff - MAX) : xOff;
        xOff = (anchor & 1) != 0 ? (newX - MAX / 2) : newX;
        graphics.fillRect(xOff, newH, MAX, FileBrowserCanvas.itemHeight);
        FileBrowserCanvas.drawFrame(xOff, newH, MAX, FileBrowserCanvas.itemHeight);
        MainCanvas.setColorFaded(16777215);
        FileBrowserCanvas.drawText(msg, xOff + 3, newH, 0);
        MainCanvas.setColorFaded(0);
    }

    final void showMessage(String msg)
    {
        try {
            // The window is three rows plus 4 pixels tall, centred vertically with 22-pixel side
            // margins. It has a translucent body, a white area under the heading row, the heading,
            // one line of text, a bar in the third row and the messageType icon at its top-left
            // corner.
            int Height = itemHeight * 3 + 4;
            MainCanvas.setColorFaded(BaseScreen.windowColor);
            FileBrowserCanvas.drawColorBlock(22, screenHeight / 2 - Height / 2, screenWidth - 44, Height, 175);
            FileBrowserCanvas.drawFrame(22, screenHeight / 2 - Height / 2, screenWidth - 44, Height);
            MainCanvas.setColorFaded(16777215);
            graphics.fillRect(25, screenHeight / 2 - Height / 2 + FileBrowserCanvas.itemHeight, screenWidth - 50, Height - 3 - itemHeight);
            MainCanvas.setColorFaded(0);
            graphics.setClip(34, itemHeight << 1, screenWidth - 68, screenHeight - (itemHeight << 2));
            String msg2;
            // A null msg gives a heading built from currentPath and a fixed waiting line;
            // otherwise a fixed heading sits over msg. Both headings end in '/', so drawText shows
            // them in bold.
            if (msg == null) {
                msg2 = new StringBuffer().append(this.currentPath).append(" не отвечает/").toString();
            } else {
                msg2 = "Оповещение:/";
            }
            FileBrowserCanvas.drawText(msg2, 39, screenHeight / 2 - Height / 2, 0);
            if (msg != null) {
                FileBrowserCanvas.drawText(msg, 34, screenHeight / 2 - Height / 2 + FileBrowserCanvas.itemHeight, 0);
            } else {
                FileBrowserCanvas.drawText("Ожидание отклика", 34, screenHeight / 2 - Height / 2 + FileBrowserCanvas.itemHeight, 0);
            }
            graphics.setClip(0, 0, screenWidth, screenHeight);
            // Totals of 0 make drawProgressBar show the moving block, and highlighted picks its
            // colour.
            this.drawProgressBar(30, screenHeight / 2 - Height / 2 + (itemHeight << 1), screenWidth - 60, 0L, 0L, this.highlighted != 0);
            FileBrowserCanvas.drawIcon(this.messageType, 22, screenHeight / 2 - Height / 2);
        } catch (Exception err) {
            FileBrowserCanvas.describeError(err);
        }
    }

    public static void drawIcon(int icon, int xOff, int yOff)
    {
        // Draws nothing when the origin lies off screen; an icon that starts on screen is cropped
        // by drawPixels.
        if (yOff < 0 || xOff < 0 || xOff > screenWidth || yOff > screenHeight) {
            return;
        }
        // Each code maps to one entry of iconDb, drawn with colCounts as both scan length and
        // width and with rowCounts as height. Codes 8 and 12 share entry 5; codes 6, 21 and 65
        // share entry 3; codes 7 and 66 share entry 4. Any code not listed falls through to entry
        // 13.
        switch (icon) {
            case 3:
                FileBrowserCanvas.drawPixels(MainCanvas.iconDb.data, MainCanvas.iconDb.starts[1], MainCanvas.iconDb.colCounts[1], xOff, yOff, MainCanvas.iconDb.colCounts[1], MainCanvas.iconDb.rowCounts[1]);
                return;
            case 4:
                FileBrowserCanvas.drawPixels(MainCanvas.iconDb.data, MainCanvas.iconDb.starts[0], MainCanvas.iconDb.colCounts[0], xOff, yOff, MainCanvas.iconDb.colCounts[0], MainCanvas.iconDb.rowCounts[0]);
                return;
            case 5:
                FileBrowserCanvas.drawPixels(MainCanvas.iconDb.data, MainCanvas.iconDb.starts[2], MainCanvas.iconDb.colCounts[2], xOff, yOff, MainCanvas.iconDb.colCounts[2], MainCanvas.iconDb.rowCounts[2]);
                return;
            case 6:
                FileBrowserCanvas.drawPixels(MainCanvas.iconDb.data, MainCanvas.iconDb.starts[3], MainCanvas.iconDb.colCounts[3], xOff, yOff, MainCanvas.iconDb.colCounts[3], MainCanvas.iconDb.rowCounts[3]);
                return;
            case 7:
                FileBrowserCanvas.drawPixels(MainCanvas.iconDb.data, MainCanvas.iconDb.starts[4], MainCanvas.iconDb.colCounts[4], xOff, yOff, MainCanvas.iconDb.colCounts[4], MainCanvas.iconDb.rowCounts[4]);
                return;
            case 8:
                FileBrowserCanvas.drawPixels(MainCanvas.iconDb.data, MainCanvas.iconDb.starts[5], MainCanvas.iconDb.colCounts[5], xOff, yOff, MainCanvas.iconDb.colCounts[5], MainCanvas.iconDb.rowCounts[5]);
                return;
            case 9:
                FileBrowserCanvas.drawPixels(MainCanvas.iconDb.data, MainCanvas.iconDb.starts[10], MainCanvas.iconDb.colCounts[10], xOff, yOff, MainCanvas.iconDb.colCounts[10], MainCanvas.iconDb.rowCounts[10]);
                return;
            case 10:
                FileBrowserCanvas.drawPixels(MainCanvas.iconDb.data, MainCanvas.iconDb.starts[11], MainCanvas.iconDb.colCounts[11], xOff, yOff, MainCanvas.iconDb.colCounts[11], MainCanvas.iconDb.rowCounts[11]);
                return;
            case 11:
                FileBrowserCanvas.drawPixels(MainCanvas.iconDb.data, MainCanvas.iconDb.starts[12], MainCanvas.iconDb.colCounts[12], xOff, yOff, MainCanvas.iconDb.colCounts[12], MainCanvas.iconDb.rowCounts[12]);
                return;
            case 12:
                FileBrowserCanvas.drawPixels(MainCanvas.iconDb.data, MainCanvas.iconDb.starts[5], MainCanvas.iconDb.colCounts[5], xOff, yOff, MainCanvas.iconDb.colCounts[5], MainCanvas.iconDb.rowCounts[5]);
                return;
            case 15:
                FileBrowserCanvas.drawPixels(MainCanvas.iconDb.data, MainCanvas.iconDb.starts[15], MainCanvas.iconDb.colCounts[15], xOff, yOff, MainCanvas.iconDb.colCounts[15], MainCanvas.iconDb.rowCounts[15]);
                return;
            case 17:
                // animated icon: advance one frame every 50 ms
                if (MainCanvas.time >= FileBrowserCanvas.nextAnimTime) {
                    FileBrowserCanvas.nextAnimTime = MainCanvas.time + 50L;
                    // Frames run from 0 to 15, sixteen in all. Each frame is a square with
                    // colCounts[18] pixels per side, stored one after another, so with a side of
                    // 10 frame 3 starts 300 values past starts[18]. The square is drawn 3 pixels
                    // in from the given corner.
                    FileBrowserCanvas.animFrame = (byte)((FileBrowserCanvas.animFrame <= 14) ? (FileBrowserCanvas.animFrame + 1) : 0);
                }
                FileBrowserCanvas.drawPixels(MainCanvas.iconDb.data, MainCanvas.iconDb.starts[18] + FileBrowserCanvas.animFrame * (MainCanvas.iconDb.colCounts[18] * MainCanvas.iconDb.colCounts[18]), MainCanvas.iconDb.colCounts[18], xOff + 3, yOff + 3, MainCanvas.iconDb.colCounts[18], MainCanvas.iconDb.colCounts[18]);
                ++FileBrowserCanvas.drawCount;
                return;
            case 18:
                FileBrowserCanvas.drawPixels(MainCanvas.iconDb.data, MainCanvas.iconDb.starts[6], MainCanvas.iconDb.colCounts[6], xOff, yOff, MainCanvas.iconDb.colCounts[6], MainCanvas.iconDb.rowCounts[6]);
                return;
            case 19:
                FileBrowserCanvas.drawPixels(MainCanvas.iconDb.data, MainCanvas.iconDb.starts[7], MainCanvas.iconDb.colCounts[7], xOff, yOff, MainCanvas.iconDb.colCounts[7], MainCanvas.iconDb.rowCounts[7]);
                return;
            case 20:
                FileBrowserCanvas.drawPixels(MainCanvas.iconDb.data, MainCanvas.iconDb.starts[16], MainCanvas.iconDb.colCounts[16], xOff, yOff, MainCanvas.iconDb.colCounts[16], MainCanvas.iconDb.rowCounts[16]);
                return;
            case 21:
                FileBrowserCanvas.drawPixels(MainCanvas.iconDb.data, MainCanvas.iconDb.starts[3], MainCanvas.iconDb.colCounts[3], xOff, yOff, MainCanvas.iconDb.colCounts[3], MainCanvas.iconDb.rowCounts[3]);
                return;
            case 22:
                FileBrowserCanvas.drawPixels(MainCanvas.iconDb.data, MainCanvas.iconDb.starts[9], MainCanvas.iconDb.colCounts[9], xOff, yOff, MainCanvas.iconDb.colCounts[9], MainCanvas.iconDb.rowCounts[9]);
                return;
            case 23:
                FileBrowserCanvas.drawPixels(MainCanvas.iconDb.data, MainCanvas.iconDb.starts[8], MainCanvas.iconDb.colCounts[8], xOff, yOff, MainCanvas.iconDb.colCounts[8], MainCanvas.iconDb.rowCounts[8]);
                return;
            case 27:
                FileBrowserCanvas.drawPixels(MainCanvas.iconDb.data, MainCanvas.iconDb.starts[17], MainCanvas.iconDb.colCounts[17], xOff, yOff, MainCanvas.iconDb.colCounts[17], MainCanvas.iconDb.rowCounts[17]);
                return;
            case 65:
                FileBrowserCanvas.drawPixels(MainCanvas.iconDb.data, MainCanvas.iconDb.starts[3], MainCanvas.iconDb.colCounts[3], xOff, yOff, MainCanvas.iconDb.colCounts[3], MainCanvas.iconDb.rowCounts[3]);
                return;
            case 66:
                FileBrowserCanvas.drawPixels(MainCanvas.iconDb.data, MainCanvas.iconDb.starts[4], MainCanvas.iconDb.colCounts[4], xOff, yOff, MainCanvas.iconDb.colCounts[4], MainCanvas.iconDb.rowCounts[4]);
                return;
        }
        FileBrowserCanvas.drawPixels(MainCanvas.iconDb.data, MainCanvas.iconDb.starts[13], MainCanvas.iconDb.colCounts[13], xOff, yOff, MainCanvas.iconDb.colCounts[13], MainCanvas.iconDb.rowCounts[13]);
    }

    private static void drawPixels(int[] data, int offset, int scanLen, int xOff, int yOff, int Width, int Height)
    {
        // MIDP clips drawRGB to the screen, but the emulator's throws instead, so the part off
        // screen is cut here.
        int top = (yOff < 0) ? -yOff : 0;
        int left = (xOff < 0) ? -xOff : 0;
        Width = Math.min(Width, screenWidth - xOff) - left;
        Height = Math.min(Height, screenHeight - yOff) - top;
        if (Width > 0 && Height > 0) {
            // With alpha processing on, the top byte of each value sets its transparency.
            graphics.drawRGB(data, offset + top * scanLen + left, scanLen, xOff + left, yOff + top, Width, Height, true);
        }
    }

    /**
     * Fills a rectangle in MainCanvas.currentColor at the given alpha, drawn in tiles of colorCache,
     * so no pixel array of the full rectangle size is needed. Alpha is taken as 0 to 255;
     * drawFrame passes 124 and showMessage passes 175.
     */
    public static void drawColorBlock(int xOff, int yOff, int Width, int Height, int alpha)
    {
        // Alpha goes into the top byte of the ARGB value, so 124 draws roughly half transparent.
        int Color = MainCanvas.currentColor | alpha << 24;
        int fillIndex = 899;
        int slot = 5;
        // reuse a cached row that already holds this colour
        while (slot > 0) {
            // Scans slots 4 down to 0 and stops at the first whose first value equals the colour;
            // with no match, slot ends at 0.
            slot--;
            if (Color == FileBrowserCanvas.colorCache[slot * 900]) {
                break;
            }
        }
        if (Color != FileBrowserCanvas.colorCache[slot * 900]) {
            // On a miss, all 900 values of the next slot in turn are overwritten, so at most five
            // colours stay cached and the slot filled longest ago is replaced.
            FileBrowserCanvas.cacheSlot = (FileBrowserCanvas.cacheSlot < 4) ? (FileBrowserCanvas.cacheSlot + 1) : 0;
            slot = FileBrowserCanvas.cacheSlot;
            while (fillIndex >= 0) {
                FileBrowserCanvas.colorCache[FileBrowserCanvas.cacheSlot * 900 + fillIndex--] = Color;
            }
        }
        // draw in tiles of at most 900 pixels
        int chunkH = (Height < 900) ? Height : ((Width < 900) ? Width : 900);
        // Tiles are chunkW wide and chunkH high, with chunkW × chunkH ≤ 900. The tile width also
        // serves as the scan length, so each tile reads one uniform run of the row. Example: 200 ×
        // 30 gives 30 × 30 tiles, seven across with the last 20 wide; drawFrame's one-pixel-high
        // line gives a single tile up to 900 wide.
        int chunkW = 900 / chunkH;
        for (int x = 0; x < Width; x += chunkW) {
            for (int y = 0; y < Height; y += chunkH) {
                FileBrowserCanvas.drawPixels(FileBrowserCanvas.colorCache, slot * 900, Width - x > chunkW ? chunkW : Width - x, xOff + x, yOff + y,
                        Width - x > chunkW ? chunkW : Width - x, Height - y > chunkH ? chunkH : Height - y);
            }
        }
    }

    final void paintList()
    {
        if (this.listView == null) {
            return;
        }
        try {
            // The list area given to setViewport is the screen height less three rows, with one
            // row of itemHeight per item.
            this.listView.setViewport(FileBrowserCanvas.screenHeight - FileBrowserCanvas.itemHeight * 3, this.listView.canvas.items.size(), FileBrowserCanvas.itemHeight);
            // This is the screen y of row 0: the scroll offset moved down past two header rows.
            // Example: itemHeight 20 and cachedValue -100 give -60, so drawing starts at row 3.
            int visibleRange = this.listView.cachedValue + (FileBrowserCanvas.itemHeight << 1);
            // With no rows, a light grey placeholder is centred at the top of the list area
            // (anchor 17 is HCENTER | TOP), and the row loop draws nothing.
            if (this.listView.pageCount <= 0) {
                MainCanvas.setRgbFaded(200, 200, 200);
                FileBrowserCanvas.drawText("Пусто", FileBrowserCanvas.screenWidth / 2, FileBrowserCanvas.itemHeight << 1, 17);
            }
            // The selected row gets a light fill and an outline at its scrolled position.
            if (this.listView.currentPage >= 0) {
                MainCanvas.setColorFaded(13428991);
                FileBrowserCanvas.graphics.fillRect(0, visibleRange + this.listView.currentPage * FileBrowserCanvas.itemHeight, FileBrowserCanvas.screenWidth - 1, FileBrowserCanvas.itemHeight);
                MainCanvas.setColorFaded(10080767);
                FileBrowserCanvas.graphics.drawRect(0, visibleRange + this.listView.currentPage * FileBrowserCanvas.itemHeight, FileBrowserCanvas.screenWidth - 1, FileBrowserCanvas.itemHeight);
            }
            MainCanvas.setColorFaded(0);
            // The first drawn row is the one at the screen top, never below 0. endRow adds one
            // screen of rows plus one for a partly shown row and is capped at pageCount. Example:
            // screenHeight 320, itemHeight 20 and first row 3 draw up to row 19.
            int rawStartIndex = -visibleRange / FileBrowserCanvas.itemHeight;
            int row = rawStartIndex <= 0 ? 0 : rawStartIndex;
            int endRow = row + (FileBrowserCanvas.screenHeight / FileBrowserCanvas.itemHeight + 1);
            int jCount = (endRow >= this.listView.pageCount) ? this.listView.pageCount : endRow;
            for (; row < jCount; ++row) {
                // A row past the end of items ends the whole paint, so the scrollbar is skipped
                // too.
                if (row < 0 || row >= this.listView.canvas.items.size()) {
                    return;
                }
                MenuCommand entry = (MenuCommand)this.listView.canvas.items.elementAt(row);
                // imageIndex 0 marks an entry whose icon has not been looked up. It is set to the
                // hash of basePath + target, and the 16×16 pixels stored under that key are read
                // from resources.
                if (entry.imageIndex == 0) {
                    entry.imagePixels = MainCanvas.resources.readBlock(entry.imageIndex = RecordCache.hashOf(new StringBuffer().append(this.listView.canvas.basePath).append(entry.target).toString()));
                }
                // File type is detected in the same lazy way, only while fileType is not positive.
                if (entry.fileType <= 0) {
                    entry.detectFileType();
                }
                // A loaded image takes priority over the typeCode icon; both are centred in the
                // row at itemHeight / 2 − 8.
                if (entry.imagePixels != null) {
                    FileBrowserCanvas.drawPixels(entry.imagePixels, 0, 16, 0, visibleRange + row * FileBrowserCanvas.itemHeight + (FileBrowserCanvas.itemHeight / 2 - 8), 16, 16);
                } else {
                    FileBrowserCanvas.drawIcon(entry.typeCode, 0, visibleRange + row * FileBrowserCanvas.itemHeight + (FileBrowserCanvas.itemHeight / 2 - 8));
                }
                // Entries with a size get a bar from x 40 across the row, filled in proportion to
                // modifiedTime / sizeBytes.
                if (entry.sizeBytes > 0L) {
                    this.listView.canvas.drawProgressBar(40, visibleRange + 2 + row * FileBrowserCanvas.itemHeight, FileBrowserCanvas.screenWidth - 42, entry.modifiedTime, entry.sizeBytes, false);
                }
                // An entry with an edit field paints the field in place of its name, indented 17
                // pixels only when it has a type icon.
                if (entry.screen == null) {
                    FileBrowserCanvas.drawText(entry.name, 17, visibleRange + row * FileBrowserCanvas.itemHeight, 0);
                } else {
                    entry.screen.paintField(entry.typeCode > 0 ? 17 : 0, visibleRange + row * FileBrowserCanvas.itemHeight - 1, FileBrowserCanvas.screenWidth - FileBrowserCanvas.itemHeight - (entry.typeCode > 0 ? 17 : 0));
                }
                // an edited name is applied by renaming the file
                if (!MainCanvas.paused && entry.screen != null) {
                    try {
                        this.listView.canvas.activeView = this.listView;
                        // Mode 3 is Connector.READ_WRITE. The connection is closed in finally even
                        // when rename throws, and name and target change only after rename
                        // returns.
                        FileConnection fc = (FileConnection)Connector.open(new StringBuffer("file://").append(this.listView.canvas.basePath).append(entry.target).toString(), 3);
                        try {
                            fc.rename(entry.screen.text.toString());
                        } finally {
                            fc.close();
                        }
                        entry.name = entry.target = entry.screen.text.toString();
                        entry.detectFileType();
                    } catch (Throwable ioe) {
                        FileBrowserCanvas.describeError(ioe);
                    }
                }
                // Dropping the field right after the rename applies each edit once. While paused,
                // the field is kept and painted but neither renamed nor cleared.
                if (!MainCanvas.paused) {
                    entry.screen = null;
                }
            }
            if (this.listView.currentPage >= 0 && MainCanvas.time < this.listView.canvas.deadline) {
                // The scrollbar moves one itemHeight per row and takes pageCount − 1 as its last
                // position.
                FileBrowserCanvas.drawProgressBars(FileBrowserCanvas.itemHeight, this.listView.currentPage, this.listView.pageCount - 1, false, 0, 0, 0);
            }
        } catch (Exception err) {
            FileBrowserCanvas.describeError(err);
        }
    }

    static {
        FileBrowserCanvas.animFrame = 0;
        FileBrowserCanvas.nextAnimTime = 0L;
        FileBrowserCanvas.drawCount = 0;
        FileBrowserCanvas.cacheSlot = 0;
        // Five rows of 900 values, all starting at 0.
        FileBrowserCanvas.colorCache = new int[4500];
    }
}
