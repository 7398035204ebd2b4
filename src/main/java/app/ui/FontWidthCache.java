/*
 * Measures character widths for one font and keeps each result, so later calls reuse it. Tables
 * for each 256-character block are created only when a character from that block is first
 * measured.
 */
package app.ui;

import javax.microedition.lcdui.Font;

public final class FontWidthCache {
	private Font font;
	private byte[][] widthTable;
	
	public FontWidthCache(Font font) {
		this.font = font;		
		widthTable = new byte[256][];
	}

	// widths are cached per high byte of the character; 0 means not measured yet
	public final int charWidth(char ch) {
		// For example, 'A' (0x0041) goes in block 0 at index 0x41.
		int blockNumber = (ch >> 8) & 0x00FF; 
		int index = ch & 0x00FF;
		
		if (widthTable[blockNumber] == null) {
			widthTable[blockNumber] = new byte[256];
		}
		
		// A character whose real width is 0 is measured again on every call.
		if (widthTable[blockNumber][index] == 0)
			widthTable[blockNumber][index] = (byte) font.charWidth(ch);
			
		return widthTable[blockNumber][index];
	}	

	/**
	 * Adds the cached per-character widths; an empty string gives 0.
	 */
	public final int stringWidth(String str) {
		int len = str.length();
		int width = 0;
		
        for (int i = 0; i < len; i++) {
        	width += charWidth(str.charAt(i));
        } 
        
        return width;
	}
}
