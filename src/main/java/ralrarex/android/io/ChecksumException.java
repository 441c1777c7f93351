package ralrarex.android.io;

import java.io.IOException;

/**
 * Stored data whose CRC does not match its checksum.
 */
public class ChecksumException extends IOException {
}
