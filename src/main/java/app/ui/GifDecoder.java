/*
 * Decodes a GIF from the public stream in into a list of fully composed frames, each with a
 * thumbnail and a delay. The caller sets in and frames (a Vector this class never creates), calls
 * readHeader, then decodeAll. A nonzero status marks a read or format error, and every loop stops
 * on it. Graphic control extensions set the disposal, transparency and delay fields. The next
 * image descriptor uses them and then resets them. Each frame is LZW-decoded into pixels, then
 * drawn over the previous result according to the disposal method, so each stored image is a
 * complete picture.
 */
package app.ui;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GifDecoder {
	public InputStream in;
	public int status;
	private int width, height;

	private boolean hasGlobalColorTable;
	private int globalColorSize;

	public int colorTable[];
	public int localColorTable[];
	
	private int activeColorTable[];

	private int bgIndex;
	private int bgColor;
	private int prevFrameBgColor;
	private boolean hasLocalColorTable;
	private boolean interlaced;
	private int localColorSize;
	private int frameX, frameY, frameWidth, frameHeight;
	private int preFrameX, preFrameY, prevFrameWidth, prevFrameHeight;

	private byte[] block = new byte[256];
	private int blockSize = 0;
	private int disposal = 0;
	private int lastDisposal = 0;
	private boolean isTransparent = false;
	private int delay = 0;
	private int transparentColorIndex;
	private short[] prefixTable;
	private byte[] suffixTable;
	private byte[] pixelStack;
	private byte[] pixels;
	private Image image;
	private Image lastImage;
	public Vector frames;
	public int frameCount;
	private Graphics g;
	public int frameIndex = 0;
	public long nextFrameTime = 0;

	/**
	 * Delay is in milliseconds, converted from the file's hundredths of a second.
	 */
	public final int getFrameDelay(int frameNumber) {
		return ((GifFrame) frames.elementAt(frameNumber)).delay;
	}

	private boolean isDone() {
		if (status != 0) {
			return true;
		}
		return false;
	}

	/**
	 * An I/O exception sets status and returns 0. At end of stream in.read gives -1, which is
	 * passed on unchanged.
	 */
	private int read() {
		int curByte = 0;

		try {
			curByte = in.read();
		}
		catch (Exception e) {
			status = 1;
		}

		return curByte;
	}

	/**
	 * Reads one length-prefixed sub-block into block and returns how many bytes arrived. A zero
	 * terminator or end of stream returns 0, while a short block sets status.
	 */
	private int readBlock() {
		blockSize = read();

		int c = 0;
		if (blockSize > 0) {
			try {
				int n = 0;

				while (c < blockSize) {
					if ((n = in.read(block, c, blockSize - c)) == -1) {
						break;
					}
					c += n;
				}
			}
			catch (Exception e) {
			}

			if (c < blockSize) {
				status = 1;
			}
		}

		return c;
	}

	/**
	 * Builds 256 opaque ARGB entries so any pixel byte indexes safely; for example, bytes FF 00 80
	 * give 0xFFFF0080. A short read sets status and returns null.
	 */
	private int[] readColorTable(int ncolors) {
		int i = 0;
		int n = 3 * ncolors;
		int[] tab = null;
		byte[] c = new byte[n];
		int n1 = 0;
		try {
			int r;
			while (n1 < n && (r = in.read(c, n1, n - n1)) > 0) {
				n1 += r;
			}
		}
		catch (Exception e) {}

		if (n1 < n) {
			status = 1;
		} else {
			tab = new int[256];
			int j = 0;
			while (i < ncolors) {
				int r = c[j++] & 0xFF;
				int g = c[j++] & 0xFF;
				int b = c[j++] & 0xFF;
				tab[i++] = 0xff000000 | (r << 16) | (g << 8) | b;
			}
		}

		return tab;
	}

	public final void decodeAll() {
		try {
			image = Image.createImage(width, height);
			
			boolean isDone = false;
			// Each pass reads one introducer byte and handles that block.
			while (!isDone && !isDone()) {
				switch (read()) {
					case 0:
						break;
					case 0x2C: {
						frameX = readShort();
						frameY = readShort();
						frameWidth = readShort();
						frameHeight = readShort();
						int packed = read();
						hasLocalColorTable = (packed & 0x80) != 0;
						interlaced = (packed & 0x40) != 0;
						// For example, a low field of 7 gives 2 << 7 = 256 colours.
						localColorSize = 2 << (packed & 7);
						if (hasLocalColorTable) {
							localColorTable = readColorTable(localColorSize);
							activeColorTable = localColorTable;
						} else {
							activeColorTable = colorTable;
							if (bgIndex == transparentColorIndex) {
								bgColor = 0x00000000;
							}
						}
						if (activeColorTable == null || frameX < 0 || frameY < 0
								|| frameWidth < 0 || frameHeight < 0
								|| (long) frameWidth * frameHeight > Integer.MAX_VALUE) {
							status = 1;
						}
						// The transparent entry is zeroed for this frame only and restored after
						// drawing, so the rgb loop skips those pixels.
						boolean masked = isTransparent && !isDone()
								&& transparentColorIndex >= 0
								&& transparentColorIndex < activeColorTable.length;
						int save = 0;
						if (masked) {
							save = activeColorTable[transparentColorIndex];
							activeColorTable[transparentColorIndex] = 0x00000000;
						}
						if (!isDone()) {

							int npix = frameWidth * frameHeight;
							// The pixel buffer is reused and only grows.
							if (pixels == null || pixels.length < npix) {
								pixels = new byte[npix];
							}

							if (prefixTable == null) {
								prefixTable = new short[4096];
							}
							if (suffixTable == null) {
								suffixTable = new byte[4096];
							}
							if (pixelStack == null) {
								pixelStack = new byte[4097];
							}

							int dataSize = read();
							// Sizes above 11 are refused because the first code would already need
							// more than 12 bits.
							if (dataSize < 0 || dataSize > 11) {
								status = 1;
								break;
							}

							// For example, dataSize 8 gives clear 256, end 257, first free code
							// 258, and 9-bit codes with mask 0x1FF.
							int clear = 1 << dataSize;
							int eoi = clear + 1;
							int available = clear + 2;
							int old_code = -1;
							int code_size = dataSize + 1;
							int code_mask = (1 << code_size) - 1;
							int code;
							for (code = 0; code < clear; code++) {
								prefixTable[code] = 0;
								suffixTable[code] = (byte) code;
							}

							int datum = 0;
							int first = 0;

							int top = 0;
							int pi = 0;
							int bi = 0;
							int count = 0;
							int bits = 0;
							int i = 0;
							// pixelStack holds one decoded string in reverse, and each loop pass
							// pops one pixel.
							while (i < npix) {

								if (top == 0) {

									// Data bytes are fed into datum least-significant bit first
									// until a whole code is available.
									if (bits < code_size) {

										if (count == 0) {
											count = readBlock();
											if (count <= 0) {
												break;
											}
											bi = 0;
										}

										datum += (block[bi] & 0xff) << bits;

										bits += 8;

										bi++;
										count--;

										continue;
									}

									code = datum & code_mask;
									datum >>= code_size;
									bits -= code_size;

									// A code past the next free slot cannot be decoded, so
									// decoding ends like the end code.
									if ((code > available) || (code == eoi)) {

										break;
									}

									if (code == clear) {

										code_size = dataSize + 1;
										code_mask = (1 << code_size) - 1;
										available = clear + 2;
										old_code = -1;

										continue;
									}

									if (old_code == -1) {

										pixelStack[top++] = suffixTable[code];
										old_code = code;
										first = code;
										continue;
									}

									int in_code = code;

									// The code being defined right now stands for the previous
									// string plus its own first pixel.
									if (code == available) {

										pixelStack[top++] = (byte) first;

										code = old_code;
									}

									// Follows prefix links back to a root code and pushes each
									// suffix.
									while (code > clear) {

										pixelStack[top++] = suffixTable[code];

										code = prefixTable[code];
									}

									first = suffixTable[code] & 0xff;

									if (available >= 4096) {
										break;
									}

									pixelStack[top++] = (byte) first;

									prefixTable[available] = (short) old_code;

									suffixTable[available] = (byte) first;

									available++;

									// For example, when available reaches 512 with mask 511, codes
									// widen to 10 bits and the mask becomes 1023.
									if (((available & code_mask) == 0) && (available < 4096)) {

										code_size++;

										code_mask += available;
									}

									old_code = in_code;
								}

								top--;
								pixels[pi++] = pixelStack[top];
								i++;
							}

							// Pixels the data did not cover are set to index 0.
							for (i = pi; i < npix; i++) {

								pixels[i] = 0;
							}
							// Consumes any sub-blocks left before the zero terminator.
							skipBlocks();

							if (!isDone()) {
								lastImage = image;
								// Each frame gets a new full-size image, so earlier frames stored
								// in the list are not drawn over.
								image = Image.createImage(width, height);
								g = image.getGraphics();

								// the previous frame is frameCount - 1, and restoring goes back to the one before it
								if (lastDisposal == 3) {
									int frame = frameCount - 1;
									if (frame > 0) {
										int prevIndex = frame - 1;
										Image frameImage = null;
										if (prevIndex >= 0 && prevIndex < frameCount) {
											frameImage = ((GifFrame) frames.elementAt(prevIndex)).image;
										}
										lastImage = frameImage;
									} else {
										lastImage = null;
									}
								}

								// The previous result, or the restored one, is the base for this
								// frame.
								if (lastImage != null) g.drawImage(lastImage, 0, 0, Graphics.TOP | Graphics.LEFT);

								if (lastDisposal == 2) {
									// Disposal 2 clears the previous frame's rectangle to its
									// background colour, or to transparent when this frame is
									// transparent.
									g.setColor(isTransparent ? 0x00FFFFFF : prevFrameBgColor);
									g.fillRect(preFrameX, preFrameY, prevFrameWidth,
											prevFrameHeight);
								}

								int line_pass = 1;
								int line_step = 8;
								int line_index = 0;

								// Interlaced rows arrive in four passes: every 8th row from 0,
								// every 8th from 4, every 4th from 2, then every 2nd from 1.
								for (i = 0; i < frameHeight; i++) {
									int line = i;

									if (interlaced) {
										if (line_index >= frameHeight) {
											line_pass++;
											switch (line_pass) {
												case 2:
													line_index = 4;
													break;
												case 3:
													line_index = 2;
													line_step = 4;
													break;
												case 4:
													line_index = 1;
													line_step = 2;
													break;
											}
										}
										line = line_index;
										line_index += line_step;
									}

									line += frameY;
									if (line < height) {
										int k = line * width;
										int dx = k + frameX;

										int dlim = dx + frameWidth;
										// Clips the row at the right edge of the logical screen.
										if ((k + width) < dlim) {
											dlim = k + width;
										}
										int sx = i * frameWidth;

										int[] rgb = new int[width];

										while (dx < dlim) {
											int index = ((int) pixels[sx++]) & 0xff;
											int c = activeColorTable[index];
											if (c != 0) {
												rgb[dx % width] = c;
											}
											dx += 1;
										}
										// only the frame's part of the row is drawn, so the rest keeps the image below
										g.drawRGB(rgb, frameX, rgb.length, frameX, line, dlim - k - frameX, 1,
												isTransparent);
									}
								}

								// Scales the composed frame down to a 50x43 thumbnail.
								Image thumb = Image.createImage(50, 43);
								ContextMenu.scaleImage(thumb.getGraphics(), image, 50, 43, true);
								frames.addElement(new GifFrame(image, thumb, delay));
								frameCount++;

								if (masked) {
									activeColorTable[transparentColorIndex] = save;
								}

								// Disposal method and rectangle are kept so the next frame can
								// apply them.
								lastDisposal = disposal;
								preFrameX = frameX;
								preFrameY = frameY;
								prevFrameWidth = frameWidth;
								prevFrameHeight = frameHeight;

								lastImage = image;
								prevFrameBgColor = bgColor;

								// Graphic control values apply to only one frame.
								disposal = 0;
								isTransparent = false;
								delay = 0;
								localColorTable = null;
							}
						}
					}
						break;
					case 0x21:
						switch (read()) {
							// Skips the size byte, then reads packed flags, delay, transparent
							// index and terminator.
							case 0xf9:
								read();
								int packed = read();
								disposal = (packed & 0x1c) >> 2;
								// Disposal 0 is treated the same as 1, leaving the frame in place.
								if (disposal == 0) {
									disposal = 1;
								}
								isTransparent = (packed & 1) != 0;
								delay = (readShort() & 0xFFFF) * 10;
								transparentColorIndex = read();
								read();
								break;
							// The first 11 bytes of the first sub-block are the application
							// identifier.
							case 0xff:
								readBlock();
								String app = "";

								for (int i = 0; i < 11; i++) {
									app += (char) block[i];
								}

								if (app.equals("NETSCAPE2.0")) {
									readLoopExtension();
								} else {
									skipBlocks();
								}
								break;
							default:
								skipBlocks();
								break;
						}
						break;
					case 0x3b:
						isDone = true;
						break;
					// Any other introducer byte is a format error.
					default:
						status = 1;
						break;
				}
			}
		} catch (Throwable t) {
			// Also catches errors from image creation, such as running out of memory.
			status = 1;
		}
	}

	/**
	 * Checks the signature, reads the logical screen size and global table, and skips the aspect
	 * byte.
	 */
	public final void readHeader() {
		String id = "";
		for (int i = 0; i < 6; i++) {
			id += (char) read();
		}
		if (!id.startsWith("GIF")) {
			status = 1;
			return;
		}
		width = readShort();
		height = readShort();

		int packed = read();
		hasGlobalColorTable = (packed & 0x80) != 0;
		globalColorSize = 2 << (packed & 7);
		bgIndex = read();
		read();

		if (hasGlobalColorTable && !isDone()) {
			colorTable = readColorTable(globalColorSize);
			if (colorTable != null && bgIndex >= 0 && bgIndex < colorTable.length) {
				bgColor = colorTable[bgIndex];
			}
		}
	}

	private void readLoopExtension() {
		do {

			readBlock();

			if (block[0] == 1) {
				// loop count sub-block; the repeat count is not used
			}
		} while ((blockSize > 0) && !isDone());
	}

	/**
	 * Little-endian: bytes 0x2C 0x01 give 300.
	 */
	private int readShort() {
		return read() | (read() << 8);
	}

	/**
	 * Reads sub-blocks until the zero-length terminator, end of stream or an error.
	 */
	private void skipBlocks() {
		do {
			readBlock();
		} while ((blockSize > 0) && !isDone());
	}
}
