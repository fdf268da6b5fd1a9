/*
 * A global flag with no behaviour of its own; the constructors pass the property name and the
 * optional default (false when omitted) straight to the base class.
 */
package jetbrains.charisma.main;

/**
 * Global flag: Permission management in Hub.
 */
public class HubPermissionManagementFeatureFlag extends GlobalAbstractFeatureFlag {
  public HubPermissionManagementFeatureFlag(String propertyName) {
    super(propertyName);
  }

  public HubPermissionManagementFeatureFlag(String propertyName, boolean defaultValue) {
    super(propertyName, defaultValue);
  }

  public String getDisplayedName() {
    return "Permission management in Hub";
  }
}
