/*
 * Works out which project custom fields a user may read and write, from the projects a subclass
 * reports for each permission. calculateProjectCustomFields reads each field's read and write
 * permission names from its prototype. It files the field under that prototype, under its bundle
 * if it has one, and in a flat set for each kind of access; the getters then return those
 * collections. A null project collection grants nothing, an empty one grants every project, and
 * any other grants only its members.
 */
package jetbrains.charisma.persistence.user;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.exodus.core.dataStructures.hash.HashMap;
import jetbrains.exodus.core.dataStructures.hash.HashSet;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public abstract class BasePermissionsData {
  /**
   * Keyed by prototype entity. Each list holds the admitted fields in the order they were met, and
   * a prototype has an entry only if at least one of its fields was admitted.
   */
  protected final Map<Entity, List<Entity>> readPermittedCustomFields = new HashMap<Entity, List<Entity>>();
  protected final Map<Entity, List<Entity>> writePermittedCustomFields = new HashMap<Entity, List<Entity>>();
  protected Map<Entity, List<Entity>> bundleReadPermittedCustomFields = new HashMap<Entity, List<Entity>>();
  protected Map<Entity, List<Entity>> bundleWritePermittedCustomFields = new HashMap<Entity, List<Entity>>();
  /**
   * Flat sets over all prototypes. Insertion order is kept, and a field added twice appears once.
   */
  protected final Set<Entity> allReadPermittedCustomFields = new LinkedHashSet<Entity>(10);
  protected final Set<Entity> allWritePermittedCustomFields = new LinkedHashSet<Entity>(10);
  /**
   * Only stored by the constructor and returned by getGroups.
   */
  protected Iterable<Entity> groups;

  public BasePermissionsData(final Iterable<Entity> groups) {
    this.groups = groups;
  }

  public Set<Entity> getReadPermittedCustomFields() {
    return allReadPermittedCustomFields;
  }

  public Set<Entity> getWritePermittedCustomFields() {
    return allWritePermittedCustomFields;
  }

  /**
   * Returns the live list, or null when no field of this prototype was admitted.
   */
  public List<Entity> getReadPermittedCustomFields(Entity prototype) {
    return readPermittedCustomFields.get(prototype);
  }

  public List<Entity> getWritePermittedCustomFields(Entity prototype) {
    return writePermittedCustomFields.get(prototype);
  }

  public List<Entity> getBundleReadPermittedCustomFields(Entity bundle) {
    return bundleReadPermittedCustomFields.get(bundle);
  }

  public List<Entity> getBundleWritePermittedCustomFields(Entity bundle) {
    return bundleWritePermittedCustomFields.get(bundle);
  }

  /**
   * As calculateProjectCustomFields reads the result: null means no project, an empty collection
   * means every project, and otherwise only the listed projects.
   */
  protected abstract Collection<Entity> getProjectsForPermission(Permission p);

  /**
   * Nothing is cleared first, so each call appends to the lists filled by earlier calls.
   */
  protected void calculateProjectCustomFields(List<Entity> allProjectCustomFields, Set<Entity> privateFields) {
    // Fetched once per call and reused in the read check of every non-private field.
    Collection<Entity> createIssueProjects = getProjectsForPermission(Permission.CREATE_ISSUE);

    // Per-call caches from permission name to project collection, so the subclass is asked once
    // per distinct permission.
    final Map<String, Collection<Entity>> readPermissionsToProject = new java.util.HashMap<String, Collection<Entity>>(2);
    final Map<String, Collection<Entity>> writePermissionsToProject = new java.util.HashMap<String, Collection<Entity>>(2);

    for (Entity pcf : allProjectCustomFields) {
      Entity prototype = AssociationSemantics.getToOne(pcf, "prototype");
      // The bundle comes from the registered ProjectCustomField instance; a null bundle keeps the
      // field out of both bundle maps.
      Entity bundle = ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(pcf, "ProjectCustomField")).getBundle(pcf);
      Entity project = AssociationSemantics.getToOne(pcf, "project");

      // read permissions
      Collection<Entity> readPermittedProjects = getReadPermittedProjects(readPermissionsToProject, privateFields, prototype, createIssueProjects);

      final boolean hasBundle = !EntityOperations.equals(bundle, null);
      // Example: with read projects {A, B}, a field of project C is skipped, while an empty
      // collection admits it.
      if (readPermittedProjects != null && (readPermittedProjects.isEmpty() || readPermittedProjects.contains(project))) {
        List<Entity> fields = readPermittedCustomFields.get(prototype);
        if (fields == null) {
          fields = new ArrayList<Entity>(10);
          readPermittedCustomFields.put(prototype, fields);
        }
        fields.add(pcf);
        if (hasBundle) {
          fields = bundleReadPermittedCustomFields.get(bundle);
          if (fields == null) {
            fields = new ArrayList<Entity>(10);
            bundleReadPermittedCustomFields.put(bundle, fields);
          }
          fields.add(pcf);

        }
        allReadPermittedCustomFields.add(pcf);
      }

      // write permissions
      Collection<Entity> writePermittedProjects = getWritePermittedProjects(writePermissionsToProject, prototype);

      // Write access follows the same null, empty or contains rule, but with no private-field or
      // create-issue handling.
      if (writePermittedProjects != null && (writePermittedProjects.isEmpty() || writePermittedProjects.contains(project))) {
        List<Entity> fields = writePermittedCustomFields.get(prototype);
        if (fields == null) {
          fields = new ArrayList<Entity>(10);
          writePermittedCustomFields.put(prototype, fields);
        }
        fields.add(pcf);
        if (hasBundle) {
          fields = bundleWritePermittedCustomFields.get(bundle);
          if (fields == null) {
            fields = new ArrayList<Entity>(10);
            bundleWritePermittedCustomFields.put(bundle, fields);
          }
          fields.add(pcf);

        }
        allWritePermittedCustomFields.add(pcf);
      }
    }
  }

  private Collection<Entity> getWritePermittedProjects(final Map<String, Collection<Entity>> writePermissionsToProject, final Entity prototype) {
    Collection<Entity> writePermittedProjects;
    // Enum.valueOf below throws if this name is null or not the name of a Permission constant.
    final String writePermissionName = (String) PrimitiveAssociationSemantics.get(prototype, "writePermissionName", String.class, null);
    // Uses containsKey rather than a null check, so a cached null result is reused and not fetched
    // again.
    if (writePermissionsToProject.containsKey(writePermissionName)) {
      // projects by permission already calculated
      writePermittedProjects = writePermissionsToProject.get(writePermissionName);
    } else {
      writePermittedProjects = getProjectsForPermission(Enum.valueOf(Permission.class, writePermissionName));
      writePermissionsToProject.put(writePermissionName, writePermittedProjects);
    }
    return writePermittedProjects;
  }

  private Collection<Entity> getReadPermittedProjects(final Map<String, Collection<Entity>> readPermissionsToProject,
                                                      final Set<Entity> privateFields, final Entity prototype, Collection<Entity> createIssueProjects) {
    Collection<Entity> readPermittedProjects;
    final String readPermissionName = (String) PrimitiveAssociationSemantics.get(prototype, "readPermissionName", String.class, null);
    // Private and public fields with the same permission name N get separate keys, N and
    // "private:N", because only public results are merged with the create-issue projects.
    final String readCacheKey = (privateFields.contains(prototype) ? "private:" : "") + readPermissionName;
    if (readPermissionsToProject.containsKey(readCacheKey)) {
      // projects by permission already calculated
      readPermittedProjects = readPermissionsToProject.get(readCacheKey);
    } else {
      readPermittedProjects = getProjectsForPermission(Enum.valueOf(Permission.class, readPermissionName));
      // Non-private fields are also readable where the user may create issues. A null read result
      // takes the create-issue collection, and an empty create-issue collection widens the result
      // to all projects. An empty read collection stays all projects, and otherwise the two are
      // united, so read {A} with create {B} gives {A, B}.
      if (!privateFields.contains(prototype) && createIssueProjects != null) {
        // The createIssue collection is used as is here; otherwise, unless the read collection
        // already admits every project, a copy is made, so the
        // collection returned by getProjectsForPermission is not changed.
        if (readPermittedProjects == null || createIssueProjects.isEmpty()) readPermittedProjects = createIssueProjects;
        else if (!readPermittedProjects.isEmpty()) {
          readPermittedProjects = new HashSet<Entity>(readPermittedProjects);
          readPermittedProjects.addAll(createIssueProjects);
        }
      }
      readPermissionsToProject.put(readCacheKey, readPermittedProjects);
    }
    return readPermittedProjects;
  }

  public Iterable<Entity> getGroups() {
    return groups;
  }
}
