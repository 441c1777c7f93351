package ralrarex.android.io;

import java.io.InputStream;

public final class StringUtils {
  
  /**
   * Default empty constructor.
   */
  
  private StringUtils() {
    return;
  }
  
  /**
   * Pad left source with character of size default.
   * 
   * @param s target value.
   * @param pad control character.
   * 
   * @return text left adjusted or empty.
   */
  
  public static String padLeft(String s, char pad) {
    // Default width is 2: padLeft("5", '0') gives "05".
    return padLeft(s, 2, pad);
  }
  
  /**
   * Pad left source with character of size.
   * 
   * @param s target value.
   * @param size of pad control value.
   * @param pad control character.
   * 
   * @return text left adjusted or empty.
   */
  
  public static String padLeft(String s, int size, char pad) {
    String result = "";
    
    int n = 0;
    
    // Width is measured in default-charset bytes, not chars. padLeft("7", 3, '0') gives "007";
    // longer input is returned untruncated.
    int increment = String.valueOf(pad).getBytes().length;
    
    int nsize = size - s.getBytes().length;
    while (n < nsize) {
      result = result + pad;
      n += increment;
    }
    
    result = result + s;
    
    return result;
  }
  
  /**
   * Replace indexed tokens.
   * 
   * @param i text values or empty.
   * @param tokens target tokens.
   * @return formatted text or empty.
   */
  
  public static String replaceTokens(String i, String tokens) {
    String ret = i;
    // tokens is tab-separated, and the r-th value replaces "<r>": ("<0> of <1>", "3\t10") gives "3
    // of 10". Values are applied in index order, so a value holding a later token gets replaced
    // too.
    String[] replaces = split(tokens, "\t", false);
    for (int r = 0; r < replaces.length; r++)
      ret = replaceAll(ret, "<" + r + ">", replaces[r]);
    return ret;
  }
  
  /**
   * Replace tokens on sources with new value.
   * 
   * @param i source strings or empty.
   * @param token target text values.
   * @param replace new string value.
   * @return formatted source or empty.
   */
  
  public static String replaceAll(String i, String token, String replace) {
    String ret = i;
    int n;
    // The search restarts from the beginning after each replacement. token must be non-empty and
    // replace must not contain token, or the loop never ends.
    while ((n = ret.indexOf(token)) != -1)
      ret = ret.substring(0, n) + replace + ret.substring(n + token.length());
    return ret;
  }
  
  /**
   * Convert data to string using possible encoding.
   * 
   * @param _b valid bytes or sized zero.
   * @return decoded string.
   */
  
