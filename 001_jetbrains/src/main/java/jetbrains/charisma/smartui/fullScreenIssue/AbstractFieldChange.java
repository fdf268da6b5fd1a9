/*
 * Base for a field change that holds the two issue versions. Subclasses supply the single values
 * and hasChanges, and this class turns them into value lists and into the HTML spans used by
 * change presentations.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import java.util.Collections;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;

/**
 * A field's change between two versions of an issue.
 */
public abstract class AbstractFieldChange<T> implements IssueFieldChange {
  protected final Entity previousIssue;
  protected final Entity nextIssue;

  protected AbstractFieldChange(Entity previous, Entity next) {
    this.previousIssue = previous;
    this.nextIssue = next;
  }

  /**
   * Unless a subclass overrides it, any change counts as visible.
   */
  public boolean hasVisibleChanges() {
    return hasChanges();
  }

  public Iterable<String> getPreviousValues() {
    String value = getPreviousValue();
    // A null value gives an empty list, so callers can iterate without a null check; any other
    // value gives a list of one.
    return (value == null ? Collections.<String>emptyList() : Collections.singletonList(value));
  }

  public Iterable<String> getNextValues() {
    String value = getNextValue();
    return (value == null ? Collections.<String>emptyList() : Collections.singletonList(value));
  }

  /**
   * Writes one value in a span of the given class; afterOld puts an arrow before it, from the old
   * value written before. Returns false, the afterOld of a following value.
   */
  public static boolean appendBuilder(StringBuilder sb, String cssClass, String value, boolean afterOld) {
    if (afterOld) {
      sb.append("<span class=\"").append(DELIMITER).append("\">&rarr;</span>");
    }
    // The value is HTML-escaped, but the class name is written as given.
    sb.append("<span class=\"").append(cssClass).append("\">").append(BaseHtmlStringUtil.html(value)).append("</span>");
    return false;
  }
}
