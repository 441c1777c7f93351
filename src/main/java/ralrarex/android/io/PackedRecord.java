package ralrarex.android.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Five optional typed arrays serialized as tuples: an int tuple count, then for each tuple an int
 * type, an int element count and the elements. Types are 0 children, 1 ints, 2 longs, 3 strings
 * and 4 blobs.
 */
public final class PackedRecord {
  
  /* Packed values children. */
  public PackedRecord[] children;
  
  /* Packed values as integers. */
  public int[] ints;

  /* The names the game's records give ints: always the same array. */
  public int[] values, settings;
  
  /* Packed values as long integers. */
  public long[] longs;
  
  /* Packed values as string. */
  public String[] strings;
  
  /* Packed values as byte array. */
  public byte[][] blobs;
  
  /** Create default instance. */
  
  public PackedRecord() {
    return;
  }
  
  /**
   * Create filled instance.
   * 
   * @param records children or null.
   * @param packed ints or null.
   * @param ebbed longs or null.
   * @param tring strings or null.
   * @param binary blobs or null.
   */
  
  public PackedRecord(PackedRecord[] records, int[] packed, long[] ebbed, String[] tring, byte[][] binary) {
    this.setInts(packed);
    this.setLongs(ebbed);
    this.setStrings(tring);
    this.setBlobs(binary);
    this.setChildren(records);
  }
  
  /**
   * Create copied instance.
   * @param record to copy or default instance.
   */
  
  private PackedRecord(PackedRecord record) {
    if (record != null) {
      this.setInts(record.ints);
      this.setLongs(record.longs);
      this.setStrings(record.strings);
      this.setBlobs(record.blobs);
      this.setChildren(record.children);
    }
  }
  
  /**
   * Merge tuples data from input stream.
   * @param input tuples incoming.
   */
  
  private void readFrom(InputStream input) {
    // Merges into the current fields instead of replacing them. An existing array keeps its
    // length, so extra incoming elements are read and dropped, and surplus old elements stay.
    int ntuple = DataStreams.readInt(input);
    for (int i = 0; i < ntuple; i++) {
      int type = DataStreams.readInt(input);
      int size = DataStreams.readInt(input);
      if (type == 0) {
        
        // Width is 4 for children, strings and blobs because each element carries at least its
        // 4-byte length prefix.
        checkSize(input, size, 4);
        if (this.children == null)
          this.children = new PackedRecord[size];
        
        for (int n = 0; n < size; n++) {
          // Each child parses into a copy of the existing child at that index, so nested records
          // merge the same way.
          PackedRecord record = new PackedRecord(n < this.children.length ? this.children[n] : null);
          
          byte[] block = DataStreams.readBytes(input);
          record.parseFrom(block);
          if (n >= 0 && n < this.children.length)
            this.children[n] = record;
        }
      } else if (type == 1) {
        
        checkSize(input, size, 4);
        if (this.ints == null)
          this.ints = new int[size];
        this.values = this.settings = this.ints;
        
        for (int n = 0; n < size; n++) {
          int num = DataStreams.readInt(input);
          if (n >= 0 && n < this.ints.length)
            this.ints[n] = num;
        }
      } else if (type == 2) {
        checkSize(input, size, 8);
        if (this.longs == null)
          this.longs = new long[size];
        
        for (int n = 0; n < size; n++) {
          long num = DataStreams.readLong(input);
          if (n >= 0 && n < this.longs.length)
            this.longs[n] = num;
        }
      } else if (type == 3) {
        
        
        checkSize(input, size, 4);
        if (this.strings == null)
          this.strings = new String[size];
        
        for (int n = 0; n < size; n++) {
          byte[] block = DataStreams.readBytes(input);
          if (n >= 0 && n < this.strings.length)
            this.strings[n] = StringUtils.decodeBytes(block);
        }
      } else if (type == 4) {
        
        checkSize(input, size, 4);
        if (this.blobs == null)
          this.blobs = new byte[size][];
        
        for (int n = 0; n < size; n++) {
          byte[] block = DataStreams.readBytes(input);
          if (n >= 0 && n < this.blobs.length)
            this.blobs[n] = block;
        }
      }
    }
  }
  
  /**
   * Check that a tuple size fits in the remaining input.
   * @param input tuples incoming.
   * @param size tuple element count.
   * @param width minimum bytes per element.
   */
  
  private static void checkSize(InputStream input, int size, int width) {
    // Rejects negative sizes and sizes the remaining bytes cannot hold, before any array is
    // allocated. Example: size 10, width 4 and 30 bytes left give 30 / 4 = 7, so EOFException.
    try {
      if (size < 0 || size > input.available() / width)
        throw new EOFException("request[" + size + "]");
    } catch (IOException e) {
      throw rethrow(e);
    }
  }
  
  /**
   * Write all five tuples, each with type and size prefix, to output.
   * 
   * @param output data output stream.
   * @throws IOException on error.
   */
  
