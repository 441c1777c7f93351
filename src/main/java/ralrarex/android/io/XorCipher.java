package ralrarex.android.io;

/**
 * XOR obfuscator using Key and Text.
 *  
 */

public final class XorCipher {
  
  /** Secret key for obfuscation */
  private static byte[] key = new byte[1];
  
  private XorCipher() {
    return;
  }
  
  /**
   * Sets secret key for obfuscation.
   * @param b secret key.
   */
  
  public static void setKey(byte[] b) {
    // Stores the caller's array without copying, and every caller shares it. An empty key makes
    // xorWithKey throw ArithmeticException on non-empty input.
    XorCipher.key = b;
  }

  /**
   * XOR every byte of b in place with the repeating key.
   * @param b block with target.
   */
  
  public static void xorWithKey(byte[] b) {
    int n = b.length;
    for (int i = 0; i < n; i++)
      b[i] =(byte) (b[i] ^ key[i % key.length]);
  }

  /**
   * Same as {@link #xorWithKey(byte[])}; XOR is its own inverse.
   * @param b block with target.
   */
  
  public static void apply(byte[] b) {
    xorWithKey(b);
    return;
  }
}
