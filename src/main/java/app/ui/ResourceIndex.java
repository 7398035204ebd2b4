/*
 * Loads a packed table of ints from a classpath resource into one flat array, with per-image row
 * and column counts and the index where each image's values start. The resource holds an image
 * count byte, a big-endian total value count, then for each image a rows byte, a cols byte and
 * rows times cols big-endian ints.
 */
package app.ui;

import java.io.IOException;
import java.io.InputStream;

public final class ResourceIndex {
	
	public int[] data;
	public int[] rowCounts;
	public int[] colCounts;
	public int[] starts;
	private InputStream input;
	private int offset = 0;
	
	public ResourceIndex(String filename) throws IOException {
		input = Runtime.getRuntime().getClass().getResourceAsStream(filename);
		load();
		input.close();
	}
	
	private void load() throws IOException {
		final int imageCount = input.read();
		data = new int[readInt()+1];
		rowCounts = new int[imageCount];
		colCounts = new int[imageCount];
		starts = new int[imageCount];
		for(int i = 0; i < imageCount; i++) {
			final int rows = input.read() & 0xFF;
			final int cols = input.read() & 0xFF;
            starts[i] = offset;
			rowCounts[i] = rows;
            colCounts[i] = cols;
			for(int j = 0; j < (rows*cols); j++) {
				data[offset++] = readInt();
			}
		}
	}

    
	private int readInt() throws IOException {
    	// Big-endian: the first byte read is the most significant.
    	return (input.read() << 24) + (input.read() << 16) + (input.read() << 8) + input.read();
	}    

}
