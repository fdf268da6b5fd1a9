/*
 * Stores the chosen groups through FeatureFlagValue with a default of off and no groups, and
 * offers every UserGroup entity as a choice. It answers isEnabled for the current user by checking
 * membership in the saved groups.
 */
package jetbrains.charisma.main;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Collections;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * A feature flag that is on for the members of the user groups chosen for it, and off for
 * everybody else, including when nobody is logged in.
 */
public class PerGroupFeatureFlag implements FeatureFlag {
  private final String propertyName;
  private String displayedName;

  public PerGroupFeatureFlag(String propertyName) {
    this.propertyName = propertyName;
  }

  public String getDisplayedName() {
    // Falls back to the property name until setDisplayedName is called.
    return (displayedName == null ? propertyName : displayedName);
  }

  public void setDisplayedName(String displayedName) {
    this.displayedName = displayedName;
  }

  public FeatureFlagValue getValue() {
    return FeatureFlagValue.load(propertyName, false, Collections.<Entity>emptyList());
  }

  public boolean isEnabled() {
    Entity user = CurrentUserResidence.getResident();
    if (EntityOperations.equals(user, null)) {
      return false;
    }
    // Returns true at the first group the user belongs to; with no saved groups the loop never
    // runs and the result is false.
    for (Entity group : getValue().getUserGroups()) {
      if (((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).isInGroup(group, user)) {
        return true;
      }
    }
    return false;
  }

  public void enableForGroups(Iterable<Entity> groups) {
    // Unlike the global flags, there is no change hook here, and the value that save returns is
    // dropped.
    FeatureFlagValue.save(propertyName, groups);
  }

  public Iterable<Entity> getAllPossibleUserGroups() {
    return QueryOperations.queryGetAll("UserGroup");
  }
}
