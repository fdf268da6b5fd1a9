/*
 * Holds per-request state for parsing and suggesting search queries. That state covers the context
 * folder or folders and the projects derived from them, the selected issues and their projects,
 * and the saved searches currently being expanded. It also keeps lazily computed answers about
 * what the current user may do. Setting context folders recomputes the context projects from each
 * folder's query projects, and setting selected issues discards the derived project set.
 * Permission and operation answers are memoized per key until clearCaches, while the user, group,
 * group-suggestion and tag caches are never reset.
 */
package jetbrains.charisma.smartui.persistent;

import java.util.Collections;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import jetbrains.charisma.customfields.complex.user.UserFieldType;
import jetbrains.charisma.customfields.complex.user.UsersBundleImpl;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.security.Operation;
import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.persistence.security.Permission;
import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueFolderImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.watchFolder.WatchFolderImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.links.persistent.IssueLinkPrototypeImpl;
import jetbrains.youtrack.links.persistent.IssueLinkPrototypeUtil;
import jetbrains.youtrack.links.persistent.LinkDirection;

import org.jetbrains.annotations.Nullable;

public class Context {
  /**
   * Records whether the context serves parsing or suggesting; it is set and read only through
   * setCurrentActivity and getCurrentActivity, and is null until set.
   */
  public enum Activity {
    PARSING_QUERY,
    SUGGESTING_QUERY,;
  }

  private BaseField parsedCategory;
  private boolean newIssueContext;
  /**
   * Created on the first push; null simply means no saved search has been pushed yet.
   */
  private Set<Entity> enclosingSavedSearches = null;
  /**
   * Null means no selection was supplied, which differs from an empty one: selected projects then
   * default to every project, and the all-issues checks return true.
   */
  private Iterable<Entity> selectedIssues = null;
  /**
   * Filled on the first tag lookup and never reset, not even by setSelectedIssues or clearCaches.
   */
  private Set<Entity> tagsOfSelectedIssues;
  /**
   * Memoized answers keyed by operation and by permission; clearCaches drops both maps.
   */
  private Map<Operation, Boolean> cachedOperations;
  private Map<Permission, Boolean> cachedPermissions;

  /**
   * Tri-state: null means not computed yet, so the getters compute once and then reuse the value
   * until clearCaches.
   */
  private Boolean isReporterOfAllSelectedIssues;
  private Boolean isSelectedIssuesFromSameProject;
  private Set<Entity> selectedProjects;
  private Activity activity;

  /**
   * Keyed only by custom field prototype name, so a later getUsers call with the same name gets
   * the stored set whatever projects or intersect flag it passes.
   */
  private Map<String, Set<Entity>> cachedUsers;
  private Set<Entity> cachedGroups;
  private Set<Entity> cachedGroupsSuggestions;
  private Entity contextFolder;
  /**
   * Only the multi-folder setter fills this; the single-folder setter clears it so
   * getContextFolders falls back to contextFolder.
   */
  private Iterable<Entity> contextFolders;
  private Iterable<Entity> myContextProjects;
  private _FunctionTypes._void_P1_E0<? super Integer> myNumberOfOrderedCallback;
  private boolean myQuotedValue;

  public Context() {
  }

  public Context(_FunctionTypes._void_P1_E0<? super Integer> numberOfOrderedCallback) {
    this.setNumberOfOrderedCallback(numberOfOrderedCallback);
  }

  /**
   * The context folder as a sequence: empty without one.
   */
  public Iterable<Entity> getContextFolders() {
    // A sequence from the multi-folder setter takes precedence over the single folder.
    if (contextFolders != null) {
      return contextFolders;
    }
    return (EntityOperations.equals(contextFolder, null) ? Collections.<Entity>emptyList() : Collections.singletonList(contextFolder));
  }

  public Entity getContextFolder() {
    return contextFolder;
  }

  public void setContextFolder(@Nullable Entity contextFolder) {
    // A null folder leaves the earlier folder and context projects in place instead of clearing
    // them.
    if (EntityOperations.equals(contextFolder, null)) {
      return;
    }

    this.contextFolder = contextFolder;
    this.contextFolders = null;
    // The context projects become this folder's query projects, replacing any earlier set.
    this.setContextProjects(((IssueFolderImpl) DnqUtils.getPersistentClassInstance(contextFolder, "IssueFolder")).getQueryProjects(contextFolder));
  }

