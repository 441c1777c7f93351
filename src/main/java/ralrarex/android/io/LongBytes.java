package ralrarex.android.io;

/**
 * A long as 8 bytes, big-endian like the rest of DataStreams.
 */
public final class LongBytes {
	private LongBytes() {
	}

	/**
	 * Fills buf[0..7] with value and returns buf.
	 */
	public static byte[] toBytes(long value, byte[] buf) {
		for (int i = 0; i < 8; i++) {
			buf[i] = (byte) (value >> (56 - i * 8));
		}
		return buf;
	}

	/**
	 * Reads the first 8 bytes of data.
	 */
	public static long fromBytes(byte[] data) {
		long value = 0;
		for (int i = 0; i < 8; i++) {
			value = value << 8 | (data[i] & 0xFF);
		}
		return value;
	}
}
