/*
 * Computes the reflected CRC-32 with polynomial 0xedb88320 of a byte array, building its 256-entry
 * table on the first call.
 */
package ralrarex.android.io;

public final class Crc32 {

	private static long[] crcTable = null;

	private Crc32() {
	}

	public static long checksum(byte[] buffer) {
		long crc = 0xffffffffL;
		int length = buffer.length;
		if (crcTable == null) {
			crcTable = new long[256];
			for (int i = 0; i < 256; i++) {
				long value = i;
				for (int j = 0; j < 8; j++) {
					if ((value & 1) != 0) {
						value = (value >> 1) ^ 0xedb88320L;
					} else {
						value >>= 1;
					}
				}
				crcTable[i] = value;
			}
		}
		for (int i = 0; i < length; i++) {
			// Only the low byte of crc XOR the sign-extended input byte indexes the table.
			crc = (crc >> 8) ^ crcTable[(((int) crc) ^ buffer[i]) & 0xFF];
		}
		// An empty buffer leaves crc at 0xffffffff, so the result is 0.
		return crc ^ 0xffffffffL;
	}
}