  public static String decodeBytes(byte[] _b) {
    // Guesses the charset in stages: control bytes, then pure ASCII, then JIS escape sequences,
    // then scoring of Shift_JIS, EUC and UTF-8 byte patterns.
    String loc = null;
    byte[] b = _b;
    // control bytes mark binary data unless a UTF-16 pattern is seen
    boolean binary = false;
    for (int n = 0; n < b.length; n++) {
      int k = b[n] & 0xFF;
      if (k <= 6 || k == 127 || k == 255) {
        // A zero byte followed by a byte of at most 127 selects "Unicode", even if earlier bytes
        // already set binary.
        if (k == 0 && n < b.length - 1 && (b[(n + 1)] & 0xFF) <= 127) {
          loc = "Unicode";
          break;
        }
        binary = true;
      }
    }
    if (loc == null && !binary) {
      boolean ascii = true;
      for (int n = 0; n < b.length; n++) {
        int k = b[n] & 0xFF;
        if (k == 27 || 128 <= k) {
          ascii = false;
          break;
        }
      }
      if (ascii)
        loc = "ASCII";
    }
    if (loc == null && !binary)
      for (int n = 0; n < b.length - 2; n++) {
        int n1 = b[n] & 0xFF;
        int n2 = b[(n + 1)] & 0xFF;
        int n3 = b[(n + 2)] & 0xFF;
        if (n1 == 27) {
          if (n2 == 36 && 
              n3 == 64) {
            loc = "JIS";
            break;
          }
          else if (n2 == 36 && 
              n3 == 66) {
            loc = "JIS";
            break;
          } else if (n2 == 40 && 
              (n3 == 66 || n3 == 74)) {
            loc = "JIS";
            break;
          } else if (n2 == 40 && 
              n3 == 73) {
            loc = "JIS";
            break;
          }
          if (n < b.length - 3) {
            int n4 = b[(n + 3)] & 0xFF;
            if (n2 == 36 && n3 == 40 && n4 == 68) {
              loc = "JIS";
              break;
            }
            if (n < b.length - 5 && n2 == 38 && n3 == 64 && n4 == 27) {
              int n5 = b[(n + 4)] & 0xFF;
              int n6 = b[(n + 5)] & 0xFF;
              if (n5 == 36 && n6 == 66) {
                loc = "JIS";
                break;
              }
            }
          }
        }
      }
    if (loc == null && !binary) {
      int sjis = 0;
      for (int i = 0; i < b.length - 1; i++) {
        int b1 = b[i] & 0xFF;
        int b2 = b[(i + 1)] & 0xFF;
        if (((129 <= b1) && (b1 <= 159)) || ((224 <= b1) && (b1 <= 252)))
          if (((64 <= b2) && (b2 <= 126)) || ((128 <= b2) && (b2 <= 252))) {
            sjis += 2;
            i++;
          }
      }
      int euc = 0;
      for (int i = 0; i < b.length - 1; i++) {
        int b1 = b[i] & 0xFF;
        int b2 = b[(i + 1)] & 0xFF;
        if ((((161 <= b1) && (b1 <= 254)) && ((161 <= b2) && (b2 <= 254))) || ((b1 == 142) && ((161 <= b2) && (b2 <= 223)))) {
          euc += 2;
          i++;
        }
        else if (i < b.length - 2) {
          int b3 = b[(i + 2)] & 0xFF;
          if ((b1 == 143) && ((161 <= b2) && (b2 <= 254)) && ((161 <= b3) && (b3 <= 254))) {
            euc += 3;
            i += 2;
          }
        }
      }
      int utf8 = 0;
      for (int i = 0; i < b.length - 1; i++) {
        int b1 = b[i] & 0xFF;
        int b2 = b[(i + 1)] & 0xFF;
        if (((192 <= b1) && (b1 <= 223)) && ((128 <= b2) && (b2 <= 191))) {
          utf8 += 2;
          i++;
        }
        else if (i < b.length - 2) {
          int b3 = b[(i + 2)] & 0xFF;
          if (((224 <= b1) && (b1 <= 239)) && ((128 <= b2) && (b2 <= 191)) && ((128 <= b3) && (b3 <= 191))) {
            utf8 += 3;
            i += 2;
          }
        }
      }
      // Scores are counts of bytes in valid pairs or triples. Only a strict winner is chosen, so
      // ties fall through to the platform default charset.
      if ((euc > sjis) && (euc > utf8))
        loc = "EUC";
      else if ((sjis > euc) && (sjis > utf8))
        loc = "Shift_JIS";
      else if ((utf8 > euc) && (utf8 > sjis))
        loc = "UTF-8";
    }
    // Binary data, ties and an unsupported charset name all decode with the platform default.
    // Empty input counts as ASCII and gives "".
    if (loc != null)
      try {
        return new String(b, loc);
      } catch (Exception ex) {
        return new String(b);
      }
    return new String(b);
  }
  
  /**
   * Split input text by separator.
   * 
   * If trim true, return trimmed text values.
   * 
   * @param i source or empty.
   * @param separator valid text.
   * @param trim text if true.
   * 
   * @return array of sources splitted.
   */
  
  public static String[] split(String i, String separator, boolean trim) {
    // Null or empty input gives an empty array. Empty pieces are kept: "a,,b" gives {"a", "",
    // "b"}, and "a," gives {"a", ""}.
    if (i == null || i.length() == 0)
      return new String[0];
    
    ObjectList list = new ObjectList();
    
    int n;
    int p = 0;
    do {
      String s = "";
      // separator must be non-empty, or p never advances and the loop never ends.
      n = i.indexOf(separator, p);
      if (n == -1)
        s = s + i.substring(p);
      else {
        s = s + i.substring(p, n);
        p = n + separator.length();
      }
      if (trim)
        s = s.trim();
      list.add(s);
    } while (n != -1);
    
    String[] ret = new String[list.size()];
    for (n = 0; n < ret.length; n++)
      ret[n] = ((String)list.get(n));
    return ret;
  }
  
  /**
   * Read data input using archive.
   * 
   * @param archive resources or empty.
   * @param resource target or empty.
   * 
   * @return string array with lines, or null if the resource is missing.
   */
  
  public static String[] readLines(DataArchive archive, String resource) {
    String[] lines = null;
    
    byte[] b = null;
    try {
      InputStream s = null;
      try {
        s = archive.getInputStream(resource);
        // A missing resource returns null.
        if (s == null)
          return lines;
        
        b = DataStreams.readAll(s);
        // Splits on "\n" only, so CRLF lines keep a trailing "\r". Bytes decode with the platform
        // default charset, not decodeBytes.
        lines = split(new String(b), "\n", false);
      } finally {
        if (s != null)
          s.close();
      }
    } catch (Exception e) {
      throw rethrow(e);
    }
    return lines;
  }
  
  /**
   * Split source using separator and trim strings result.
   * 
   * @param source valid or null.
   * @param separator valid.
   * 
   * @return string array with elements.
   */
  
  public static String[] splitTrimmed(String source, String separator) {
    return split(source, separator, true);
  }
  
  /**
   * Rethrow a checked exception without declaring it.
   */
  
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

}
