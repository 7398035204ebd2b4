/*
 * Reads a text file byte by byte, taking UTF-8 when the stream opens with a byte-order mark and
 * windows-1251 otherwise.
 */
package app.ui;

public final class PlainTextReader extends CharTable {

	private String encoding = new String(new byte[] {
		'w', 'i', 'n', 'd', 'o', 'w', 's', '-', '1', '2', '5', '1'
	});

	public PlainTextReader(SeekableStream s) {
		super(s);
		// The && stops at the first mismatched byte. The stream is always rewound afterwards, so
		// nextChar also returns the mark's bytes.
		if (stream != null && stream.read() == 0xEF && stream.read() == 0xBB && stream.read() == 0xBF) {
			encoding = new String(new byte[] {
				'U', 'T', 'F', '-', '8'
			});
		}
		stream.seek(0);
	}

	public final String getEncoding() {
		return encoding;
	}

	public final int nextChar() {
		return stream.read();
	}
}
