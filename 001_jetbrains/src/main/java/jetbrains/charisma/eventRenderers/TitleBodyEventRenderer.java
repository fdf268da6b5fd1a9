/*
 * The base class for renderers that split an event into a title and a body. Subclasses supply both
 * and share change() to format the old and new values around an arrow.
 */
package jetbrains.charisma.eventRenderers;

import jetbrains.charisma.event.Event;
import webr.framework.function.HtmlStringUtil;

/**
 * Renders an event as a title (what changed, plain text) followed by a body (how, html).
 */
public abstract class TitleBodyEventRenderer extends CategorizedEventRenderer {
  public String render(Event e) {
    StringBuilder sb = new StringBuilder();
    // The title is escaped here, so subclasses return plain text; the body is appended as is and
    // must already be html.
    sb.append("<span class=\"change-title\">").append(HtmlStringUtil.html(title(e))).append(":</span> ");
    sb.append("<span class=\"change-body\">").append(body(e)).append("</span>");
    return sb.toString();
  }

  protected abstract String title(Event e);

  protected abstract String body(Event e);

  /**
   * The arrow put between the old and the new value.
   */
  public static String getArrowDelimeter() {
    return " &rarr; ";
  }

  /**
   * Old values, an arrow and new values; empty sides are left out.
   */
  protected static String change(Iterable<String> removed, Iterable<String> added) {
    StringBuilder sb = new StringBuilder();
    String old = join(removed);
    String now = join(added);
    if (old.length() > 0) {
      sb.append("<span class=\"change-removed\">").append(old).append("</span>");
    }
    // The arrow is always written, even with an empty side: removed [] and added ["A"] gives "
    // &rarr; <span class="change-added">A</span>".
    sb.append(getArrowDelimeter());
    if (now.length() > 0) {
      sb.append("<span class=\"change-added\">").append(now).append("</span>");
    }
    return sb.toString();
  }

  private static String join(Iterable<String> values) {
    StringBuilder sb = new StringBuilder();
    for (String value : values) {
      if (sb.length() > 0) {
        sb.append(", ");
      }
      // Each value is escaped on its own and the values are joined with a comma and a space, so
      // ["x", "y"] becomes "x, y".
      sb.append(HtmlStringUtil.html(value));
    }
    return sb.toString();
  }
}
