/*
 * Decodes a raw DEFLATE bit stream into a byte array of the size the caller gives, which must be
 * at least the inflated length. inflate loops over blocks until one carries the final bit: stored
 * blocks are copied, fixed blocks use the standard fixed code lengths, and dynamic blocks first
 * read code length codes, then the literal/length and distance lengths. buildHuffmanTable turns
 * lengths into a binary tree that decodeSymbol walks bit by bit. The bit reader keeps its place in
 * static fields shared by every call and reset at the start of inflate.
 */
package app.ui;

public final class HuffmanInflater {
  /**
   * Extra bit counts and base lengths here are indexed by the literal/length symbol minus 257.
   */
  private static final int[] LENGTH_EXTRA = { 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2,
			2, 2, 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 0, 99, 99 };

	private static final int[] LENGTH_BASE = { 3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 15, 17,
			19, 23, 27, 31, 35, 43, 51, 59, 67, 83, 99, 115, 131, 163, 195, 227,
			258, 0, 0 };
  
  	/**
  	 * A decoded distance symbol indexes both the base distance and its count of extra bits.
  	 */
  	private static final int[] DIST_EXTRA = { 0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5,
			5, 6, 6, 7, 7, 8, 8, 9, 9, 10, 10, 11, 11, 12, 12, 13, 13 };

	private static final int[] DIST_BASE = { 1, 2, 3, 4, 5, 7, 9, 13, 17, 25, 33, 49,
			65, 97, 129, 193, 257, 385, 513, 769, 1025, 1537, 2049, 3073, 4097,
			6145, 8193, 12289, 16385, 24577 };
  
  /**
   * Order in which dynamic block headers list the lengths of the 19 code length symbols.
   */
  private static final int[] CODE_LENGTH_ORDER = {
			16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15 };

	/**
	 * inPos is the next unread source byte, bitBuf the last byte loaded and bitCount how many of
	 * its low bits are used up; zero means the next read loads a new byte.
	 */
	private static int inPos, bitBuf, bitCount;

	public static byte[] inflate(byte[] source, final int buffSize) {
		bitCount = bitBuf = inPos = 0;
		final byte[] buff = new byte[buffSize];

		int buffPtr = 0;
		
		for (;;) {
			final int isFinal = readBits(source, 1);
			
			final int type;
			
			if ((type = readBits(source, 2)) == 0) {
				// Stored blocks start on a byte boundary, so the rest of the current byte is
				// dropped; the two 16-bit fields are the byte count and its complement, which is
				// read and ignored.
				bitCount = 0;
				final int count = readBits(source, 16);
				readBits(source, 16);
				System.arraycopy(source, inPos, buff, buffPtr, count);
				inPos += count;
				buffPtr += count;
			} else {
				int literalCount, distCount;
				
				if (type == 2) {
					// These header fields allow 257 to 288 literal/length codes, 1 to 32 distance
					// codes and 4 to 19 code length codes.
					literalCount = 257 + readBits(source, 5);
					distCount = 1 + readBits(source, 5);
					final int lengthCount = 4 + readBits(source, 4);
					final byte[] lengths = new byte[19];
					for (int i = 0; i < lengthCount; i++)
						lengths[CODE_LENGTH_ORDER[i]] = (byte) readBits(source, 3);
					final int[] alphabet = buildHuffmanTable(lengths, 18);
					
					final int[] table1 = buildHuffmanTable(readCodeLengths(source, alphabet, literalCount), literalCount - 1);
					final int[] table2 = buildHuffmanTable(readCodeLengths(source, alphabet, distCount), distCount - 1);
					
					int sym;
					while ((sym = decodeSymbol(source, table1)) != 256) {
						if (sym > 256) {
							int len, dist, extra;
							sym -= 257;
							len = LENGTH_BASE[sym];
							if ((extra = LENGTH_EXTRA[sym]) > 0) len += readBits(source, extra);
							sym = decodeSymbol(source, table2);
							dist = DIST_BASE[sym];
							if ((extra = DIST_EXTRA[sym]) > 0) dist += readBits(source, extra);
							// A match may overlap the bytes being written, so it is copied in
							// chunks that double: with dist 1 and len 5, the first copy writes one
							// byte, the next two, and the final copy the last two, repeating the
							// byte five times.
							for (sym = buffPtr - dist; dist < len; dist <<= 1) {
								System.arraycopy(buff, sym, buff, buffPtr, dist);
								buffPtr += dist;
								len -= dist;
							}
							System.arraycopy(buff, sym, buff, buffPtr, len);
							buffPtr += len;
						} else buff[buffPtr++] = (byte) sym;
					}
					
				} else {
					// Fixed blocks use length 8 for symbols 0 to 143, 9 for 144 to 255, 7 for 256
					// to 279 and 8 for 280 to 287, and 5 bits for all 32 distance codes.
					byte[] bit8b = new byte[288];
					for (int i = 0; i < 144; i++) {
						bit8b[i] = 8;
					}
					for (int i = 144; i < 256; i++) {
						bit8b[i] = 9;
					}
					for (int i = 256; i < 280; i++) {
						bit8b[i] = 7;
					}
					for (int i = 280; i < 288; i++) {
						bit8b[i] = 8;
					}
					literalCount = 287;
					
					final int[] table1 = buildHuffmanTable(bit8b, literalCount);
					
					byte[] bit5b = new byte[32]; 

					for (int i = 0; i < 32; i++) {
						bit5b[i] = 5;
					}
					distCount = 31;
					
					final int[] table2 = buildHuffmanTable(bit5b, distCount);
					
					int sym;
					while ((sym = decodeSymbol(source, table1)) != 256) {
						if (sym > 256) {
							int len, dist, extra;
							sym -= 257;
							len = LENGTH_BASE[sym];
							if ((extra = LENGTH_EXTRA[sym]) > 0) len += readBits(source, extra);
							sym = decodeSymbol(source, table2);
							dist = DIST_BASE[sym];
							if ((extra = DIST_EXTRA[sym]) > 0) dist += readBits(source, extra);
							for (sym = buffPtr - dist; dist < len; dist <<= 1) {
								System.arraycopy(buff, sym, buff, buffPtr, dist);
								buffPtr += dist;
								len -= dist;
							}
							System.arraycopy(buff, sym, buff, buffPtr, len);
							buffPtr += len;
						} else buff[buffPtr++] = (byte) sym;
					}
				}

			}
			if (isFinal != 0) break;
		}
		
		return buff;
	}

