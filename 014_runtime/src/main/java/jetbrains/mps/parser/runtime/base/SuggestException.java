/*
 * Unchecked exception for a failed suggestion request, recording the input text, the caret offset
 * and the cause.
 */
package jetbrains.mps.parser.runtime.base;

public class SuggestException extends RuntimeException {

  public SuggestException(String query, int caret, Throwable cause) {
    super("Can't suggest: [" + query + "] at " + caret, cause);
  }
}