  private void writeTo(OutputStream output) throws IOException {
    // All five tuples are always written. A null array is written with size 0 and reads back as an
    // empty array, not null.
    DataStreams.writeInt(output, 5);
    for (int i = 0; i < 5; i++) {
      DataStreams.writeInt(output, i);
      int size = 0;
      if (i == 0)
        if (this.children != null)
          size = this.children.length;
      if (i == 1)
        if (this.ints != null)
          size = this.ints.length;
      if (i == 2)
        if (this.longs != null)
          size = this.longs.length;
      if (i == 3)
        if (this.strings != null)
          size = this.strings.length;
      if (i == 4)
        if (this.blobs != null)
          size = this.blobs.length;
      DataStreams.writeInt(output, size);
      if (i == 0) {
        if (this.children != null)
          for (int n = 0; n < this.children.length; n++) {
            // Null elements in children, strings or blobs throw NullPointerException here and
            // below.
            byte[] block = this.children[n].toByteArray();
            DataStreams.writeBytes(output, block, true);
          }
      } else if (i == 1) {
        if (this.ints != null)
          for (int n = 0; n < this.ints.length; n++)
            DataStreams.writeInt(output, this.ints[n]);
      } else if (i == 2) {
        if (this.longs != null)
          for (int n = 0; n < this.longs.length; n++)
            DataStreams.writeLong(output, this.longs[n]);
      } else if (i == 3) {
        if (this.strings != null)
          for (int n = 0; n < this.strings.length; n++) {
            // Encoded with the platform default charset, while reading decodes through
            // StringUtils.decodeBytes.
            byte[] block = this.strings[n].getBytes();
            DataStreams.writeBytes(output, block, true);
          }
      } else if (i == 4) {
        if (this.blobs != null)
          for (int n = 0; n < this.blobs.length; n++)
            DataStreams.writeBytes(output, this.blobs[n], true);
      }
    }
  }
  
  /**
   * Set integers tuple.
   * @param packed target int array.
   */
  
  private void setInts(int[] packed) {
    this.ints = null;
    if (packed != null) {
      this.ints = new int[packed.length];
      System.arraycopy(packed, 0, this.ints, 0, this.ints.length);
    }
    this.values = this.settings = this.ints;
  }
  
  /**
   * Set longs tuple.
   * @param ebbed target long array.
   */
  
  private void setLongs(long[] ebbed) {
    this.longs = null;
    if (ebbed != null) {
      this.longs = new long[ebbed.length];
      System.arraycopy(ebbed, 0, this.longs, 0, this.longs.length);
    }
  }
  
  /**
   * Set strings tuple.
   * @param tring target string array.
   */
  
  private void setStrings(String[] tring) {
    // Only the array is copied; the String elements are shared.
    this.strings = null;
    if (tring != null) {
      this.strings = new String[tring.length];
      System.arraycopy(tring, 0, this.strings, 0, this.strings.length);
    }
  }
  
  /**
   * Set children tuple.
   * @param records target children array.
   */
  
  private void setChildren(PackedRecord[] records) {
    // Deep copy: every child is copied recursively, so later changes to the source tree do not
    // reach this record.
    this.children = null;
    if (records != null) {
      this.children = new PackedRecord[records.length];
      for (int n = 0; n < this.children.length; n++)
        this.children[n] = new PackedRecord(records[n]);
    }
  }
  
  /**
   * Set binary blobs.
   * @param binary target byte array.
   */
  
  private void setBlobs(byte[][] binary) {
    this.blobs = null;
    if (binary != null) {
      // Each blob is copied; a null blob throws NullPointerException.
      this.blobs = new byte[binary.length][];
      for (int n = 0; n < this.blobs.length; n++) {
        this.blobs[n] = new byte[binary[n].length];
        System.arraycopy(binary[n], 0, this.blobs[n], 0, this.blobs[n].length);
      }
    }
  }
  
  /**
   * Parse merge packed data tuples from input.
   * @param input block with packed tuples data.
   */
  
  public final void parseFrom(byte[] input) {
    // Truncated input surfaces as an unchecked EOFException. The record may already hold the
    // tuples parsed before the failure.
    try {
      ByteArrayInputStream stream = null;
      try {
        stream = new ByteArrayInputStream(input);
        this.readFrom(stream);
      } finally {
        if (stream != null)
          stream.close();
      }
    } catch (IOException e) {
      throw rethrow(e);
    }
  }
  
  /**
   * Create packed bytes from valid tuples.
   * @return packet bytes array.
   */
  
  public final byte[] toByteArray() {
    try {
      ByteArrayOutputStream stream = null;
      try {
        stream = new ByteArrayOutputStream();
        
        this.writeTo(stream);
        
        return stream.toByteArray();
      } finally {
        if (stream != null)
          stream.close();
      }
    } catch (IOException e) {
      throw rethrow(e);
    }
  }
  
  /**
   * Rethrow a checked exception without declaring it.
   */
  
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // Throws checked exceptions without declaring them. Callers write "throw rethrow(e)" so the
    // compiler sees the branch end; it never returns.
    throw (T) thrown;
  }
}
