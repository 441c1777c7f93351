package ralrarex.android.io;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Basic read/write data using streams.
 *  
 */

public final class DataStreams {

  /**
   * Default empty constructor.
   */

  private DataStreams() {
    return;
  }

  /**
   * Write single data byte.
   *
   * @param output valid target output stream.
   * @param b valid byte value.
   */

  public static void writeByte(OutputStream output, byte b) {
    // OutputStream.write(int) keeps only the low 8 bits. Checked exceptions here and in most
    // methods below are rethrown unchecked.
    try {
      output.write(b);
    } catch (Exception e) {
      throw rethrow(e);
    }
  }

  /**
   * Write float to output stream.
   *
   * @param output output stream.
   * @param data float value.
   */

  public static void writeFloat(OutputStream output, float data) {
    // floatToIntBits collapses every NaN to one canonical value, so NaN payloads are not
    // preserved.
    writeInt(output, Float.floatToIntBits(data));
  }

  /**
   * Write signed integer to output stream.
   *
   * @param output output stream.
   * @param data integer value.
   */

  public static void writeInt(OutputStream output, int data) {
    // Big-endian through a buffer of the call's own, so threads never mix their bytes:
    // 0x01020304 is written as bytes 01 02 03 04.
    try {
      int n = 0;
      byte[] intBuffer = new byte[4];

      intBuffer[n++] = (byte) ((data >> 24) & 0xFF);
      intBuffer[n++] = (byte) ((data >> 16) & 0xFF);
      intBuffer[n++] = (byte) ((data >> 8) & 0xFF);
      intBuffer[n++] = (byte) ((data >> 0) & 0xFF);

      output.write(intBuffer);
    } catch (Exception e) {
      throw rethrow(e);
    }
  }

  /**
   * Write signed long to output stream.
   *
   * @param output output stream.
   * @param data long value.
   * @throws IOException on error.
   */

  public static void writeLong(OutputStream output, long data) throws IOException {
    byte[] longBuffer = new byte[8];
    output.write(LongBytes.toBytes(data, longBuffer));
  }

  /**
   * Write string to output stream with size prefix.
   *
   * @param output output stream.
   * @param data string value.
   */

  public static void writeString(OutputStream output, String data) {
    // Uses the platform default charset, while readString decodes with StringUtils.decodeBytes.
    // Null data throws NullPointerException.
    DataStreams.writeBytes(output, data.getBytes(), true);
  }

  /**
   * Write signed short to data output.
   *
   * @param output data output stream.
   * @param data valid short to write.
   * @throws IOException on error.
   */

  public static void writeShort(OutputStream output, short data) throws IOException {
    int n = 0;
    byte[] shortBuffer = new byte[2];

    shortBuffer[n++] = (byte) ((data >> 8) & 0xFF);
    shortBuffer[n++] = (byte) ((data >> 0) & 0xFF);

    // Big-endian. Unlike most writers here, this one declares IOException instead of rethrowing
    // it.
    output.write(shortBuffer);
  }

  /**
   * Write bool to output stream.
   *
   * @param output output stream.
   * @param data bool value.
   */

  public static void writeBoolean(OutputStream output, boolean data) {
    try {
      output.write((byte) (data ? 1 : 0));
    } catch (Exception e) {
      throw rethrow(e);
    }
  }

  /**
   * Write block data to output stream.
   *
   * Not prefix writes as size.
   *
   * @param output output stream.
   * @param data raw data.
   */

  public static void writeRaw(OutputStream output, byte[] data) {
    writeBytes(output, data, false);
  }

  /**
   * Write block data to output stream.
   *
   * Write integer size prefix if {@code compact} is true.
   * Ignore empty blocks.
   *
   * @param output output stream.
   * @param data valid data block.
   */

  public static void writeBytes(OutputStream output, byte[] data, boolean compact) {
    try {
      if (compact) {
        // The prefix is a 4-byte big-endian length. An empty block writes only the prefix, and
        // readBytes reads it back as an empty array.
        int ndata = data.length;
        DataStreams.writeInt(output, ndata);
      }
      if (data.length > 0)
        output.write(data);
      return;
    } catch (Exception e) {
      throw rethrow(e);
    }
  }

  /**
   * Read stream of data for next target block.
   * Block size is read first as integer.
   *
   * @param input data input stream.
   * @return read block.
   */

  public static byte[] readBytes(InputStream input) {
    // A negative length throws IOException, and a length longer than the rest of the stream throws
    // EOFException.
    int ndata = readInt(input);
    return DataStreams.readFully(input, ndata);
  }

  /**
   * Read exactly {@code size} bytes from stream.
   *
   * @param input data input stream.
   * @param size number of bytes to read.
   * @return read block.
   */

