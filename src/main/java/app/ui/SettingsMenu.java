/*
 * Builds the settings screen and keeps it in step with a 50-byte settings record. The constructor
 * loads the record from AppMidlet.storage, falls back to built-in defaults when the length or the
 * two marker bytes don't match, and adds one OptionsMenu row per setting, seeded from that
 * setting's byte. It then adds two read-only information rows. applyChanges walks the rows in
 * order, pushes each row's value into the shared fields (windowColor, fontSize,
 * MessageToast.enabled and others) and writes it back into settingsData at the row's index. The
 * constructor calls applyChanges once, so the stored values take effect before the screen is
 * shown.
 */
package app.ui;

/**
 * Settings screen. Reads the stored settings bytes (the defaults when they are not valid)
 * and shows the user's settings in an OptionsMenu.
 */
public final class SettingsMenu extends BaseScreen {
    /**
     * Static, so other code sees the same bytes; each setting lives at its own index, and bytes 0
     * and 1 are the markers checked on load. Toggles are stored as 0 or 1. Range values are stored
     * as a raw byte and read back with & 255, so values up to 255 survive the signed type: for
     * example -106 reads back as 150.
     */
    public static byte[] settingsData;
    OptionsMenu menu;
    private String version;
    /**
     * Static cache where 0 means not yet known, so the lookup below runs again on each
     * construction until a listed colour count has matched.
     */
    private static int colorDepth;

