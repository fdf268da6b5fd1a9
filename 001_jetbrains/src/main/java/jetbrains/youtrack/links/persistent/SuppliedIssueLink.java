/*
 * A fixed set of link types whose display texts come from the localizer bean. Each text is found
 * under a key built from the constant's internal name and a part.
 */
package jetbrains.youtrack.links.persistent;

import java.util.Locale;

import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

/**
 * The link types the program creates itself (see IssueLinkTypeAux), with their names and roles
 * in a given locale.
 */
public enum SuppliedIssueLink {
  RELATES("Relates"),
  DEPEND("Depend"),
  DUPLICATE("Duplicate"),
  SUBTASK("Subtask");

  private final String name;

  SuppliedIssueLink(String name) {
    this.name = name;
  }

  public String getName(Locale locale) {
    return msg("name", locale);
  }

  public String getSourceToTarget(Locale locale) {
    return msg("sourceToTarget", locale);
  }

  public String getTargetToSource(Locale locale) {
    return msg("targetToSource", locale);
  }

  private String msg(String part, Locale locale) {
    // For DEPEND with the part sourceToTarget, the key is SuppliedIssueLink.Depend.sourceToTarget,
    // looked up in the requested locale.
    return ((Localizer) ServiceLocator.getBean("localizer")).getMsgInLocale("SuppliedIssueLink." + name + "." + part, locale);
  }

  /**
   * The supplied link with this (default locale) name, or null.
   */
  public static SuppliedIssueLink getByName(String name) {
    for (SuppliedIssueLink link : values()) {
      // The match is exact and case-sensitive on the internal name, so "relates" finds nothing. A
      // null argument returns null rather than throwing, because equals is called on the
      // constant's name.
      if (link.name.equals(name)) {
        return link;
      }
    }
    return null;
  }
}
