/*
 * Only supplies a display name; storage, the default (false unless given) and the on/off logic all
 * come from GlobalAbstractFeatureFlag.
 */
package jetbrains.charisma.main;

/**
 * Global flag: Multiple issue drafts.
 */
public class MultipleDraftsFeatureFlag extends GlobalAbstractFeatureFlag {
  public MultipleDraftsFeatureFlag(String propertyName) {
    super(propertyName);
  }

  public MultipleDraftsFeatureFlag(String propertyName, boolean defaultValue) {
    super(propertyName, defaultValue);
  }

  public String getDisplayedName() {
    return "Multiple issue drafts";
  }
}