  public static byte[] readFully(InputStream input, int size) {
    try {
      boolean eof = false;

      int n = 0;
      int r;
      // Negative sizes fail before any allocation.
      if (size < 0)
        throw new IOException("request[" + size + "]");
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      // The chunk is capped at 8192, so a large declared size allocates nothing up front. Size
      // 20000 is read in chunks of at most 8192.
      byte[] bytes = new byte[Math.min(size, 8192)];

      while ((n < size) && !eof) {
        r = input.read(bytes, 0, Math.min(bytes.length, size - n));
        if (r < 0)
          eof = true;
        else {
          n += r;
          if (r > 0)
            buffer.write(bytes, 0, r);
        }
      }
      // A stream that ends early throws EOFException with both counts, e.g. "request[10] read[4]".
      if (n < size)
        throw new EOFException("request[" + size + "]" + " read[" + n + "]");

      byte[] data = buffer.toByteArray();
      return data;
    } catch (IOException e) {
      throw rethrow(e);
    }
  }

  /**
   * Read exactly {@code size} bytes from stream into {@code buffer}.
   *
   * @param input data stream.
   * @param buffer target buffer.
   * @param size number of bytes to read.
   * @return the given buffer.
   */

  private static byte[] readFullyInto(InputStream input, byte[] buffer, int size) {
    // Reads into the caller's buffer and returns it. Every primitive read passes a buffer of its
    // own, so threads reading at once never share one.
    try {
      boolean eof = false;

      int n = 0;
      int r;
      while ((n < size) && !eof) {
        r = input.read(buffer, n, size - n);
        if (r < 0)
          eof = true;
        else n += r;
      }
      if (n < size)
        throw new EOFException("request[" + size + "]" + " read[" + n + "]");
      return buffer;
    } catch (IOException e) {
      throw rethrow(e);
    }
  }

  /**
   * Read the rest of the stream until its end.
   *
   * @param input data input stream.
   * @return read block of arbitrary size.
   */

  public static byte[] readAll(InputStream input) throws IOException {
    // Reads until end of stream; input is not closed.
    boolean eof = false;

    int n;
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    byte[] bytes = new byte[1024];
    while (!eof) {
      n = input.read(bytes, 0, bytes.length);
      if (n < 0)
        eof = true;
      else if (n > 0)
        buffer.write(bytes, 0, n);
    }
    byte[] data = buffer.toByteArray();
    return data;
  }

  public static byte readByte(InputStream input) {
    byte[] readBuffer = new byte[8];
    byte[] data = DataStreams.readFullyInto(input, readBuffer, 1);
    return data[0];
  }

  /**
   * Read signed short.
   *
   * @param input data stream.
   * @return new signed short.
   */

  public static short readShort(InputStream input) {
    byte[] readBuffer = new byte[8];
    byte[] data = DataStreams.readFullyInto(input, readBuffer, 2);

    int n = 0;
    // Example: bytes FF FE give -2.
    short value = (short) (((data[n++] & 0xFF) << 8) | (data[n++] & 0xFF));
    return value;
  }

  /**
   * Read integer value.
   *
   * @param input data stream.
   * @return integer value from stream.
   */

  public static int readInt(InputStream input) {
    byte[] readBuffer = new byte[8];
    byte[] data = DataStreams.readFullyInto(input, readBuffer, 4);

    int n = 0;
    // Big-endian: bytes 01 02 03 04 give 0x01020304.
    int value = ((data[n++] & 0xFF) << 24) | ((data[n++] & 0xFF) << 16) | ((data[n++] & 0xFF) << 8) | ((data[n++] & 0xFF) << 0);
    return value;
  }

  /**
   * Read long integer value.
   *
   * @param input data stream.
   * @return integer value from stream.
   */

  public static long readLong(InputStream input) {
    byte[] readBuffer = new byte[8];
    byte[] data = DataStreams.readFullyInto(input, readBuffer, 8);
    long value = LongBytes.fromBytes(data);
    return value;
  }

  /**
   * Read boolean value from single byte.
   *
   * @param input data stream.
   * @return read boolean value.
   */

  public static boolean readBoolean(InputStream input) {
    byte[] readBuffer = new byte[8];
    byte[] data = DataStreams.readFullyInto(input, readBuffer, 1);
    byte b = data[0];
    // Only byte 1 reads as true; any other value, including 2, is false.
    boolean value = b == 1;
    return value;
  }

  /**
   * Read stream as float value.
   *
   * @param input data stream.
   * @return read float value.
   */

  public static float readFloat(InputStream input) {
    int datai = DataStreams.readInt(input);
    float value = Float.intBitsToFloat(datai);
    return value;
  }

  /**
   * Read stream as string value.
   *
   * Use integer size prefix.
   *
   * @param input data stream.
   * @return new string.
   */

  public static String readString(InputStream input) {
    byte[] data = DataStreams.readBytes(input);
    String value = StringUtils.decodeBytes(data);
    return value;
  }

  /**
   * Rethrow a checked exception without declaring it.
   */

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