  /**
   * Several folders: the first becomes the context folder and the context projects are the union
   * of the folders' query projects. A null or empty sequence is ignored, as a null folder is.
   */
  public void setContextFolder(@Nullable Iterable<Entity> contextFolders) {
    if (contextFolders == null || EntityOperations.equals(QueryOperations.getFirst(contextFolders), null)) {
      return;
    }

    // A LinkedHashSet drops projects shared by several folders and keeps first-seen order: folders
    // with projects A, B and B, C give A, B, C.
    Set<Entity> projects = new LinkedHashSet<Entity>();
    for (Entity folder : contextFolders) {
      for (Entity project : ((IssueFolderImpl) DnqUtils.getPersistentClassInstance(folder, "IssueFolder")).getQueryProjects(folder)) {
        projects.add(project);
      }
    }
    this.contextFolder = QueryOperations.getFirst(contextFolders);
    // The sequence itself is kept and iterated again by getContextFolders.
    this.contextFolders = contextFolders;
    this.setContextProjects(projects);
  }

  /**
   * Resets only the permission, operation, same-project and reporter answers; selected projects,
   * tags, users and groups are kept.
   */
  public void clearCaches() {
    cachedOperations = null;
    cachedPermissions = null;
    isSelectedIssuesFromSameProject = null;
    isReporterOfAllSelectedIssues = null;
  }

  public BaseField getParsedCategory() {
    return parsedCategory;
  }

  public void setParsedCategory(BaseField category) {
    this.parsedCategory = category;
  }

  public boolean isNewIssueContext() {
    return newIssueContext;
  }

  public void setNewIssueContext(boolean newIssueContext) {
    this.newIssueContext = newIssueContext;
  }

  public Set<Entity> getSelectedProjects() {
    // Computed once and kept until setSelectedIssues or setSelectedProjects replaces it. With no
    // selection, every Project entity counts as selected. With an empty selection, null is
    // returned and nothing is stored, so the emptiness check repeats on each call.
    if (selectedProjects == null) {
      Iterable<Entity> projects;

      if (selectedIssues == null) {
        projects = QueryOperations.queryGetAll("Project");
      } else if (QueryOperations.isEmpty(selectedIssues)) {
        // no projects when the selection is empty
        return selectedProjects;
      } else {
        // Each project of the selected issues appears once.
        projects = QueryOperations.selectDistinct(selectedIssues, "project");
      }

      selectedProjects = SetSequence.fromSetWithValues(new HashSet<Entity>(), projects);
    }

    return selectedProjects;
  }

  public void setSelectedProjects(Iterable<Entity> selectedProjects) {
    this.selectedProjects = null;
    // Overrides the derived set until the next setSelectedIssues call discards it.
    this.selectedProjects = SetSequence.fromSetWithValues(new HashSet<Entity>(), selectedProjects);
  }

  public Iterable<Entity> getSelectedIssues() {
    // Without a selection an empty Issue query is returned, so callers can iterate without a null
    // check.
    return selectedIssues == null ? QueryOperations.empty("Issue") : selectedIssues;
  }

  public void setSelectedIssues(Iterable<Entity> selectedIssues) {
    this.selectedIssues = selectedIssues;
    // Only the project set is dropped here, since it derives from the issues; other cached answers
    // are reset by clearCaches, not by this setter.
    this.selectedProjects = null;
  }

  public void setCurrentActivity(Activity activity) {
    this.activity = activity;
  }

  public Activity getCurrentActivity() {
    return activity;
  }

  /**
   * The saved searches form a set, not a stack: pushing the same search twice and popping it once
   * removes it.
   */
  public void pushEnclosingSavedSearch(Entity savedQuery) {
    if (enclosingSavedSearches == null) {
      enclosingSavedSearches = new HashSet<>();
    }
    enclosingSavedSearches.add(savedQuery);
  }

  public void popEnclosingSavedSearch(Entity savedQuery) {
    if (enclosingSavedSearches != null) {
      enclosingSavedSearches.remove(savedQuery);
    }
  }

  /**
   * True only between a push of this entity and its first pop.
   */
  public boolean isEncloseBySavedSearch(Entity savedQuery) {
    return enclosingSavedSearches != null && enclosingSavedSearches.contains(savedQuery);
  }

  public boolean hasPermissionForSelectedIssuesProjects(Permission p) {
    return hasPermissionForSelectedIssuesProjects(p, CurrentUserResidence.getResident());
  }

