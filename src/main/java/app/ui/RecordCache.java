package app.ui;

/**
 * Cache of up to 100 blocks of 1024 bytes in a record store. The key table sits at slot 99, offset
 * 99 << 10 = 101376.
 */
public final class RecordCache implements Runnable {
	public int[] index = new int[100];
	int count;
	public static boolean enabled;
	public RecordStoreStream store;
	int endPosition;

	public RecordCache() {
		run();
	}

	public final void run() {
		try {
			endPosition = ((index.length - 1) << 10);
			this.count = 0;
			store = new RecordStoreStream("ICache", index.length * 1028);
			int k = -1;
			store.position = endPosition;
			byte b[] = new byte[4];
			// read the key table until a zero key
			while (k != 0) {
				store.read(b);
				k = (b[0] & 0xff) << 24 | (b[1] & 0xff) << 16
						| (b[2] & 0xff) << 8 | b[3] & 0xff;
				index[count++] = k;
			}
			--count;
		} catch (final Throwable t) {
			FileBrowserCanvas.describeError(t);
		}
	}

	/** Returns the hash code of the given string. */
	public static int hashOf(String s) {
		return s.hashCode();
	}

	/** Reads the 1024-byte block stored under the given key; returns 256 ints or null. */
	public final int[] readBlock(int k) {
		// Zero ends the key table, so it can never serve as a key.
		if (k == 0 || !enabled)
			return null;
		int p = -1;
		while (p++ < index.length - 1) {
			if (index[p] == 0)
				break;
			if (index[p] == k) {
				// Slot p is read from p * 1024, e.g. slot 3 at 3072.
				store.position = (p << 10);
				byte b[] = new byte[1024];
				store.read(b);
				int j = 0, k4 = 0;
				int[] res = new int[256];
				while (j < 256)
					res[j++] = ((b[k4++] & 0xff) << 24) + ((b[k4++] & 0xff) << 16)
							+ ((b[k4++] & 0xff) << 8) + (b[k4++] & 0xff);
				return res;
			}
		}
		return null;
	}

	/** Packs the ints into bytes, big-endian. */
	public static byte[] toBytes(int[] res) {
		byte b[] = new byte[res.length << 2];
		int k = 0;
		// h is also advanced inside the body, so each pass writes four bytes. 0x01020304 becomes
		// 01 02 03 04, the layout readBlock decodes.
		for (int h = 0; h < b.length; h++) {
			b[h++] = (byte) (res[k] >> 24);
			b[h++] = (byte) (res[k] >>> 16);
			b[h++] = (byte) (res[k] >>> 8);
			b[h] = (byte) res[k++];
		}
		return b;
	}
}
