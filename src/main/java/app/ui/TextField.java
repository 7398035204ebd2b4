/*
 * Single-line text box with keypad entry. A digit key inserts the first character of its keyMap
 * row, and repeat presses within 756 ms replace that character with the row's next one. Other keys
 * delete, move the caret, switch keyMap halves or insert a character directly. Only mode 1 fields
 * toggle into editing, which also sets MainCanvas.paused so the owning view stops handling keys.
 * setCaret keeps caretIndex and its pixel offset viewOffset together, and paintField scrolls the
 * text so that offset stays inside the box.
 */
package app.ui;

public final class TextField extends BaseScreen implements InputHandler {
    /**
     * Rows 0 to 9 serve language 0 and rows 10 to 19 language 1. Row 10*languageIndex + digit
     * lists the characters that digit cycles through.
     */
    private static char[][] keyMap = new char[][] { { 32, 48 }, { 46, 44, 58, 34, 40, 41, 49 }, { 'a', 'b', 'c', 50 }, { 'd', 'e', 'f', 51 }, { 'g', 'h', 'i', 52 }, { 'j', 'k', 'l', 53 }, { 'm', 'n', 'o', 54 }, { 'p', 'q', 'r', 's', 55 }, { 't', 'u', 'v', 56 }, { 'w', 'x', 'y', 'z', 57 }, { 32, 48 }, { 46, 44, 47, 58, 34, 40, 41, 49 }, { 1072, 1073, 1074, 1075, 50 }, { 1076, 1077, 1105, 1078, 1079, 51 }, { 1080, 1081, 1082, 1083, 52 }, { 1084, 1085, 1086, 1087, 53 }, { 1088, 1089, 1090, 1091, 54 }, { 1092, 1093, 1094, 1095, 55 }, { 1096, 1097, 1098, 1099, 56 }, { 1100, 1101, 1102, 1103, 57 } };
    private static String[] languages = new String[] { "EN", "RU" };
    /**
     * Static, so every field shares the language choice.
     */
    private static int languageIndex = 0;

    public byte mode;

    /**
     * Horizontal text shift in pixels, set by paintField to keep the caret inside the box.
     */
    private int scrollX;

    public boolean editing = false;
    public StringBuffer text;

    /**
     * Key code of the last digit pressed, used to tell a repeat press from a new one.
     */
    private int lastKey;

    /**
     * The caret is drawn only once time passes this. paintField pushes it 385 ms ahead to hide the
     * caret, which makes the blink. Shared by all fields.
     */
    private static long caretBlinkDeadline;
    private static long lastBlinkTime;

    private int caretIndex;

    /**
     * End of the multi-tap window, shared by all fields. Delete and caret keys reset it to 0, so
     * the next digit starts a new character.
     */
    private static long repeatDeadline;
    /**
     * Position within the current keyMap row.
     */
    private int cycleIndex = 0;

    /**
     * 1 makes measureLength count non-ASCII characters as longer; other values count every
     * character as 1.
     */
    private int widthMode = 1;
    /**
     * Upper bound on the measured length and on the caret index.
     */
    private int maxLength;
    /**
     * Pixel width of the text before the caret.
     */
    private int viewOffset;

    public TextField(FileBrowserCanvas canvas, int mode, String value, int maxLength, int widthMode) {
        super(canvas);
        this.mode = (byte) mode;
        this.scrollX = 0;
        this.text = new StringBuffer(value);
        this.widthMode = widthMode;
        // maxLength is still 0 during this call, so setCaret accepts only 0 here; otherwise the
        // caret keeps its default 0.
        this.setCaret(value.length() > maxLength ? maxLength : value.length() - 1);
        this.maxLength = maxLength;
    }