  public boolean hasPermissionForSelectedIssuesProjects(Permission p, Entity u) {
    // The cache is keyed by permission alone, so a later call for another user with the same
    // permission returns the first answer until clearCaches.
    Boolean res = getCachedPermission(p);
    if (res == null) {
      res = true;
      // Every selected project must grant the permission; the loop stops at the first refusal.
      for (Entity project : SetSequence.fromSet(getSelectedProjects())) {
        if (!((UserImpl) DnqUtils.getPersistentClassInstance(u, "User")).hasPermission(p, project, u)) {
          res = false;
          break;
        }
      }
      putCachedPermission(p, res);
    }
    return res;
  }

  public boolean allSelectedProjects(final _FunctionTypes._return_P1_E0<? extends Boolean, ? super Entity> matches) {
    Set<Entity> selectedProjects = getSelectedProjects();
    // Null, which getSelectedProjects returns for an empty selection, counts as a match.
    if (selectedProjects == null) {
      return true;
    }
    return SetSequence.fromSet(selectedProjects).all(matches);
  }

  public boolean allSelectedIssues(final _FunctionTypes._return_P1_E0<? extends Boolean, ? super Entity> matches) {
    // No selection at all counts as a match for every issue.
    if (selectedIssues == null) {
      return true;
    }
    return Sequence.fromIterable(selectedIssues).all(matches);
  }

  public boolean isSelectedIssuesFromSameProject() {
    if (isSelectedIssuesFromSameProject == null) {
      calculateIsSelectedIssuesFromSameProject();
    }
    return isSelectedIssuesFromSameProject;
  }

  public boolean isReporterOfAllSelectedIssues() {
    if (isReporterOfAllSelectedIssues == null) {
      // The resident user is read once, at first computation, and the answer is reused until
      // clearCaches.
      final Entity user = CurrentUserResidence.getResident();
      isReporterOfAllSelectedIssues = allSelectedIssues(new _FunctionTypes._return_P1_E0<Boolean, Entity>() {
        @Override
        public Boolean invoke(Entity i) {
          return EntityOperations.equals(AssociationSemantics.getToOne(i, "reporter"), user);
        }
      });
    }
    return isReporterOfAllSelectedIssues;
  }

  public boolean selectedIssuesContainTag(Entity tag) {
    if (tagsOfSelectedIssues == null) {
      calculateTagsOfSelectedIssues();
    }
    // True if any selected issue carries the tag, not only when all of them do.
    return tagsOfSelectedIssues.contains(tag);
  }

  public boolean canTagUntagSelectedIssues(Entity issueTag) {
    Entity user = CurrentUserResidence.getResident();

    // A null tag is refused before any folder access check runs.
    if (EntityOperations.equals(issueTag, null)) {
      return false;
    }

    // Update access to the tag folder suffices; otherwise the user needs read access plus the
    // private-update permission on every selected project.
    if (((WatchFolderImpl) DnqUtils.getPersistentClassInstance(issueTag, "WatchFolder")).isFolderAccessible(Operation.UPDATE, user, issueTag)) {
      return true;
    }

    if (((WatchFolderImpl) DnqUtils.getPersistentClassInstance(issueTag, "WatchFolder")).isFolderAccessible(Operation.READ, user, issueTag) && hasPermissionForSelectedIssuesProjects(Permission.PRIVATE_UPDATE_ISSUE, user)) {
      return true;
    }

    return false;
  }

  private void calculateTagsOfSelectedIssues() {
    tagsOfSelectedIssues = SetSequence.fromSet(new HashSet<Entity>());
    for (Entity i : Sequence.fromIterable(getSelectedIssues())) {
      SetSequence.fromSet(tagsOfSelectedIssues).addSequence(Sequence.fromIterable(AssociationSemantics.getToMany(i, "tags")));
    }
  }

  private void calculateIsSelectedIssuesFromSameProject() {
    // p keeps the first non-null project seen, and the first issue in a different project ends
    // with false. Issues in A, A, B give false at the third; no selection or an empty one gives
    // true.
    Entity p = null;
    if (selectedIssues != null) {
      for (Entity i : Sequence.fromIterable(selectedIssues)) {
        if (EntityOperations.equals(p, null)) {
          p = AssociationSemantics.getToOne(i, "project");
        } else if (!(EntityOperations.equals(p, AssociationSemantics.getToOne(i, "project")))) {
          isSelectedIssuesFromSameProject = false;
          return;
        }
      }
    }
    isSelectedIssuesFromSameProject = true;
  }

