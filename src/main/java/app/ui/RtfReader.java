/*
 * Extracts text from an RTF stream. The constructor checks for the {\rtf signature and fixes the
 * encoding to windows-1251. nextChar passes plain bytes through unchanged, skips control words,
 * and decodes \'hh escapes into byte values.
 */
package app.ui;

import java.io.IOException;

public final class RtfReader extends CharTable {
	private String encoding = new String();
	private int curChar = 0;
	
	public RtfReader(SeekableStream s) throws IOException {
		super(s);
		
		// & reads all five bytes even after a mismatch, and the stream is rewound once the check
		// passes.
		boolean isRtf = stream.read() == '{' & stream.read() == '\\' & 
						stream.read() == 'r' & stream.read() == 't' &	stream.read() == 'f';
		
		if (isRtf)
			encoding = "windows-1251";
		else {
			throw new IOException("File is not Rich Text Format"); 
		}
			
		stream.seek(0);
	}
	
	/**
	 * Combines two hex digits into a byte value; for example, 'e','0' gives 14*16+0 = 224. A
	 * non-hex digit is added as its raw character code.
	 */
	private int decodeHexByte(byte[] hex) {
		int value = 0;
		
		for (int i  = 0; i <= 1; i++) {
			curChar = hex[i] & 0xFF;
			
			curChar = (curChar >= 'a' & curChar <= 'f') 
							? curChar - 'a' + 10 
							: (curChar >= 'A' & curChar <= 'F') 
							? curChar - 'A' + 10 
							: ((curChar >= '0' & curChar <= '9') 
								? curChar - '0' : curChar);
		
			value = (value << 4) + curChar;
		}
		
		return value;
	}
	
	public final String getEncoding() {
		return encoding;
	}
	
	/**
	 * Braces and other plain bytes are returned as they are. The character ending a control word
	 * is dropped. For example, \par\'e0 skips par, reads an empty word at the apostrophe, and
	 * returns 224.
	 */
	public final int nextChar()	{
		String controlWord;
		byte[] encodedCurChar = new byte[2];
		
		if (stream.size() > 0)	{
			do {
				// End is reported only when read fails and nothing more is available.
				if ((curChar = stream.read()) == -1 
						&& stream.available() <= 0) {
					return -1;
				}
				if (curChar != '\\') {
					return curChar;
				}
				// skip the control words that follow the backslash, up to an apostrophe that
				// starts a hex-escaped character
				do {
					controlWord = new String();
				
					while (((curChar = stream.read()) != -1)
							&& ((curChar >= 'a' & curChar <= 'z')
							|| (curChar >= 'A' & curChar <= 'Z')
							|| curChar == '*' || curChar == '#' 
							|| curChar == '=' 
							|| (curChar >= '0' & curChar <= '9'))) {
						controlWord += (char) curChar;
					}
				} while (curChar == '\\' && controlWord.length() > 0);
			} while (curChar != '\'');
			encodedCurChar[0] = (byte) stream.read();
			encodedCurChar[1] = (byte) stream.read();				
				
			return decodeHexByte(encodedCurChar);
		}
		
		return -1;
	}	
}