    public final void paintField(int x, int y, int width) {
        try {
            int maxWidth = width;
            // Keeps the caret inside the box: left of x it moves to the left edge, and past x +
            // width - 3 it is pulled back. E.g. x 10, width 100, viewOffset 150 and scrollX 0 give
            // scrollX -63.
            if (this.viewOffset + x + this.scrollX < x) {
                this.scrollX = -this.viewOffset;
            }

            if (this.viewOffset + x + this.scrollX > x + maxWidth - 3) {
                this.scrollX = -(this.viewOffset + x - (maxWidth - 3));
            }

            if (this.mode == 1) {
                MainCanvas.setRgbFaded(120, 120, 120);
            } else {
                MainCanvas.setRgbFaded(217, 217, 217);
            }

            if (width <= 0) {
                // no fixed width: size the box to the text
                FontWidthCache measureFont = font;
                StringBuffer buffer = this.text;
                int length = buffer.length();
                int textWidth = 0;
                for (int index = 0; index < length; ++index) {
                    textWidth += measureFont.charWidth(buffer.charAt(index));
                }

                width = textWidth + 6 + this.scrollX;
            }

            if (maxWidth > 0 && width > maxWidth) {
                width = maxWidth;
            }

            graphics.drawRect(x, y + 3, width, itemHeight - 4);
            if (this.editing) {
                MainCanvas.setRgbFaded(255, 255, 255);
                graphics.fillRect(x + 1, y + 4, width - 1, itemHeight - 5);
                MainCanvas.setRgbFaded(208, 208, 208);
                graphics.drawLine(x + 1, y + 4, x + width - 1, y + 4);
                graphics.drawLine(x + 1, y + 4, x + 1, y + itemHeight - 2);
            }

            MainCanvas.setRgbFaded(181, 211, 255);
            // While a multi-tap character is still open, this shades the character just before the
            // caret.
            if (this.caretIndex > 0 & this.editing & MainCanvas.time < repeatDeadline) {
                int charWidth = font.charWidth(this.text.charAt(this.caretIndex - 1));
                graphics.fillRect(3 + this.viewOffset + x + this.scrollX - charWidth, y + 4, charWidth, itemHeight - 5);
            }

            if (this.mode == 1) {
                MainCanvas.setColorFaded(0);
            } else {
                MainCanvas.setRgbFaded(150, 150, 150);
            }

            // The caret shows only after caretBlinkDeadline. Once it has shown for over 385 ms
            // with no key held, the deadline moves 385 ms ahead and the caret hides for that long.
            if (this.editing && (lastBlinkTime = MainCanvas.time) > caretBlinkDeadline) {
                graphics.fillRect(3 + this.viewOffset + x + this.scrollX, y + 4, 1, itemHeight - 5);
                if (lastBlinkTime > caretBlinkDeadline + 385L & keyCode == 0) {
                    caretBlinkDeadline = MainCanvas.time + 385L;
                }
            }

            if (this.editing) {
                // Reports drawing as unfinished, as Smoother does while moving, and draws the
                // active language label.
                FileBrowserCanvas.bumpDrawCount(false);
                FileBrowserCanvas.drawLabel(languages[languageIndex], screenWidth - 4, (itemHeight << 1) + 6, 24);
            }

            // Clips the text to the box, then restores the full-screen clip for later drawing.
            graphics.setClip(x + 3, itemHeight << 1, width - 4, screenHeight - itemHeight);
            graphics.setFont(fonts[fontSize << 1]);
            FileBrowserCanvas.drawText((new StringBuffer()).append(this.text.toString()).toString(), x + 3 + this.scrollX, y + 3, 0);
            graphics.setClip(0, 0, screenWidth, screenHeight);
        } catch (Throwable error) {
        }

    }

    public final void paintAt(int x, int y, int width) {
        // Draws the field 3*itemHeight - 3 below the given y.
        this.paintField(x, y + (itemHeight << 1) + itemHeight - 3, width);
    }

    public final void handleScroll(int action) {
    }