  public Boolean isSelectedIssuesAccessible(Operation o) {
    // Cached per operation. Each selected issue is checked for the resident user, and the loop
    // stops at the first issue that is not accessible; a missing or empty selection gives true.
    Boolean res = getCachedOperation(o);
    if (res == null) {
      res = true;
      if (selectedIssues != null && !(QueryOperations.isEmpty(selectedIssues))) {
        for (Entity i : Sequence.fromIterable(selectedIssues)) {
          if (!((IssueImpl) DnqUtils.getPersistentClassInstance(i, "Issue")).isAccessible(o, CurrentUserResidence.getResident(), i)) {
            res = false;
            break;
          }
        }
      } else {
        res = true;
      }
      putCachedOperation(o, res);
    }
    return res;
  }

  /**
   * The same check for an operation given as its persistent constant.
   */
  public Boolean isSelectedIssuesAccessible(Entity operation) {
    return isSelectedIssuesAccessible(OperationImpl.toOperation(operation));
  }

  /**
   * A null map means nothing has been cached yet, which reads the same as a missing entry.
   */
  private Boolean getCachedOperation(Operation o) {
    if (cachedOperations == null) {
      return null;
    }
    return MapSequence.fromMap(cachedOperations).get(o);
  }

  private void putCachedOperation(Operation o, boolean res) {
    if (cachedOperations == null) {
      cachedOperations = MapSequence.fromMap(new HashMap<Operation, Boolean>());
    }
    MapSequence.fromMap(cachedOperations).put(o, res);
  }

  private Boolean getCachedPermission(Permission p) {
    if (cachedPermissions == null) {
      return null;
    }
    return MapSequence.fromMap(cachedPermissions).get(p);
  }

  private void putCachedPermission(Permission p, boolean res) {
    if (cachedPermissions == null) {
      cachedPermissions = MapSequence.fromMap(new HashMap<Permission, Boolean>());
    }
    MapSequence.fromMap(cachedPermissions).put(p, res);
  }

