package ralrarex.android.io;

/**
 * Bit easy operations helper.
 * 
 * Worry: not hold or free memory, use scratch by default.
 * 
 */

public final class BitOps {
  
  /** Two-byte scratch buffer. */
  private static byte[] scratchBytes = new byte[2];
  
  /** Scratch for integer halfs */
  private static short[] scratchShorts = new short[2];
  
  /** Scratch for long halfs */
  private static int[] scratchInts = new int[2];
  
  /**
   * Default empty constructor.
   */
  
  private BitOps() {
    return;
  }
  
  /**
   * Check for add bit flag on scope collection.
   * 
   * @param scope valid target.
   * @param mask valid mask per single value.
   * @return true if scope bits has bit value.
   */
  
  public static boolean hasBits(int scope, int mask) {
    // True if any bit of mask is set, not all of them: hasBits(5, 3) is true.
    return (scope & mask) != 0;
  }
  
  /**
   * Split in two parts hexadecimal long value.
   * 
   * Worry: return reference of scratchInts buffer.
   * 
   * @param data valid long value.
   * @return reference of two signed long halfs return.
   */
  
  public static int[] splitLong(long data) {
    // Returns the shared scratchInts array, which the next call overwrites. Example:
    // 0x0000000100000002L gives {1, 2}, and -1L gives {-1, -1}.
    scratchInts[0] = (int) ((data & 0xFFFFFFFF00000000L) >> 32);
    scratchInts[1] = (int) ((data & 0x00000000FFFFFFFFL));
    return scratchInts;
  }
  
  /**
   * Split in two parts hexadecimal integer value.
   * 
   * Worry: return reference of scratchShorts buffer.
   * 
   * @param data valid integer value.
   * @return reference of two signed short halfs return.
   */

  public static short[] splitInt(int data) {
    // Returns the shared scratchShorts array, overwritten the same way. Example: 0x8000FFFF gives
    // {-32768, -1}, since each half is cast to short.
    scratchShorts[0] = (short) ((data & 0xFFFF0000) >> 16);
    scratchShorts[1] = (short) (data & 0x0000FFFF);
    return scratchShorts;
  }
  
  /**
   * Append bit in the bitmask.
   * Return mask with the bits set.
   * 
   * @param scope mask target valid or zero.
   * @param bit add to mask.
   * @return mask with applied value.
   */

  public static int withBits(int scope, int bit) {
    int orMask = bit;
    return scope | orMask;
  }
  
  /**
   * Clear bit in the bitmask.
   * Return new normalized mask.
   * 
   * @param scope mask with target or zero.
   * @param bit mask to clear from scope.
   * @return mask with applied negative value.
   */
  
  public static int clearBits(int scope, int bit) {
    int notMask = ~bit;
    return scope & notMask;
  }

  /**
   * Join low and high half to long value.
   * 
   * @param high valid signed integer.
   * @param low valid signed integer.
   * @return long value.
   */
  
  public static long joinLong(int high, int low) {
    
    // Masking the low half stops sign extension from filling the high bits: joinLong(1, -1) is
    // 0x00000001FFFFFFFFL. This is the inverse of splitLong.
    long joined = low & 0xFFFFFFFFL;
    long flux = high & 0xFFFFFFFFL;
    return flux << 32 | joined;
  }
}