    public final void handleKey() {
        if ((state == 0 || state > 10) && this.editing) {
            if (keyCode >= 48 & keyCode <= 57) {
                // repeated presses of the same digit cycle through its letters
                if (MainCanvas.time <= repeatDeadline && this.lastKey == keyCode) {
                    // Cycling edits the character before the caret, so nothing happens with the
                    // caret at 0.
                    if (this.caretIndex > 0) {
                        if (this.cycleIndex < keyMap[10 * languageIndex + keyCode - 48].length - 1) {
                            ++this.cycleIndex;
                        } else {
                            this.cycleIndex = 0;
                        }

                        char next = keyMap[10 * languageIndex + keyCode - 48][this.cycleIndex];
                        this.text.setCharAt(this.caretIndex - 1, next);
                        this.setCaret(this.caretIndex);
                        repeatDeadline = MainCanvas.time + 756L;
                    }
                } else {
                    char[] letters = keyMap[10 * languageIndex + (this.lastKey = keyCode) - 48];
                    this.cycleIndex = 0;
                    // Opens the multi-tap window only if the character fit within maxLength.
                    if (this.insertChar(letters[0])) {
                        repeatDeadline = MainCanvas.time + 756L;
                    }
                }
            } else if (backAsClear && keyCode == -7 || keyCode == -8) {
                // Reached for -8 always, and for -7 only when backAsClear is set, because && binds
                // tighter than ||.
                if (this.caretIndex > 0 && this.text.length() > 0) {
                    this.text.deleteCharAt(this.caretIndex - 1);
                    this.setCaret(this.caretIndex - 1);
                }

                repeatDeadline = 0L;
            } else if (keyCode == -3) {
                // setCaret ignores targets outside the text, so the caret stops at either end.
                this.setCaret(this.caretIndex - 1);
                repeatDeadline = 0L;
            } else if (keyCode == -4) {
                this.setCaret(this.caretIndex + 1);
                repeatDeadline = 0L;
            } else if (keyCode == 35) {
                // Switches between language 0 and 1.
                languageIndex = languageIndex > 0 ? 0 : languageIndex + 1;
            } else if (keyCode >= 65 & keyCode <= 90) {
                // Printable key codes are inserted as they are: A–Z, a–z, 1040–1103, 32–47 and
                // 58–64.
                this.insertChar((char) keyCode);
            } else if (keyCode >= 97 & keyCode <= 122) {
                this.insertChar((char) keyCode);
            } else if (keyCode >= 1072 & keyCode <= 1103) {
                this.insertChar((char) keyCode);
            } else if (keyCode >= 1040 & keyCode <= 1071) {
                this.insertChar((char) keyCode);
            } else if (keyCode >= 32 & keyCode <= 47) {
                this.insertChar((char) keyCode);
            } else if (keyCode >= 58 & keyCode <= 64) {
                this.insertChar((char) keyCode);
            }
        }

        // Outside the editing check: key -5 in state 0 toggles editing on mode 1 fields, mirrors
        // the flag into MainCanvas.paused and moves the caret to the end.
        if (keyCode == -5 & state == 0 & this.mode == 1) {
            MainCanvas.paused = this.editing = !this.editing;
            this.setCaret(this.text.length());
        }

    }

    private int measureLength(String text) {
        int length;
        // E.g. with widthMode 1, "aé" measures 3, and a character above 2048 adds 2.
        int index = length = text.length();
        if (this.widthMode == 1) {
            // counts extra UTF-8 bytes of non-ASCII characters
            while (index > 0) {
                --index;
                char ch;
                if ((ch = text.charAt(index)) > 2048) {
                    ++length;
                }

                if (ch > 127) {
                    ++length;
                }
            }
        }

        return length;
    }

    /**
     * Targets below 0, or above the text length or maxLength, are ignored. Otherwise viewOffset
     * becomes the summed font widths of the characters before the caret.
     */
    private void setCaret(int newCaret) {
        if (newCaret >= 0 && newCaret <= this.text.length() && newCaret <= this.maxLength) {
            FontWidthCache measureFont = font;
            StringBuffer buffer = this.text;
            this.caretIndex = newCaret;
            int count = buffer.length() < newCaret ? buffer.length() : newCaret;
            int width = 0;

            for (int index = 0; index < count; ++index) {
                width += measureFont.charWidth(buffer.charAt(index));
            }

            this.viewOffset = width;
        }
    }

    private boolean insertChar(char ch) {
        // Measures the text with the character appended, so the insert position does not matter.
        // E.g. maxLength 3 and widthMode 1 reject 'é' after "ab" (measure 4); a rejection returns
        // false and leaves the text unchanged.
        if (this.measureLength((new StringBuffer()).append(this.text).append(ch).toString()) > this.maxLength) {
            return false;
        }

        this.text.insert(this.caretIndex, ch);
        this.setCaret(this.caretIndex + 1);
        return true;
    }
}