  public void forEach(final _FunctionTypes._void_P1_E0<? super Entity> f) {
    Sequence.fromIterable(getSelectedIssues()).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        f.invoke(it);
      }
    });
  }

  public Iterable<Entity> getLinkedIssues(Entity linkPrototype, boolean outward) {
    // Keeps only issues linked to every selected issue: if one issue links to X and Y and another
    // to Y and Z, the result is Y. With no selected issues the loop never runs and null is
    // returned.
    Iterable<Entity> linkedIssues = null;
    for (Entity i : Sequence.fromIterable(getSelectedIssues())) {
      if (linkedIssues == null) {
        linkedIssues = getLinkedIssues(i, linkPrototype, outward);
      } else {
        linkedIssues = QueryOperations.intersect(linkedIssues, getLinkedIssues(i, linkPrototype, outward));
      }
    }

    return linkedIssues;
  }

  private Iterable<Entity> getLinkedIssues(Entity issue, Entity linkPrototype, boolean outward) {
    // A null prototype means links of any type.
    if (EntityOperations.equals(linkPrototype, null)) {
      return IssueLinkPrototypeUtil.getAllLinkedIssues(issue);
    } else {
      // A directed prototype follows the outward or inward side as asked; an undirected one uses
      // both directions whatever outward says.
      return IssueLinkPrototypeUtil.getLinkedIssues(issue, ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(linkPrototype, "IssueLinkPrototype")).getDirectedLink(PrimitiveAssociationSemantics.get(linkPrototype, "directed", Boolean.class, null).booleanValue() ? (outward ? LinkDirection.OUTWARD : LinkDirection.INWARD) : LinkDirection.BOTH, linkPrototype));
    }
  }

  public Set<Entity> getUsers(Entity prototype, Iterable<Entity> contextProjects) {
    return getUsers(prototype, contextProjects, false);
  }

  public Set<Entity> getUsers(Entity prototype, Iterable<Entity> contextProjects, boolean intersect) {
    // A cache hit by prototype name returns before the type check below.
    Set<Entity> res = cachedUsers == null ? null : MapSequence.fromMap(cachedUsers).get(PrimitiveAssociationSemantics.get(prototype, "name", String.class, null));
    if (res != null) {
      return res;
    }

    Iterable<Entity> _res = null;

    if (!(((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "AbstractCustomFieldPrototype")).getType(prototype) instanceof UserFieldType)) {
      throw new IllegalArgumentException(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Context.Can_t_be_called_for_{0}", PrimitiveAssociationSemantics.get(prototype, "name", String.class, null)));
    }

    // Only project fields the resident user may read for this prototype are used, limited to the
    // context projects unless that sequence is empty, in which case all of them count.
    for (final Entity pcf : Sequence.fromIterable(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getReadPermittedProjectCustomFields(false, prototype, CurrentUserResidence.getResident())).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return QueryOperations.contains(contextProjects, AssociationSemantics.getToOne(it, "project")) || QueryOperations.isEmpty(contextProjects);
      }
    })) {
      Entity upcf = DnqUtils.cast(pcf, "UserProjectCustomField");
      // The first field's bundle users seed the result, and later bundles are intersected or
      // concatenated. Bundles with u1, u2 and u2, u3 give u2 when intersecting, and u1, u2, u3
      // once stored in the set below.
      if (_res == null) {
        _res = ((UsersBundleImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(upcf, "bundle"), "UsersBundle")).getUsers(AssociationSemantics.getToOne(upcf, "bundle"));
      } else if (intersect) {
        _res = QueryOperations.intersect(_res, ((UsersBundleImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(upcf, "bundle"), "UsersBundle")).getUsers(AssociationSemantics.getToOne(upcf, "bundle")));
      } else {
        _res = QueryOperations.concat(_res, ((UsersBundleImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(upcf, "bundle"), "UsersBundle")).getUsers(AssociationSemantics.getToOne(upcf, "bundle")));
      }
    }

    if (cachedUsers == null) {
      cachedUsers = MapSequence.fromMap(new HashMap<String, Set<Entity>>());
    }
    // Copying into a HashSet removes the duplicates that concatenation can produce.
    res = SetSequence.fromSetWithValues(new HashSet<Entity>(), _res);
    MapSequence.fromMap(cachedUsers).put(PrimitiveAssociationSemantics.get(prototype, "name", String.class, null), res);
    return res;
  }

  public boolean isVisibleGroup(Entity group) {
    // The all-users group is visible to everyone, and a user with READ_USERGROUP sees every group;
    // anyone else sees only the groups they belong to, read once and cached.
    if (PrimitiveAssociationSemantics.get(group, "allUsersGroup", Boolean.class, null).booleanValue()) {
      return true;
    }
    if (((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(Permission.READ_USERGROUP, CurrentUserResidence.getResident())) {
      return true;
    }
    if (cachedGroups == null) {

      cachedGroups = SetSequence.fromSetWithValues(new HashSet<Entity>(), ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getUserGroups(CurrentUserResidence.getResident()));
    }
    return QueryOperations.contains(cachedGroups, group);
  }

  public boolean canBeSetAsVisibleFor(Entity group) {
    if (PrimitiveAssociationSemantics.get(group, "allUsersGroup", Boolean.class, null).booleanValue()) {
      return true;
    }
    if (cachedGroupsSuggestions == null) {
      // Suggested groups come from getSortedGroupsForVisibility for this context and are cached
      // once; the HashSet keeps membership, not their order.
      cachedGroupsSuggestions = SetSequence.fromSetWithValues(new HashSet<Entity>(), UserGroupImpl.getSortedGroupsForVisibility(this));
    }
    return QueryOperations.contains(cachedGroupsSuggestions, group);
  }

  /**
   * Null until a context folder is set.
   */
  public Iterable<Entity> getContextProjects() {
    return myContextProjects;
  }

  /**
   * Private, so the context projects change only through setContextFolder.
   */
  private void setContextProjects(Iterable<Entity> value) {
    myContextProjects = value;
  }

  /**
   * Returns the callback given to the constructor, or null when the no-argument constructor was
   * used.
   */
  public _FunctionTypes._void_P1_E0<? super Integer> getNumberOfOrderedCallback() {
    return myNumberOfOrderedCallback;
  }

  private void setNumberOfOrderedCallback(_FunctionTypes._void_P1_E0<? super Integer> value) {
    myNumberOfOrderedCallback = value;
  }

  public boolean getQuotedValue() {
    return myQuotedValue;
  }

  public void setQuotedValue(boolean value) {
    myQuotedValue = value;
  }
}
