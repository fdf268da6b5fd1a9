/*
 * Replacer for regex substitution that turns each match into an anchor opening in a new tab, with
 * group 1 as the href and group 2 as the text.
 */
package jetbrains.youtrack.ring.export;

import java.util.regex.Matcher;

import jetbrains.mps.baseLanguage.regexp.runtime.Replacer;

/**
 * Turns the link markup of an export message ("[url label]", already HTML-escaped; group 1 is the
 * URL and group 2 the label) into an HTML link.
 */
public class LinkReplacer implements Replacer {
  Object enclosingClass;
  Object closureContext;

  public LinkReplacer(Object enclosingClass, Object closureContext) {
    this.enclosingClass = enclosingClass;
    this.closureContext = closureContext;
  }

  public String replace(Matcher matcher) {
    return "<a href=\"" + matcher.group(1) + "\" target=\"_blank\">" + matcher.group(2) + "</a>";
  }
}
