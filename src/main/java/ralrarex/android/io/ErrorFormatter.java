package ralrarex.android.io;

/**
 * Format Errors to default string.
 * 
 * Don't throw any pointer exception.
 * 
 */

public final class ErrorFormatter {
  
  /**
   * Default empty constructor.
   */
  
  private ErrorFormatter() {
    return;
  }
  
  /**
   * Get string representation of exception.
   * 
   * @param msg optional value or null.
   * 
   * @return string representation of input parameters or empty.
   */
  
  public static String describe(String msg) {
    return format(msg, null);
  }
  
  /**
   * Get string representation of exception.
   * 
   * @param msg optional value or null.
   * @param e optional exception or null.
   * @return string representation of input parameters or empty.
   */
  
  public static String describe(String msg, Throwable e) {
    return format(msg, e);
  }
  
  /**
   * Get simple name from exception class as short error name
   * 
   * @param e optional exception or null.
   * 
   * @return simple name for the exception or empty string.
   */
  
  private static String simpleName(Throwable e) {
    // Drops the package, then a trailing "Exception", then a trailing "Error". java.io.IOException
    // gives "IO", and java.lang.Exception gives "".
    String result;
    if (e == null)
      result = "";
    else {
      Class<?> eclass = e.getClass();
      String name = eclass.getName();
      try {
        
        int n = name.lastIndexOf('.');
        if (n != -1)
          name = name.substring(n + 1);
        
        String token = "Exception";
        if (name.endsWith(token))
          name = name.substring(0, name.length()
              - token.length());
        
        token = "Error";
        if (name.endsWith(token))
          name = name.substring(0, name.length()
              - token.length());
        
        result = name;
      } catch (Exception ignored) {
        // Falls back to the full class name if trimming fails.
        result = eclass.getName();
      }
    }
    return result;
  }
  
  /**
   * Format input parameters as readable string.
   *  
   * @param msg optional value or null.
   * @return string representation of input parameters or empty.
   */
  
  public static String format(String msg) {
    return format(msg, null);
  }
  
  /**
   * Format input parameters as readable string.
   * 
   * @param msg optional value or null.
   * @param e optional exception or null.
   * @return string representation of input parameters or empty.
   */
  
  private static String format(String msg, Throwable e) {
    // Without an exception the message is returned alone. With one, the result is "Name:msg", or
    // just "Name" when msg is null.
    String result = msg;
    if (e != null) {
      result = simpleName(e);
      if (msg != null)
        result = result + ":" + msg;
    }
    // A null message with a null exception gives "", so callers never receive null.
    if (result == null)
      result = "";
    return result;
  }
}