	private static int readBits(final byte[] source, final int n) {
		int r;
		// Bits are taken least significant first, the rest of the current byte and then whole
		// bytes shifted above it; bitCount 5 with n 6 takes 3 bits from bitBuf and 3 from the next
		// byte, leaving bitCount 3.
		if (bitCount == 0) r = ((bitBuf = (source[inPos++] & 0xFF))); else r = (bitBuf >> bitCount);
		for (int i = 8 - bitCount; i < n; i += 8)
			r |= ((bitBuf = (source[inPos++] & 0xFF))) << i;
		// Addition binds tighter than the mask, so this is the sum modulo 8.
		bitCount = bitCount + n & 7;
		return r & ((1 << n) - 1);
	}

	private static int decodeSymbol(final byte[] source, final int[] table) {
		// An internal node packs its bit-0 child index in the high 16 bits and its bit-1 child in
		// the low 16; a leaf has the sign bit set, so a negative value ends the walk and its low
		// 16 bits are the symbol.
		int next = table[0];
		while (next >= 0) {
			if (bitCount == 0) bitBuf = source[inPos++] & 0xFF;
			next = (bitBuf & (1 << bitCount)) == 0 ? table[next >> 16]
					: table[next & 0xFFFF];
			bitCount = bitCount + 1 & 7;
		}
		return next & 0xFFFF;
	}

	private static byte[] readCodeLengths(final byte[] source,
			final int[] alpha, final int totalLength) {
		final byte[] lenghts = new byte[totalLength];
		int index = 0, current = 0;
		while (index < totalLength) {
			final int clen;
			// Symbols 0 to 15 are lengths themselves; 16 repeats the previous length 3 to 6 times,
			// 17 writes 3 to 10 zeros and 18 writes 11 to 138 zeros.
			if ((clen = decodeSymbol(source, alpha)) >= 16) {
				int repeat;
				if (clen == 16) {
					// repeat the previous length
					repeat = 3 + readBits(source, 2);
				} else if (clen == 17) {
					repeat = 3 + readBits(source, 3);
					current = 0;
				} else {
					repeat = 11 + readBits(source, 7);
					current = 0;
				}
				while (repeat-- > 0) lenghts[index++] = (byte) current;
			} else lenghts[index++] = (byte) (current = clen);
		}
		return lenghts;
	}

	private static int[] buildHuffmanTable(final byte[] lengths,
			int largestSymbol) {
		final int[] count = new int[17];
		for (int i = 0; i < lengths.length; i++)
			count[lengths[i]]++;
		// A zero length marks an unused symbol, which must not shift the codes of the others.
		count[0] = 0;
		final int[] next = new int[17];
	    int j = 0;
		// Canonical codes: the first code of each length is the previous first code plus that
		// length's count, shifted left once; lengths 2, 1, 3, 3 for symbols 0 to 3 give codes 10,
		// 0, 110 and 111.
		for (int i = 1; i <= 16; i++) { j = j + count[i - 1] << 1; next[i] = j; }
		final int[] tree = new int[(largestSymbol << 1) + 16];
		int next_node = 1;
		for (int i = 0; i <= largestSymbol; i++) {
			final int len;
			if ((len = lengths[i]) == 0) continue;
			final int bit = next[len]++;
			int node = 0;
			// Code bits are walked most significant first, and a child is created wherever its
			// slot is still zero, which works because node 0 is the root and is never anyone's
			// child.
			for (int j2 = len - 1; j2 >= 0; j2--) {
				if ((bit & (1 << j2)) == 0) {
					if ((tree[node] >> 16) == 0) {
						tree[node] |= (next_node << 16);
						node = next_node++;
					} else node = tree[node] >> 16;
				} else {
					if ((tree[node] & 0xFFFF) == 0) {
						tree[node] |= next_node;
						node = next_node++;
					} else node = tree[node] & 0xFFFF;
				}
			}
			tree[node] = 0x80000000 | i;
		}
		return tree;
	}
}
