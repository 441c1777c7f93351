package ralrarex.android.data;

import java.io.ByteArrayOutputStream;

/**
 * A growing byte buffer that records are written into with DataStreams.
 */
public final class RecordBuffer extends ByteArrayOutputStream {
	/**
	 * A copy of length bytes from offset.
	 */
	public byte[] slice(int offset, int length) {
		byte[] part = new byte[length];
		System.arraycopy(buf, offset, part, 0, length);
		return part;
	}
}
