/*
 * Filters the space-separated names of a class attribute against a fixed allow-list and joins the
 * kept names again with single spaces.
 */
package jetbrains.mps.webr.wiki.processor.runtime.utils;

import java.util.Set;

/**
 * Keeps only the allowed names of a class attribute; the attribute is dropped when none is left.
 */
public class ClassAttributeCreator implements AttributeCreator {
  private static final String CLASS = "class";
  private final Set<String> allowedClasses;

  public ClassAttributeCreator(Set<String> allowedClasses) {
    this.allowedClasses = allowedClasses;
  }

  public HtmlAttribute create(String attributeValue, TagTitle tag) {
    StringBuilder sb = new StringBuilder();
    // Example: " a  x b " with allowed names {a, b} is trimmed and split into a, x and b, and
    // yields class="a b". Matching is case-sensitive.
    for (String name : attributeValue.trim().split("\\s+")) {
      if (allowedClasses.contains(name)) {
        if (sb.length() > 0) {
          sb.append(' ');
        }
        sb.append(name);
      }
    }
    return sb.length() == 0 ? null : new HtmlAttribute(CLASS, sb.toString());
  }

  public String acceptableAttributeKey() {
    return CLASS;
  }
}