    public SettingsMenu() {
        super(new FileBrowserCanvas());
        this.version = AppMidlet.instance.getAppProperty("MIDlet-Version");
        this.canvas.busy = true;
        settingsData = new byte[50];
        // storage.read fills the array in place; the check below then decides whether its contents
        // are usable or are replaced.
        AppMidlet.storage.read(settingsData);
        if (settingsData != null) {
            // a wrong length or marker byte resets the settings to the defaults
            if (settingsData.length != 50 || settingsData[0] != 45 || settingsData[1] != 2) {
                // A fresh array leaves every index not set below at 0. In the expressions,
                // (10+10-20) is 0, (0+1) is 1, (10+10) is 20, (100+27) is 127 and (110+10) is 120.
                // The markers are written too, so a saved copy passes the check on the next load.
                settingsData = new byte[50];
                settingsData[1] = 2;
                settingsData[0] = 45;
                settingsData[4] = 0;
                settingsData[2] = 36;
                settingsData[3] = 1;
                settingsData[8] = 90;
                settingsData[5] = (byte)(10+10);
                settingsData[9] = (byte)(100+27);
                settingsData[12] = (byte)(0+1);
                settingsData[13] = (byte)(10+10-20);
                settingsData[6] = (byte)(110+10);
                settingsData[7] = (byte)(10+10-20);
                settingsData[17] = (byte)(0+1);
                settingsData[18] = (byte)(10+10-20);
                settingsData[19] = (byte)(10+10-20);
                settingsData[20] = (byte)(10+10);
                settingsData[21] = (byte)(0+1);
                settingsData[22] = (byte)(10+10-20);
                settingsData[15] = (byte)(10+10-20);
                settingsData[10] = 0;
                settingsData[24] = (byte)(0+1);
                settingsData[25] = -106;
                settingsData[26] = -106;
                settingsData[27] = (byte)(10+10);
                settingsData[28] = (byte)(10+10-20);
            }
        }

        this.menu = new OptionsMenu(this.canvas);
        // The same title string is used as both the base path and the current path.
        this.canvas.basePath = "\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438";
        this.canvas.setPath("\u041d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438");
        this.canvas.messageType = 22;
        this.canvas.commandBar.addItem("\u0421\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c/", 90);
        // applyChanges switches on fileType using the same numbers as the first argument here, and
        // writes settingsData at that index, so the two must stay matched. Rows with 2 as the
        // second argument carry a start value read from the byte, sitting between the two numbers
        // beside it: with defaults this gives 70, 120, 127 for index 6. Rows with 1 take their
        // boolean from the byte.
        this.menu.addItem(6, 2, false, 70, settingsData[6] & 255, 127, "\u0421\u043a\u043e\u0440\u043e\u0441\u0442\u044c GPU", null, 1);
        (this.menu.addItem(2, 3, false, 0, settingsData[2] & 255, 65, "\u0426\u0432\u0435\u0442 \u043e\u043a\u043d\u0430", null, 1)).offsets = MainCanvas.gradientColors;
        this.menu.addItem(4, 1, settingsData[4] != 0, 0, 0, 0, "\u0421\u043a\u0440\u044b\u0442\u044b\u0435 \u0444\u0430\u0439\u043b\u044b", null, 1);
        this.menu.addItem(8, 2, false, 40, settingsData[8] & 255, 110, "\u041d\u0430\u0441\u044b\u0449\u0435\u043d\u043e\u0441\u0442\u044c \u0446\u0432\u0435\u0442\u0430", null, 1);
        // Both alpha defaults are the byte -106, which & 255 turns into 150.
        this.menu.addItem(25, 2, false, 60, settingsData[25] & 255, 255, "\u0410\u043b\u044c\u0444\u0430 \u0432\u0435\u0440\u0445\u043d\u0435\u0433\u043e \u0431\u0430\u0440\u0430", null, 1);
        this.menu.addItem(26, 2, false, 60, settingsData[26] & 255, 255, "\u0410\u043b\u044c\u0444\u0430 \u043d\u0438\u0436\u043d\u0435\u0433\u043e \u0431\u0430\u0440\u0430", null, 1);
        this.menu.addItem(27, 2, false, 5, settingsData[27] & 255, 40, "\u0428\u0438\u0440\u0438\u043d\u0430 \u0441\u043a\u0440\u043e\u043b\u043b\u0431\u0430\u0440\u0430", null, 1);
        this.menu.addItem(7, 1, settingsData[7] != 0, 0, 0, 0, "\u0423\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u0438\u0435 \u043a\u043b\u0430\u0432\u0438\u0430\u0442\u0443\u0440\u043e\u0439", null, 1);
        this.menu.addItem(5, 2, false, 18, settingsData[5] & 255, 30, "\u0420\u0430\u0437\u043c\u0435\u0440 \u044d\u043b\u0435\u043c\u0435\u043d\u0442\u043e\u0432*", null, 1);
        this.menu.addItem(15, 2, false, 0, settingsData[15] & 255, 2, "\u0420\u0430\u0437\u043c\u0435\u0440 \u0448\u0440\u0438\u0444\u0442\u043e\u0432*", null, 1);
        this.menu.addItem(24, 1, settingsData[24] != 0, 0, 0, 0, "\u0410\u043d\u0438\u043c\u0430\u0446\u0438\u044f", null, 1);
        // The toggle comes from byte 10 while the value comes from byte 9; case 9 of applyChanges
        // writes both bytes back.
        this.menu.addItem(9, 2, settingsData[10] != 0, 10, settingsData[9] & 255, 127, "\u042f\u0440\u043a\u043e\u0441\u0442\u044c", null, 1);
        this.menu.addItem(28, 1, settingsData[28] != 0, 0, 0, 0, "\u041d\u0430\u0437\u0430\u0434 \u043a\u0430\u043a 'C'", null, 1);
        this.menu.addItem(12, 1, settingsData[12] != 0, 0, 0, 0, "\u041f\u0440\u043e\u0433\u0440\u0430\u043c\u043c\u043d\u043e\u0435 \u0447\u0442\u0435\u043d\u0438\u0435 \u0442\u0435\u0433\u043e\u0432", null, 1);
        this.menu.addItem(13, 1, settingsData[13] != 0, 0, 0, 0, "\u041f\u043e\u0441\u0442\u043e\u044f\u043d\u043d\u0430\u044f \u043f\u043e\u0434\u0441\u0432\u0435\u0442\u043a\u0430", null, 1);
        this.menu.addItem(17, 1, settingsData[17] != 0, 0, 0, 0, "\u041e\u0442\u043e\u0431\u0440. \u0443\u0432\u0435\u0434\u043e\u043c\u043b\u0435\u043d\u0438\u044f", null, 1);
        // The toggle comes from byte 21 and the value from byte 20, and case 21 of applyChanges
        // writes both back.
        this.menu.addItem(21, 1, settingsData[21] != 0, 1, settingsData[20] & 255, 255, "\u041a\u0435\u0448 \u0438\u043a\u043e\u043d\u043e\u043a", null, 1);
        StringBuffer sb = new StringBuffer("\u0413\u043b\u0443\u0431\u0438\u043d\u0430 \u0446\u0432\u0435\u0442\u0430 ");
        // Maps an exact colour count to bits: for example, 65536 gives 16. A monochrome display or
        // an unlisted count leaves 0, so the row then shows 0.
        if (colorDepth == 0) {
            long x = AppMidlet.instance.display.numColors();
            if (!AppMidlet.instance.display.isColor()) colorDepth = 0;
            if (x == 256L) colorDepth = 8;
            if (x == 4096L) colorDepth = 12;
            if (x == 65536L) colorDepth = 16;
            if (x == 262144L) colorDepth = 18;
            if (x == 16777216L) colorDepth = 24;
            if (x == 4294967296L) colorDepth = 32;
        }
        // Both information rows use index 0, which has no case in applyChanges, so the switch
        // skips them.
        this.menu.addItem(0, 0, false, 0, 0, 0, sb.append(colorDepth).append("-\u0431\u0438\u0442").toString(), null, 0);
        this.menu.addItem(0, 0, false, 0, 0, 0,
            new StringBuffer().append(MainCanvas.enabled ? "\u0422\u0435\u0441\u0442\u043e\u0432\u0430\u044f \u0432\u0435\u0440\u0441\u0438\u044f: " : "\u0412\u0435\u0440\u0441\u0438\u044f \u043f\u0440\u043e\u0433\u0440\u0430\u043c\u043c\u044b ").append(this.version).toString(),
            null, 0);
        // Runs once after every row exists, so each stored byte reaches its shared field; each
        // byte already equals its row, so no relayout or font rebuild happens here.
        applyChanges();
        // The font must be built here because case 15 rebuilds it only when the byte changes,
        // which is never true on this first pass. The shift picks every other entry: fontSize 2
        // gives fonts[4].
        font = new FontWidthCache(fonts[fontSize << 1]);
    }

