/*
 * Stores the flag under its property name via FeatureFlagValue, offering only the all-users group,
 * and reports it on whenever the saved group list is non-empty, regardless of who is logged in.
 */
package jetbrains.charisma.main;

import java.util.Collections;

import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.exodus.entitystore.Entity;

/**
 * A feature flag that is on or off for everybody: it is on when the all-users group is chosen
 * for it. A flag never saved takes the default value. Subclasses hear of each change.
 */
public abstract class GlobalAbstractFeatureFlag implements FeatureFlag {
  private final String propertyName;
  private final boolean defaultValue;

  public GlobalAbstractFeatureFlag(String propertyName) {
    this(propertyName, false);
  }

  public GlobalAbstractFeatureFlag(String propertyName, boolean defaultValue) {
    this.propertyName = propertyName;
    this.defaultValue = defaultValue;
  }

  public FeatureFlagValue getValue() {
    // A default-on flag that was never saved therefore reads as enabled with the all-users group
    // already chosen.
    return FeatureFlagValue.load(propertyName, defaultValue, getAllPossibleUserGroups());
  }

  public boolean isEnabled() {
    return getValue().isEnabled();
  }

  public void enableForGroups(Iterable<Entity> groups) {
    // The old value must be read before save overwrites the blob; otherwise the comparison below
    // would see the new state twice.
    FeatureFlagValue oldValue = getValue();
    FeatureFlagValue newValue = FeatureFlagValue.save(propertyName, groups);
    // onChange fires only when on/off flips; replacing one non-empty group choice with another
    // does not call it.
    if (newValue.isEnabled() != oldValue.isEnabled()) {
      onChange(newValue, oldValue);
    }
  }

  public Iterable<Entity> getAllPossibleUserGroups() {
    return Collections.singletonList(UserGroupImpl.getAllUsersGroup());
  }

  public void onChange(FeatureFlagValue newValue, FeatureFlagValue oldValue) {
  }
}
