/*
 * Converts a flag's stored group ids into a FeatureFlagValue and back. load reads the blob named
 * "featureFlag." plus the property name from the applicationMetaData bean, and save overwrites
 * that same blob. Both derive the enabled state from whether any groups remain.
 */
package jetbrains.charisma.main;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.List;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityRemovedInDatabaseException;
import jetbrains.exodus.entitystore.PersistentEntityId;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * The user groups a feature flag is on for; the flag is enabled when there is at least one. The
 * groups are kept as a list of entity ids in a blob of the application meta data, one blob per
 * flag; a flag never saved takes its default.
 */
public class FeatureFlagValue {
  private static final String BLOB_PREFIX = "featureFlag.";
  private final boolean enabled;
  private final List<Entity> userGroups;

  public FeatureFlagValue(boolean enabled, List<Entity> userGroups) {
    this.enabled = enabled;
    this.userGroups = userGroups;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public Iterable<Entity> getUserGroups() {
    return userGroups;
  }

  /*package*/ static FeatureFlagValue load(String propertyName, boolean defaultValue, Iterable<Entity> defaultGroups) {
    String ids = PrimitiveAssociationSemantics.getBlobAsString((Entity) ServiceLocator.getBean("applicationMetaData"), BLOB_PREFIX + propertyName);
    List<Entity> groups = new ArrayList<Entity>();
    // No blob means the flag was never saved: a default of true copies the default groups in, and
    // a default of false leaves the list empty whatever defaultGroups holds.
    if (ids == null) {
      if (defaultValue) {
        for (Entity group : defaultGroups) {
          groups.add(group);
        }
      }
      return new FeatureFlagValue(defaultValue, groups);
    }
    for (String id : ids.split(",")) {
      // Pieces with no characters, such as the single piece of a blob without ids, are skipped
      // rather than parsed.
      if (id.length() == 0) {
        continue;
      }
      Entity group;
      try {
        group = DnqUtils.getCurrentTransientSession().getEntity(PersistentEntityId.toEntityId(id));
      } catch (EntityRemovedInDatabaseException e) {
        continue;
      }
      if (!(EntityOperations.equals(group, null)) && !(EntityOperations.isRemoved(group))) {
        groups.add(group);
      }
    }
    // Enabled is recomputed from the groups that survived, so a saved list whose groups have all
    // been deleted now reads as off.
    return new FeatureFlagValue(!(groups.isEmpty()), groups);
  }

  /*package*/ static FeatureFlagValue save(String propertyName, Iterable<Entity> groups) {
    StringBuilder ids = new StringBuilder();
    List<Entity> list = new ArrayList<Entity>();
    // Null groups are saved like an empty choice: the blob gets no ids and the returned value is
    // disabled.
    if (groups != null) {
      for (Entity group : groups) {
        if (ids.length() > 0) {
          ids.append(",");
        }
        ids.append(group.toIdString());
        list.add(group);
      }
    }
    PrimitiveAssociationSemantics.setBlob((Entity) ServiceLocator.getBean("applicationMetaData"), BLOB_PREFIX + propertyName, ids.toString());
    return new FeatureFlagValue(!(list.isEmpty()), list);
  }
}
