/*
 * Implementations report their stored state as a FeatureFlagValue, answer isEnabled either
 * globally or for the current user, and store a new group choice through enableForGroups.
 */
package jetbrains.charisma.main;

import jetbrains.exodus.entitystore.Entity;

/**
 * A switch for an unfinished or optional feature, turned on for chosen user groups on the
 * maintenance page.
 */
public interface FeatureFlag {
  String getDisplayedName();

  FeatureFlagValue getValue();

  boolean isEnabled();

  void enableForGroups(Iterable<Entity> groups);

  Iterable<Entity> getAllPossibleUserGroups();
}
