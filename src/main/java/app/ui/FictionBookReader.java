/*
 * Pulls the readable text out of a FictionBook XML file, one character at a time. The constructor
 * works out the encoding first: from a UTF-8 byte-order mark, or else from the encoding attribute
 * found in the first bytes. If neither gives a value, it throws. After that, nextChar skips all
 * markup and returns only characters that follow a tag ending in p, strong or emphasis. The
 * insideTextTag field carries that state from one nextChar call to the next.
 */
package app.ui;

import java.io.IOException;

public final class FictionBookReader extends CharTable {
	private boolean insideTextTag = false;
	private String encoding = new String();

	public FictionBookReader(SeekableStream s) throws IOException {
		super(s);

		// The non-short-circuit & makes all three bytes always get read. On a UTF-8 match the
		// stream is left just past the mark.
		boolean utf8 = stream.read() == 0xEF &
				 stream.read() == 0xBB & stream.read() == 0xBF;
		if (utf8)
			encoding = "UTF-8";
		else {
			// The 256-byte scan starts at byte 3, after the three bytes checked above, and the
			// seek rewinds for reading.
			encoding = findAttributeValue("encoding");
			stream.seek(0);
		}
		
		// A missing attribute gives an empty string, so a file with no mark and no encoding
		// declaration is rejected here.
		if (encoding.length() < 3) {
			throw new IOException("File is not FictionBook");
		}
	}
	
	/**
	 * Looks for attr only in the next 256 bytes and returns the quoted text after it. For example,
	 * encoding="windows-1251" gives windows-1251, and no match gives an empty string.
	 */
	private String findAttributeValue(String attr) {
		byte[] buf = new byte[256];
		stream.read(buf);
		
		String str = new String(buf);
		String result = new String();
		
		int index;		
		if ((index = str.indexOf(attr)) < 0)
			return new String();
		
		// the value may stand in double or single quotes
		int quote = str.indexOf(0x27, index);
		// Takes whichever quote character comes first after the attribute name.
		if ((index = str.indexOf(0x22, index)) < 0 || quote >= 0 && quote < index)
			index = quote;
		if (index < 0)
			return new String();
		
		quote = str.charAt(index);
		index++;
		int ch;
		try {
			// If the closing quote is not in the buffer, charAt throws and the text collected so
			// far is returned.
			while ((ch = str.charAt(index)) != quote) { 
				result += (char) ch;
				index++;
			}
		}
		catch (IndexOutOfBoundsException ex) {
		}
		
		return result;
	}

	public final String getEncoding() {
		return encoding;
	}
	
	/**
	 * Returns -1 at end of stream or when the stream is empty.
	 */
	public final int nextChar() {
		int ch;
		String tag = new String();
		
		if (stream.size() > 0)
		{
			while ((ch = stream.read()) != -1) {
				if (ch == '<') {
					insideTextTag = false;
					while ((ch = stream.read()) != '>' && ch != -1)
						tag += (char) ch;
					
					// The tag text builds up across tags within one call, but endsWith only tests
					// the end of the most recent tag.
					if (tag.endsWith("p")
							|| tag.endsWith("strong")
							|| tag.endsWith("emphasis"))
						insideTextTag = true;
				} else if (insideTextTag) {
					return ch;
				}
			}
		}
		
		return -1;
	}
}
