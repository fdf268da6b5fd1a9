/*
 * Unchecked exception for input that could not be parsed, keeping the text and the underlying
 * cause.
 */
package jetbrains.mps.parser.runtime.base;

public class ParseException extends RuntimeException {

  public ParseException(String query, Throwable cause) {
    super("Can't parse [" + query + "]", cause);
  }
}
