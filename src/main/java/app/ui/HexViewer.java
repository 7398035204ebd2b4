/*
 * Shows the current session's file as a hex dump beside a text column, and lets the user move a
 * cursor, nudge byte values up or down and delete bytes in memory. The constructor sizes the
 * layout, makes itself the canvas's active view and starts run on a new thread, which copies the
 * whole file into data. Until that copy finishes, data is null and paint draws nothing. handleKey
 * moves the cursor and edits data, marks and selectionStart, and paint reads these fields to draw
 * the dump and the lower panel.
 */
package app.ui;

final class HexViewer extends BaseScreen implements InputHandler, Runnable {
	FileOpener source;
	MemoryStream data;

	/**
	 * One flag byte per data offset; handleKey sets it to 1 for each byte it changes, and paint
	 * tints those cells.
	 */
	MemoryStream marks;
	/**
	 * rowsPerColumn is the number of bytes per screen row: each byte needs three character cells
	 * in the hex area (two digits and a slash) and two in the text area, hence columns / 5. With a
	 * 240-pixel screen and charWidth 6, columns is 40 and a row holds 8 bytes.
	 */
	private int columns, rowsPerColumn;

	/**
	 * Stays -1 until the first delete; when above zero, paint tints every byte at or after it.
	 */
	int selectionStart = -1;
	/**
	 * offset is the cursor's byte index into data; firstRow is the index of the dump row drawn at
	 * the top.
	 */
	private int offset = 0, firstRow;
	/**
	 * Width of 'H' in fonts[0], taken as the width of every character cell.
	 */
	private static byte charWidth = (byte) fonts[0].charWidth('H');
	private int visibleRows;
	HexViewer (FileBrowserCanvas canvas) {
		super(canvas);
		columns = screenWidth / charWidth;
		visibleRows = FileBrowserCanvas.visibleRows - 2;
		rowsPerColumn = columns / 5;
		offset = firstRow = 0;
		marks = new MemoryStream();
		canvas.commandBar.addItem("Сохранить", 63);
		canvas.activeView = this;
		// From here on paint may be called before run has filled data.
		new Thread(this).start();
	}
public final void run() {
	try {
 		if (canvas.session != null && canvas.session.reader != null) {
			source = canvas.session;
			byte buf[] = new byte [source.reader.size()]; // alloc buffer to store data
			source.reader.seek(0);
			// a read may give fewer bytes than asked for, so it is repeated until the buffer is full
			for (int n = 0, r; n < buf.length && (r = source.reader.read(buf, n, buf.length - n)) > 0; n += r);
			// Edits made by handleKey change only the in-memory copy held in data, not the reader.
			source.reader.close();
			data = new MemoryStream(buf);
		}
	} catch (Throwable t) {
		// On any failure data stays null, so paint draws nothing.
		FileBrowserCanvas.describeError(t);
	}
}
	/**
	 * Returns -1 for an index outside 0..count-1 instead of throwing; callers mask with 0xFF where
	 * they need the unsigned value.
	 */
	private byte byteAt(int offset) {
		if (offset >= 0 && offset < data.count) {
			return data.byteAt(offset);
		} return -1;
	}
	private static char[] hexDigits=new char[2];
	// two-digit uppercase hex of a byte value
	private static String toHex(int i) {
		if(i<0)return new String();
		int a = 2;
		do { int digit = i % 16; hexDigits[--a] = (char)(digit + (digit>=10?55:'0')); }
		while ((i /=16)!=0);
		String s = new String(hexDigits,a,2-a);
		return (s.length()==1) ? "0"+s : s;
	}
	// little-endian 16-bit value at the cursor
	private int wordAt () {
		try {
			// Low byte at the cursor, high byte after it: bytes 0x34 0x12 give 0x1234 = 4660.
			return (byteAt(offset) & 0xFF) + ((byteAt(offset + 1) & 0xFF) << 8);
		} catch (Exception e) {
		}
		return 0;
	}
	final void paint() {
		if (data != null) {
			try { /*>=========== separator above the lower panel =========*/
				MainCanvas.setColorFaded(0xE9E9E9);
				graphics.fillRect(0, screenHeight - itemHeight * 3 - 3, screenWidth, 1);
				MainCanvas.setColorFaded(0xC8C8C8);
				graphics.fillRect(0, screenHeight - itemHeight * 3 - 2, screenWidth, 1);
				MainCanvas.setColorFaded(0xA8A8A8); 
				graphics.fillRect(0, screenHeight - itemHeight * 3 - 1, screenWidth, 1);
		/*>===================================*/
				columns = screenWidth / charWidth;
				visibleRows = FileBrowserCanvas.visibleRows - 2;
				rowsPerColumn = columns / 5;
				MainCanvas.setRgbFaded(200,200,200);
				// Divider between the hex area, charWidth * rowsPerColumn * 3 pixels wide, and the
				// text column, drawn half a cell to the left of the text column.
				graphics.drawLine((charWidth * rowsPerColumn *3) - charWidth/2,
				(itemHeight << 1), (charWidth * rowsPerColumn *3) - charWidth/2, screenHeight - (itemHeight << 1));
		/*>=========== cursor ================*/
				MainCanvas.setRgbFaded(209,232,255);
				// x is the byte's column times three cells. y starts two item heights down and
				// adds the cursor row minus firstRow. With 8 bytes per row and offset 19, the
				// cursor sits in column 3 of row 2.
				graphics.fillRect((offset % rowsPerColumn) * (charWidth * 3),
				(itemHeight << 1) - (firstRow * itemHeight) + (offset / rowsPerColumn) * itemHeight,
				charWidth << 1, itemHeight);
            /* == border == */
				MainCanvas.setRgbFaded(102,167,232);
				graphics.drawRect((offset % rowsPerColumn) * (charWidth * 3), (itemHeight << 1) - (firstRow * itemHeight)
                + (offset / rowsPerColumn) * itemHeight, charWidth << 1, itemHeight);
			/* == second (ASCII) cursor == */
				graphics.fillRect((offset % rowsPerColumn) * (charWidth << 1) + charWidth * rowsPerColumn * 3,
				(itemHeight << 1) - (firstRow * itemHeight) + (offset / rowsPerColumn) * itemHeight,
				charWidth << 1, itemHeight);
		/*>=============== loop =====================*/
				int c, k = firstRow * rowsPerColumn;
				for (int i = 0; i < visibleRows + 2; i++)
				for (int j = 0; j < rowsPerColumn && (k >= 0) && k < data.count; k++, j++) {
					// A cell is tinted if it was edited or lies at or after a positive
					// selectionStart; the cursor's own text cell is left out because it already
					// has the cursor fill.
					if ((marks.byteAt(k) > 0) | ((k >= selectionStart)&(selectionStart > 0))) {
						MainCanvas.setColorFaded(0xE9E9FF);
                        /* == marked ASCII cell == */
						if (offset != k) graphics.fillRect(j * (charWidth << 1) + charWidth * rowsPerColumn * 3,
					    (itemHeight << 1) + (i * itemHeight) - 2, charWidth << 1, itemHeight);
					    // Hex text of tinted bytes is drawn in colour 0xE9, the rest in 0.
					    MainCanvas.setColorFaded(0xE9);
		            } else
                    MainCanvas.setColorFaded(0);
					/*==================== HEX text =================*/
					FileBrowserCanvas.drawText(toHex(c= byteAt(k) & 255) + "/", j * (charWidth * 3) + 2, (itemHeight << 1) + (i * itemHeight), 0);
					// The text column is drawn in colour 0. Codes below 32 show as '.', and codes
					// 128 to 191 come from CharTable.decodeTable.
					MainCanvas.setColorFaded(0);
					// ASCII text; bytes 192-255 are shown as windows-1251 Cyrillic letters
		            FileBrowserCanvas.drawText((c < 32 ? "." : (c & 255) >= 192 ? String.valueOf((char)(c + 0x350)) : c >= 128 ? String.valueOf(CharTable.decodeTable[c-128]) : String.valueOf((char)c)), j * (charWidth << 1) + charWidth * rowsPerColumn * 3 + charWidth, (itemHeight << 1) + (i * itemHeight), 17);
				}
     /* >=======* L O W E R  M E N U *=======*/
					MainCanvas.setRgbFaded(240,240,240);
					graphics.fillRect(0, (screenHeight - itemHeight * 3), screenWidth, (itemHeight << 1));
					MainCanvas.setColorFaded(0);
				// The panel is skipped for empty data, since offset 0 is then outside 0..count-1.
				if (offset >= 0 & offset < data.count) {
					FileBrowserCanvas.drawText("8 bit:" + (byteAt(offset) & 0xFF), 0, screenHeight - itemHeight * 3, 0);
					FileBrowserCanvas.drawText("16 bit:" + wordAt(), 0, screenHeight - (itemHeight << 1), 0);
					FileBrowserCanvas.drawText("size:" + data.count, screenWidth, screenHeight - (itemHeight << 1), 16|8);
					FileBrowserCanvas.drawText("offset:" + offset, screenWidth, screenHeight - itemHeight * 3, 16|8);
				}
			} catch (Exception e) {
				e.getMessage();
				// Errors while painting become a message on the canvas instead of leaving paint.
				canvas.showMessage(FileBrowserCanvas.describeError(e));
			}
		}
	}
	public final void handleScroll (int p) {
	}
	public final void handleKey() {
		// As in the lists, a held key acts once and repeats only from the tenth input tick.
		if (state != 0 && state < 10) return;
		/*>===================cursor movement========================*/
		if (keyCode == -2) {
			// Moves one row forward, clamped to the last byte: offset 5 in a 10-byte file with 8
			// bytes per row goes to 9, not 13.
			offset = offset + rowsPerColumn > data.count - 1 ? data.count - 1 : offset + rowsPerColumn;
		} if (keyCode == -1) {
			// One row back, clamped to 0.
			offset = offset - rowsPerColumn > 0 ? offset - rowsPerColumn : 0;
		} if (keyCode == -4) {
			// One byte forward or back, staying within 0..count-1.
			offset = offset >= data.count - 1 ? data.count - 1 : offset + 1;
		} if (keyCode == -3) {
			offset = offset > 0 ? offset - 1 : 0;
		} if (firstRow > offset / rowsPerColumn) {
			firstRow--;
		} if (offset / rowsPerColumn >= firstRow + visibleRows) {
			firstRow++;
		}
		// key 3 increments, key 1 decrements the byte under the cursor
		if (keyCode == 51 || keyCode == 49) {
			// The byte is flagged before its value changes. The byte cast wraps, so 0xFF plus one
			// becomes 0x00 and 0x00 minus one becomes 0xFF.
			marks.setByte(offset,(byte) 1);
			if (keyCode == 51) {
				data.setByte(offset, (byte) (data.byteAt(offset) + 1));
			} else data.setByte(offset, (byte) (data.byteAt(offset) - 1));
		}
		/*>========delete from file===========*/
		if (keyCode == -8 || keyCode == 55) {
			// selectionStart keeps the lowest offset deleted so far.
			if (selectionStart < 0 || selectionStart > offset) selectionStart = offset;
			MemoryStream mem = data;
			int pos = offset;
			if (pos >= 0 && pos < mem.count) {
				if (pos >= mem.count) {
					mem.count = pos;
				} else {
					// Every later byte moves down by one and count shrinks, while buf keeps its
					// length. In a 5-byte stream, deleting at 2 copies buf[3] to buf[2] and buf[4]
					// to buf[3], and count becomes 4.
					for (; pos < mem.count - 1; pos++) {
						mem.buf[pos] = mem.buf[pos + 1];
					}
				} --mem.count;
			}
		}
	}
}