    /**
     * Reads each row's value, applies it to the shared settings and writes it back to settingsData.
     * A change of the element size calls MainCanvas.updateLayout() to lay the screen out again.
     */
    final void applyChanges() {
        // Rows are handled in the order they were added, and that order matters. The colour row
        // (2) resets windowColor before the saturation row (8) shifts it in the same pass;
        // otherwise each pass would shift an already shifted colour. The element-size row (5) also
        // runs before the font-size row (15), which can overwrite itemHeight.
        int i = 0;
        while (i < this.menu.itemCount) {
            MenuCommand menuItem;
            switch ((menuItem = (MenuCommand) this.menu.items.elementAt(i)).fileType) {
                case 2: // 0x02
                    // The row's value is an index into the colour table the constructor attached
                    // to this row.
                    windowColor = menuItem.offsets[menuItem.sizeHint];
                    if (settingsData[menuItem.fileType] != (byte) menuItem.sizeHint) {
                        settingsData[menuItem.fileType] = (byte) menuItem.sizeHint;
                        break;
                    }
                    break;
                case 4: // 0x04
                    showHidden = menuItem.selected;
                    // (10+10-20+1) is 1 and (10+10-20) is 0, so toggles are stored as 1 or 0.
                    if (settingsData[menuItem.fileType] != (menuItem.selected ? (byte)(10+10-20+1) : (byte)(10+10-20))) {
                        settingsData[menuItem.fileType] = menuItem.selected ? (byte)(10+10-20+1) : (byte)(10+10-20);
                        break;
                    }
                    break;
                case 5: // 0x05
                    itemHeight = (byte) menuItem.sizeHint;
                    if (settingsData[menuItem.fileType] != (byte) menuItem.sizeHint) {
                        settingsData[menuItem.fileType] = (byte) menuItem.sizeHint;
                        // The layout is redone only when the stored byte changes, so the
                        // constructor's first pass leaves the layout alone.
                        MainCanvas.updateLayout();
                        break;
                    }
                    break;
                case 6: // 0x06
                    // A higher slider value gives a shorter frame interval. The FPS note shows
                    // MainCanvas.fps as it stands at this call.
                    frameInterval = (int) (menuItem.sizeBytes - (long) menuItem.sizeHint);
                    menuItem.comment = new StringBuffer().append("FPS: ").append(MainCanvas.fps).toString();
                    if (settingsData[menuItem.fileType] != (byte) menuItem.sizeHint) {
                        settingsData[menuItem.fileType] = (byte) menuItem.sizeHint;
                        break;
                    }
                    break;
                case 7: // 0x07
                    keypadControl = menuItem.selected;
                    if (settingsData[menuItem.fileType] != (menuItem.selected ? (byte)(10+10-20+1) : (byte)(10+10-20))) {
                        settingsData[menuItem.fileType] = menuItem.selected ? (byte)(10+10-20+1) : (byte)(10+10-20);
                        break;
                    }
                    break;
                case 8: // 0x08
                    if (settingsData[menuItem.fileType] != (byte) menuItem.sizeHint) {
                        settingsData[menuItem.fileType] = (byte) menuItem.sizeHint;
                    }
                    // shifts each window colour channel by the percentage, within 0..255
                    int color = windowColor;
                    // Worked numbers: a value of 90 gives 255 - 22950/100 = 26, then 11, so each
                    // channel brightens by 11. A value of 110 gives 255 - 280 - 15 = -40, so each
                    // channel darkens. Each sum is clamped to 0..255 before the channels are
                    // packed again.
                    int v = 255 - menuItem.sizeHint * 255 / 100;
                    v -= 15;
                    int red   = color >> 16 & 255;
                    int green = color >> 8 & 255;
                    int blue  = color & 255;
                    windowColor = (red + v > 255 ? 255 : red + v < 0 ? 0 : red + v) << 16
                            | (green + v > 255 ? 255 : green + v < 0 ? 0 : green + v) << 8
                            | (blue + v > 255 ? 255 : blue + v < 0 ? 0 : blue + v);
                    break;
                case 9: // 0x09
                    // Both operands are masked to 0..255 before the subtraction.
                    dimming = (int) ((255 & menuItem.sizeBytes) - (255 & menuItem.sizeHint));
                    if (settingsData[9] != (byte) menuItem.sizeHint) {
                        settingsData[9] = (byte) menuItem.sizeHint;
                    }
                    // Byte 10 holds this row's toggle, separately from the value in byte 9.
                    if (settingsData[10] != (byte) (menuItem.selected ? (0+1) : (0+0+1-1))) {
                        settingsData[10] = menuItem.selected ? (byte)(0+1) : 0;
                    }
                    break;
                case 12: // 0x0c
                    readTags = menuItem.selected;
                    if (settingsData[menuItem.fileType] != (menuItem.selected ? (0+1) : 0)) {
                        settingsData[menuItem.fileType] = menuItem.selected ? (0+1) : (byte)(0+0+1-1);
                        break;
                    }
                    break;
                case 13: // 0x0d
                    constantBacklight = menuItem.selected;
                    if (settingsData[menuItem.fileType] != (menuItem.selected ? (0+1) : (byte)(0+0+1-1))) {
                        settingsData[menuItem.fileType] = menuItem.selected ? (byte)(0+1) : 0;
                        break;
                    }
                    break;
                case 14: // 0x0e
                    if (settingsData[menuItem.fileType] != (menuItem.selected ? (byte)(0+1) : (byte)(0+0+1-1))) {
                        settingsData[menuItem.fileType] = menuItem.selected ? (byte)(0+1) : 0;
                        break;
                    }
                    break;
                case 15: // 0x0f
                    fontSize = menuItem.sizeHint;
                    if (settingsData[menuItem.fileType] != (byte) menuItem.sizeHint) {
                        settingsData[menuItem.fileType] = (byte) menuItem.sizeHint;
                        // A new font size resets margin and itemHeight to the font's height, with
                        // a floor of 18: a 14-pixel font gives 18 and a 22-pixel font gives 22.
                        // This replaces the element-size value set earlier in the same pass.
                        margin = itemHeight = fonts[fontSize << 1].getHeight() >= 18 ? (byte) fonts[fontSize << 1].getHeight() : (byte) 18;
                        font = new FontWidthCache(fonts[fontSize << 1]);
                        break;
                    }
                    break;
                case 17: // 0x11
                    // Sets the static flag on MessageToast directly, so the change applies to
                    // every later toast.
                    MessageToast.enabled = menuItem.selected;
                    if (settingsData[menuItem.fileType] != (menuItem.selected ? (0+1) : 0)) {
                        settingsData[menuItem.fileType] = menuItem.selected ? (0+1) : (byte)(0+0+1-1);
                        break;
                    }
                    break;
                case 19: // 0x13
                    if (settingsData[menuItem.fileType] != (menuItem.selected ? (0+1) : (byte)(0+0+1-1))) {
                        settingsData[menuItem.fileType] = menuItem.selected ? (byte)(0+1) : 0;
                        break;
                    }
                    break;
                case 21: // 0x15
                    // Writes both the toggle (byte 21) and the value (byte 20), matching how the
                    // constructor seeded this row.
                    RecordCache.enabled = menuItem.selected;
                    if (settingsData[21] != (menuItem.selected ? (0+1) : (byte)(0+0+1-1))) {
                        settingsData[21] = menuItem.selected ? (byte)(0+1) : 0;
                    }
                    if (settingsData[20] != (byte) menuItem.sizeHint) {
                        settingsData[20] = (byte) menuItem.sizeHint;
                    }
                    break;
                case 22: // 0x16
                    // A value outside 0..2 updates readMode but leaves the row's comment text
                    // unchanged.
                    ZipLoader.readMode = 255 & menuItem.sizeHint;
                    if (settingsData[22] != (byte) menuItem.sizeHint) {
                        settingsData[22] = (byte) menuItem.sizeHint;
                    }
                    switch (ZipLoader.readMode) {
                        case 0:
                            menuItem.comment = "\u0411\u044b\u0441\u0442\u0440\u043e\u0435 \u0447\u0442\u0435\u043d\u0438\u0435";
                            break;
                        case 1:
                            menuItem.comment = "\u0420\u0430\u0441\u0448\u0438\u0440\u0435\u043d\u043d\u043e\u0435 \u0447\u0442\u0435\u043d\u0438\u0435";
                            break;
                        case 2:
                            menuItem.comment = "Smart\u2122 \u043f\u043e\u0438\u0441\u043a";
                            break;
                    }
                    break;
                // Animation toggle
                case 24: {
                    MenuCommand cmd = menuItem;
                    animation = cmd.selected;
                    if (settingsData[cmd.fileType] != (cmd.selected ? (0+1) : (byte)(0+0+1-1))) {
                        settingsData[cmd.fileType] = cmd.selected ? (byte)(0+1) : 0;
                    }
                    break;
                }
                // Top bar alpha
                case 25: {
                    MenuCommand cmd = menuItem;
                    if (settingsData[cmd.fileType] != (byte) cmd.sizeHint) {
                        settingsData[cmd.fileType] = (byte) cmd.sizeHint;
                    }
                    // Masked so the stored signed byte becomes 0..255 again.
                    topBarAlpha = 255 & cmd.sizeHint;
                    break;
                }
                // Bottom bar alpha
                case 26: {
                    MenuCommand cmd = menuItem;
                    if (settingsData[cmd.fileType] != (byte) cmd.sizeHint) {
                        settingsData[cmd.fileType] = (byte) cmd.sizeHint;
                    }
                    bottomBarAlpha = 255 & cmd.sizeHint;
                    break;
                }
                // Scroll bar width
                case 27: {
                    MenuCommand cmd = menuItem;
                    if (settingsData[cmd.fileType] != (byte) cmd.sizeHint) {
                        settingsData[cmd.fileType] = (byte) cmd.sizeHint;
                    }
                    scrollbarWidth = 255 & cmd.sizeHint;
                    break;
                }
                // Back key behavior
                case 28: {
                    MenuCommand cmd = menuItem;
                    backAsClear = cmd.selected;
                    if (settingsData[cmd.fileType] != (cmd.selected ? (0+1) : (byte)(0+0+1-1))) {
                        settingsData[cmd.fileType] = cmd.selected ? (byte)(0+1) : 0;
                    }
                    break;
                }
                // Rows whose index has no case, such as the information rows, change nothing.
                default:
                    break;
            }
            i++;
        }
    }
}
