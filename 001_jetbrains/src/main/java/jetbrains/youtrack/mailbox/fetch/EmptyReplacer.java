/*
 * Deletes each regex match: replace returns the empty string whatever the Matcher holds, and the
 * constructor only stores its two arguments.
 */
package jetbrains.youtrack.mailbox.fetch;

import java.util.regex.Matcher;

import jetbrains.mps.baseLanguage.regexp.runtime.Replacer;

public class EmptyReplacer implements Replacer {
  FetchedMessage enclosingClass;
  Object closureContext;

  public EmptyReplacer(FetchedMessage enclosingClass, Object closureContext) {
    this.enclosingClass = enclosingClass;
    this.closureContext = closureContext;
  }

  public String replace(Matcher matcher) {
    return "";
  }
}
