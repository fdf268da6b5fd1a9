/*
 * Holds the behaviour of "Project" entities: cleanup on deletion, checks and assignee rebuilding
 * before flush, the per-project issue-number sequence, subsystem and version ordering, access
 * checks, construction under a license limit, and batched bulk deletion. Each instance method
 * takes the project entity as its last parameter. Calls to sibling methods go through
 * DnqUtils.getPersistentClassInstance, so they reach the instance registered by run(). State
 * shared between methods lives on the entity: the "nextNumberGenerator" sequence, and the
 * "_int_association_order_Project_subsystems" counter that supplies each subsystem's
 * "_int_element_order_Project_subsystems" value.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.database.BasePersistentClass;
import com.jetbrains.teamsys.database.Entity;
import com.jetbrains.teamsys.database.TransientEntity;
import com.jetbrains.teamsys.database.TransientStoreSession;
import com.jetbrains.teamsys.database.exceptions.ConstraintsValidationException;
import com.jetbrains.teamsys.database.exceptions.UserConstraintValidationException;
import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jetbrains.charisma.main.CharismaLicenseChecker;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.businessRules.runtime.RuleEngine;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.QueryTree;
import jetbrains.teamsys.dnq.runtime.queries.SortOperations;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.queries.TextIndexOperations;
import jetbrains.teamsys.dnq.runtime.queries.TreeKeepingEntityIterable;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

public class ProjectImpl extends BasePersistentClass {


  /**
   * Registers this object as the "Project" instance. Every getPersistentClassInstance(...,
   * "Project") lookup in this class depends on this registration.
   */
  public void run() {
    DnqUtils.setPersistentClassInstance("Project", this);
  }

  /**
   * Detaches the project from every UserRole that links to it. A role left with no projects loses
   * its "role" link and is removed. For example, a role on projects {A, B} keeps B when A is
   * deleted, while a role on {A} alone is removed. The deletion is logged before the base
   * destructor runs.
   */
  public void destructor(final Entity entity) {
    Sequence.fromIterable((Iterable<Entity>) new TreeKeepingEntityIterable(null, "UserRole", new QueryTree.LinkEqual("projects", entity))).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        DirectedAssociationSemantics.removeToMany(it, "projects", entity);
        // The emptiness test runs after the removal above, so it sees the role's remaining
        // projects.
        if (Sequence.fromIterable((Iterable<Entity>) new StaticTypedIterableDecorator("Project", AssociationSemantics.getToMany(it, "projects"))).isEmpty()) {
          DirectedAssociationSemantics.setToOne(it, "role", null);
          EntityOperations.remove(it);
        }
      }
    });
    SecurityLog.info("project " + PrimitiveAssociationSemantics.get(entity, "name", String.class, "<undefined>") + " deleted");
    super.destructor(entity);
  }

  /**
   * Rebuilds assignees first, so the rebuilt links are part of the same flush. It then rejects a
   * project ID that contains '-' or '/'. A null or empty ID passes. "AB-1" and "AB/1" throw, "AB"
   * passes.
   */
  public void executeBeforeFlushTrigger(final Entity entity) {
    ((ProjectImpl) DnqUtils.getPersistentClassInstance(entity, "Project")).syncAssignees(entity);
    // Restricted characters in project ID 
    if (StringUtils.isNotEmpty(PrimitiveAssociationSemantics.<String>get(entity, "shortName", String.class, null)) && (PrimitiveAssociationSemantics.<String>get(entity, "shortName", String.class, null).indexOf('-') >= 0 || PrimitiveAssociationSemantics.<String>get(entity, "shortName", String.class, null).indexOf('/') >= 0)) {
      // The exception carries the entity when there is one, so the error can be tied to this
      // project.
      throw EntityOperations.<Entity>equals(entity, null) ? new ConstraintsValidationException(new UserConstraintValidationException("Restricted characters in project ID")) : new ConstraintsValidationException(new UserConstraintValidationException("Restricted characters in project ID", (TransientEntity) entity));
    }
  }

  /**
   * Hands out the next issue number by incrementing the project's sequence. A zero result triggers
   * exactly one more increment, so a sequence that yields 0 on its first step hands out the
   * following value instead.
   */
  public long nextIssueNumber(Entity entity) {
    // Increase "nextNumberGenerator" of the given project and return the new value. 
    long result = PrimitiveAssociationSemantics.incSequenceValue(DnqUtils.getCurrentTransientSession(), entity, "nextNumberGenerator");
    if (result == 0) {
      // call again if the sequence returned zero 
      result = PrimitiveAssociationSemantics.incSequenceValue(DnqUtils.getCurrentTransientSession(), entity, "nextNumberGenerator");
    }
    return result;
  }

  /**
   * Overwrites the sequence value, which moves the point where nextIssueNumber continues.
   */
  public void setNextIssueNumber(long next, Entity entity) {
    // Set "next number for issue" of the given project. 
    PrimitiveAssociationSemantics.setSequenceValue(DnqUtils.getCurrentTransientSession(), entity, "nextNumberGenerator", next);
  }

  /**
   * Reads the sequence without incrementing it. getIssuesByNumberPrefix reads the same sequence as
   * its upper bound.
   */
  public long getNextIssueNumber(Entity entity) {
    // Get "next number for issue" of the given project. 
    return PrimitiveAssociationSemantics.getSequenceValue(DnqUtils.getCurrentTransientSession(), entity, "nextNumberGenerator");
  }

  /**
   * Attaches the subsystem as an aggregated child and gives it the next ordering slot. The
   * project's counter must already hold a value, because it is unboxed before 256 is added.
   */
  public void addSubsystem(final Entity subsystem, boolean isDefault, final Entity entity) {
    new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        AggregationAssociationSemantics.createOneToMany(entity, "subsystems", "project", subsystem);
        // The inner set writes counter+256 back to the project and returns it, and that same value
        // becomes the subsystem's order. With the counter at 512, the project holds 768 afterwards
        // and so does the new subsystem. The step of 256 leaves gaps between neighbours.
        PrimitiveAssociationSemantics.set(subsystem, "_int_element_order_Project_subsystems", PrimitiveAssociationSemantics.set(entity, "_int_association_order_Project_subsystems", ((Integer) PrimitiveAssociationSemantics.get(entity, "_int_association_order_Project_subsystems", Integer.class, null)) + 256, Integer.class), Integer.class);
      }
    }.invoke();
    // Replaces any earlier default subsystem.
    if (isDefault) {
      DirectedAssociationSemantics.setToOne(entity, "defaultSubsystem", subsystem);
    }
  }

  /**
   * Does work only when "manualAssignees" or "assigneeGroups" changed in the current transaction.
   * "assignees" is then rebuilt from scratch: cleared, filled with the manual users, then filled
   * with the users of each assignee group.
   */
  protected void syncAssignees(final Entity entity) {
    if (EntityOperations.<TransientEntity>hasChanges((TransientEntity) entity, "manualAssignees") || EntityOperations.<TransientEntity>hasChanges((TransientEntity) entity, "assigneeGroups")) {
      // Clearing first drops users who were removed from the manual list or whose group was
      // removed.
      DirectedAssociationSemantics.<Entity>clearToMany(entity, "assignees");
      // copy changes from manual assignment 
      Sequence.fromIterable((Iterable<Entity>) new StaticTypedIterableDecorator("User", AssociationSemantics.getToMany(entity, "manualAssignees"))).visitAll(new IVisitor<Entity>() {
        public void visit(Entity user) {
          DirectedAssociationSemantics.createToMany(entity, "assignees", user);
        }
      });


      // assign users from groups 
      for (Entity group : new StaticTypedIterableDecorator("UserGroup", AssociationSemantics.getToMany(entity, "assigneeGroups"))) {
        Sequence.fromIterable(((UserGroupImpl) DnqUtils.getPersistentClassInstance(group, "UserGroup")).getUsers(group)).visitAll(new IVisitor<Entity>() {
          public void visit(Entity user) {
            DirectedAssociationSemantics.createToMany(entity, "assignees", user);
          }
        });
      }
    }
  }

  /**
   * Unions the users of every assignee group, including users of child groups. With no assignee
   * groups the visitor never runs, and the result stays null rather than an empty iterable.
   */
  public Iterable<Entity> getAssigneesViaUserGroup(final Entity entity) {
    final Wrappers._T<Iterable<Entity>> result = new Wrappers._T<Iterable<Entity>>(null);
    Sequence.fromIterable((Iterable<Entity>) new StaticTypedIterableDecorator("UserGroup", AssociationSemantics.getToMany(entity, "assigneeGroups"))).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        Iterable<Entity> allUsers = ((UserGroupImpl) DnqUtils.getPersistentClassInstance(it, "UserGroup")).getUsersIncludingChildrenGroups(it);
        // The first group seeds the result. Each later group is unioned onto it.
        if (result.value == null) {
          result.value = allUsers;
        } else {
          result.value = QueryOperations.<Entity>union(result.value, allUsers);
        }
      }
    });
    return result.value;
  }

  /**
   * Lists all groups except those already assigned to this project.
   */
  public Iterable<Entity> getPossibleUserGroupsToAdd(final Entity entity) {
    return QueryOperations.<Entity>exclude(UserGroupRootImpl.getAllGroups(), (Iterable<Entity>) new StaticTypedIterableDecorator("UserGroup", AssociationSemantics.getToMany(entity, "assigneeGroups")));
  }

  /**
   * Checks the operation for the currently resident user.
   */
  public boolean isAccessible(Entity operation, Entity entity) {
    return ((ProjectImpl) DnqUtils.getPersistentClassInstance(entity, "Project")).isAccessible(CurrentUserResidence.getResident(), operation, entity);
  }

  /**
   * A project that is still new in this transaction is open to everyone. Otherwise the user's
   * permissions for this project decide.
   */
  public boolean isAccessible(Entity user, Entity operation, Entity entity) {
    if (((TransientEntity) entity).isNew()) {
      return true;
    }
    return ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).hasPermission("Project", operation, entity, user);
  }

  /**
   * Creating a project needs the global CREATE_PROJECT permission. Editing an existing project
   * needs the UPDATE operation on that project.
   */
  public boolean isEditAccessible(Entity entity) {
    boolean result;
    if (((TransientEntity) entity).isNew()) {
      result = ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.CREATE_PROJECT, CurrentUserResidence.getResident());
    } else {
      result = ((ProjectImpl) DnqUtils.getPersistentClassInstance(entity, "Project")).isAccessible(OperationImpl.UPDATE, entity);
    }
    return result;

  }

  /**
   * Changing "assigneeGroups" makes syncAssignees rebuild "assignees" at the next flush.
   */
  public void addAssigneeGroup(Entity group, Entity entity) {
    DirectedAssociationSemantics.<Entity>createToMany(entity, "assigneeGroups", group);
  }

  /**
   * Puts active versions first, then released ones, each in its sorted order. Archived versions
   * appear in neither part.
   */
  public Iterable<Entity> getVersionsUnreleasedFirst(final Entity entity) {
    return QueryOperations.<Entity>concat(((ProjectImpl) DnqUtils.getPersistentClassInstance(entity, "Project")).getUnreleasedVersionsNatural(entity), ((ProjectImpl) DnqUtils.getPersistentClassInstance(entity, "Project")).getReleasedVersionsList(entity));
  }

  /**
   * Gives active versions in the reverse of the natural order.
   */
  public Iterable<Entity> getUnreleasedVersions(final Entity entity) {
    return QueryOperations.<Entity>reverse(((ProjectImpl) DnqUtils.getPersistentClassInstance(entity, "Project")).getUnreleasedVersionsNatural(entity));
  }

  /**
   * Gives released versions in the reverse of their sorted order.
   */
  public Iterable<Entity> getReleasedVersions(final Entity entity) {
    return QueryOperations.<Entity>reverse(((ProjectImpl) DnqUtils.getPersistentClassInstance(entity, "Project")).getReleasedVersionsList(entity));
  }

  /**
   * Versions that are neither archived nor released, sorted by their position in the project's
   * "versions" list.
   */
  public Iterable<Entity> getUnreleasedVersionsNatural(final Entity entity) {
    return SortOperations.<Entity>sort("Version", "_int_element_order_Project_versions", new _FunctionTypes._return_P0_E0<TreeKeepingEntityIterable>() {
      public TreeKeepingEntityIterable invoke() {
        return new TreeKeepingEntityIterable(new StaticTypedIterableDecorator("Version", AssociationSemantics.getToMany(entity, "versions")), "Version", new QueryTree.UnaryNot(new QueryTree.Or(new QueryTree.PropertyEqual("archived", true), new QueryTree.PropertyEqual("released", true))));
      }
    }.invoke(), SortOperations.toComparator(new ISelector<Entity, Comparable>() {
      public Comparable select(Entity it) {
        return PrimitiveAssociationSemantics.<Integer>get(it, "_int_element_order_Project_versions", Integer.class, null);
      }
    }), true);
  }

  /**
   * Versions that are released and not archived, sorted by their position in the list.
   */
  private Iterable<Entity> getReleasedVersionsList(final Entity entity) {
    return SortOperations.<Entity>sort("Version", "_int_element_order_Project_versions", new _FunctionTypes._return_P0_E0<TreeKeepingEntityIterable>() {
      public TreeKeepingEntityIterable invoke() {
        return new TreeKeepingEntityIterable(new StaticTypedIterableDecorator("Version", AssociationSemantics.getToMany(entity, "versions")), "Version", new QueryTree.And(new QueryTree.UnaryNot(new QueryTree.PropertyEqual("archived", true)), new QueryTree.PropertyEqual("released", true)));
      }
    }.invoke(), SortOperations.toComparator(new ISelector<Entity, Comparable>() {
      public Comparable select(Entity it) {
        return PrimitiveAssociationSemantics.<Integer>get(it, "_int_element_order_Project_versions", Integer.class, null);
      }
    }), true);
  }

  /**
   * When the current user is an assignee, they come first and the other assignees follow, sorted
   * by full name. Otherwise all assignees are sorted by full name.
   */
  public Iterable<Entity> getSortedAssignees(final Entity entity) {
    if (QueryOperations.contains((Iterable<Entity>) new StaticTypedIterableDecorator("User", AssociationSemantics.getToMany(entity, "assignees")), CurrentUserResidence.getResident())) {
      // place current user in list's top 
      Iterable<Entity> loggedInUsers = QueryOperations.<Entity>singleton(CurrentUserResidence.getResident());
      // Excluding the singleton prevents the current user from appearing twice.
      return QueryOperations.<Entity>concat(loggedInUsers, SortOperations.<Entity>sort("User", "fullName", QueryOperations.<Entity>exclude((Iterable<Entity>) new StaticTypedIterableDecorator("User", AssociationSemantics.getToMany(entity, "assignees")), loggedInUsers), SortOperations.toComparator(new ISelector<Entity, Comparable>() {
        public Comparable select(Entity it) {
          return PrimitiveAssociationSemantics.<String>get(it, "fullName", String.class, null);
        }
      }), true));
    }
    return SortOperations.<Entity>sort("User", "fullName", (Iterable<Entity>) new StaticTypedIterableDecorator("User", AssociationSemantics.getToMany(entity, "assignees")), SortOperations.toComparator(new ISelector<Entity, Comparable>() {
      public Comparable select(Entity it) {
        return PrimitiveAssociationSemantics.<String>get(it, "fullName", String.class, null);
      }
    }), true);
  }

  /**
   * Finds issues whose number begins with the decimal digits of n. It adds each longer range of
   * numbers that shares that prefix, until the range start reaches the sequence value. With n = 1
   * and a sequence at 250, the result is issue 1, then 10–19, then 100–199. The loop stops at
   * 1000.
   */
  public Iterable<Entity> getIssuesByNumberPrefix(long n, final Entity entity) {
    // The exact number itself always comes first.
    Iterable<Entity> result = new TreeKeepingEntityIterable(new StaticTypedIterableDecorator("Issue", AssociationSemantics.getToMany(entity, "issues")), "Issue", new QueryTree.PropertyEqual("numberInProject", n));
    final long issueCount = PrimitiveAssociationSemantics.<Long>getSequenceValue(DnqUtils.getCurrentTransientSession(), entity, "nextNumberGenerator");
    long addend = 1;
    while (true) {
      n *= 10;
      addend *= 10;
      if (n >= issueCount) {
        break;
      }
      final long problem = n;
      // The upper bound is the value just below n+addend, so each range covers exactly the numbers
      // with one more digit. For example, 10 with addend 10 gives 10..19.
      final long fproblem = n + addend;
      result = QueryOperations.<Entity>concat(result, new TreeKeepingEntityIterable(new StaticTypedIterableDecorator("Issue", AssociationSemantics.getToMany(entity, "issues")), "Issue", new QueryTree.And(new QueryTree.PropertyRange("numberInProject", problem, PrimitiveAssociationSemantics.<Long>positiveInfinity(Long.class)), new QueryTree.PropertyRange("numberInProject", PrimitiveAssociationSemantics.<Long>negativeInfinity(Long.class), PrimitiveAssociationSemantics.<Long>previousLess(fproblem, Long.class)))));
    }
    return result;
  }

  /**
   * Reorders the given versions into the project's order, reversed. Versions that do not belong to
   * the project are dropped, and duplicates collapse into one entry.
   */
  public Iterable<Entity> getSortedVersions(Iterable<Entity> versions, final Entity entity) {
    // apply order defined in project to specified versions.
    final Iterable<Entity> rightOrder = QueryOperations.<Entity>reverse(SortOperations.<Entity>sort("Version", "_int_element_order_Project_versions", (Iterable<Entity>) new StaticTypedIterableDecorator("Version", AssociationSemantics.getToMany(entity, "versions")), SortOperations.toComparator(new ISelector<Entity, Comparable>() {
      public Comparable select(Entity it) {
        return PrimitiveAssociationSemantics.<Integer>get(it, "_int_element_order_Project_versions", Integer.class, null);
      }
    }), true));

    // The set records which requested versions are still to be placed. A null entry is tracked
    // separately, because it cannot be matched against the project's versions.
    final Set<Entity> remaining = SetSequence.fromSet(new HashSet<Entity>());
    final Wrappers._boolean hasNull = new Wrappers._boolean(false);
    Sequence.fromIterable(versions).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        if (EntityOperations.<Entity>equals(it, null)) {
          hasNull.value = true;
        } else {
          SetSequence.fromSet(remaining).addElement(it);
        }
      }
    });

    List<Entity> res = new ArrayList<Entity>();

    // A null in the input becomes a single leading null in the result.
    if (hasNull.value) {
      res.add(null);
    }
    // With nothing but nulls, or no input at all, the project's versions are never walked.
    if (QueryOperations.isEmpty(remaining)) return res;

    for (Entity v : Sequence.fromIterable(rightOrder)) {
      // A null result means v was not among the requested versions, so it is skipped.
      if (EntityOperations.<Entity>equals(SetSequence.fromSet(remaining).removeElement(v), null)) {
        continue;
      }
      res.add(v);
      // Stops early once every requested version has been placed.
      if (QueryOperations.isEmpty(remaining)) break;
    }
    return res;
  }

  /**
   * Puts the default subsystem first, then the remaining subsystems sorted by name. A subsystem
   * with no name sorts as "<no subsystem>". The inner sort by list position runs before the
   * default is excluded, and the outer sort then reorders the rest by name.
   */
  public Iterable<Entity> getSortedSubsystems(final Entity entity) {
    Iterable<Entity> subsystems = QueryOperations.<Entity>singleton(AssociationSemantics.<Entity>getToOne(entity, "defaultSubsystem"));
    return QueryOperations.<Entity>concat(subsystems, SortOperations.<Entity>sort("ProjectSubsystem", "name", QueryOperations.<Entity>exclude(SortOperations.<Entity>sort("ProjectSubsystem", "_int_element_order_Project_subsystems", (Iterable<Entity>) new StaticTypedIterableDecorator("ProjectSubsystem", AssociationSemantics.getToMany(entity, "subsystems")), SortOperations.toComparator(new ISelector<Entity, Comparable>() {
      public Comparable select(Entity it) {
        return PrimitiveAssociationSemantics.<Integer>get(it, "_int_element_order_Project_subsystems", Integer.class, null);
      }
    }), true), subsystems), SortOperations.toComparator(new ISelector<Entity, Comparable>() {
      public Comparable select(Entity it) {
        return PrimitiveAssociationSemantics.<String>get(it, "name", String.class, "<no subsystem>");
      }
    }), true));
  }

  /**
   * Returns the earliest subsystem, by list position, whose name matches exactly.
   */
  public Entity getSubsystem(final String name, final Entity entity) {
    return QueryOperations.<Entity>getFirst(SortOperations.<Entity>sort("ProjectSubsystem", "_int_element_order_Project_subsystems", new _FunctionTypes._return_P0_E0<TreeKeepingEntityIterable>() {
      public TreeKeepingEntityIterable invoke() {
        return new TreeKeepingEntityIterable(new StaticTypedIterableDecorator("ProjectSubsystem", AssociationSemantics.getToMany(entity, "subsystems")), "ProjectSubsystem", new QueryTree.PropertyEqual("name", name));
      }
    }.invoke(), SortOperations.toComparator(new ISelector<Entity, Comparable>() {
      public Comparable select(Entity it) {
        return PrimitiveAssociationSemantics.<Integer>get(it, "_int_element_order_Project_subsystems", Integer.class, null);
      }
    }), true));
  }

  /**
   * Checks the license before any field is set, so a refused project gets no name, subsystem or
   * creator. Every new project gets a "No subsystem" entry as its default. The entry takes an
   * ordering slot the same way addSubsystem assigns one.
   */
  private void init(String name, String shortName, Entity createdBy, final Entity entity) {
    checkLicense(entity);

    PrimitiveAssociationSemantics.set(entity, "name", name, String.class);
    PrimitiveAssociationSemantics.set(entity, "shortName", shortName, String.class);
    final Entity subsystem = ProjectSubsystemImpl.constructor("No subsystem", null);
    new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        AggregationAssociationSemantics.createOneToMany(entity, "subsystems", "project", subsystem);
        PrimitiveAssociationSemantics.set(subsystem, "_int_element_order_Project_subsystems", PrimitiveAssociationSemantics.set(entity, "_int_association_order_Project_subsystems", ((Integer) PrimitiveAssociationSemantics.get(entity, "_int_association_order_Project_subsystems", Integer.class, null)) + 256, Integer.class), Integer.class);
      }
    }.invoke();
    DirectedAssociationSemantics.setToOne(entity, "defaultSubsystem", subsystem);

    DirectedAssociationSemantics.<Entity>setToOne(entity, "createdBy", createdBy);

    SecurityLog.info("project " + name + " created");
  }

  /**
   * Uses the given entity, or creates a new "Project" in the current session when none is given.
   * The current user is recorded as creator.
   */
  public static Entity constructor(String name, String shortName, Entity _entity) {
    Entity entity;
    if (EntityOperations.<Entity>equals(_entity, null)) {
      entity = DnqUtils.getCurrentTransientSession().newEntity("Project");
    } else {
      entity = _entity;
    }

    ((ProjectImpl) DnqUtils.getPersistentClassInstance(entity, "Project")).init(name, shortName, CurrentUserResidence.getResident(), entity);
    return entity;
  }

  /**
   * Same as the other constructor, except that the caller chooses the creator.
   */
  public static Entity constructor(String name, String shortName, Entity createdBy, Entity _entity) {
    Entity entity;
    if (EntityOperations.<Entity>equals(_entity, null)) {
      entity = DnqUtils.getCurrentTransientSession().newEntity("Project");
    } else {
      entity = _entity;
    }

    ((ProjectImpl) DnqUtils.getPersistentClassInstance(entity, "Project")).init(name, shortName, createdBy, entity);
    return entity;
  }

  /**
   * Returns the projects on which the current user holds the given permission.
   */
  public static Iterable<Entity> getProjects(Entity permission) {
    return ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getProjects(permission, CurrentUserResidence.getResident());
  }

  /**
   * A null ID returns null without querying. Otherwise the first project with that ID is returned.
   */
  public static Entity findProject(String shortName) {
    if (shortName == null) {
      return null;
    }
    return QueryOperations.<Entity>getFirst(new TreeKeepingEntityIterable(null, "Project", new QueryTree.PropertyEqual("shortName", shortName)));
  }

  /**
   * Looks up the project, then requires the current user to hold the given permission on it. The
   * failure message is worded as "not found", so a project the user may not see reads the same as
   * an unknown key.
   */
  public static Entity findProjectSecured(final String shortName, final Entity toCheck) {
    if (shortName == null) {
      return null;
    }
    final Entity project = findProject(shortName);
    if (EntityOperations.<Entity>equals(project, null)) {
      return null;
    }

    UserImpl.checkAccess(new _FunctionTypes._return_P0_E0<Boolean>() {
      public Boolean invoke() {
        return ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(toCheck, project, CurrentUserResidence.getResident());
      }
    }, "Project with key [" + shortName + "] is not found.");
    return project;
  }

  /**
   * Refuses a new project once the count of all projects has reached the licensed count. For
   * example, a limit of 5 with 5 existing projects throws. The lock on the checker class keeps
   * concurrent callers from counting at the same time.
   */
  public static void checkLicense(Entity p) {
    synchronized (CharismaLicenseChecker.class) {
      if (QueryOperations.getSize(new TreeKeepingEntityIterable(null, "Project", new QueryTree.GetAll())) >= CharismaLicenseChecker.getProjectCount()) {
        throw EntityOperations.<Entity>equals(p, null) ? new ConstraintsValidationException(new UserConstraintValidationException("Can't create project due to license restrictions.")) : new ConstraintsValidationException(new UserConstraintValidationException("Can't create project due to license restrictions.", (TransientEntity) p));
      }
    }
  }

  /**
   * Any exception from the check, not only a constraint failure, is reported as false.
   */
  public static boolean licenseAllowToCreateProject() {
    try {
      checkLicense(null);
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Deletes a project's dependants in three phases: issues, then watch folders, then issue keys.
   * Each phase works in batches, and each batch runs in its own session that commits when the
   * batch ends. The project itself is removed last, in the caller's session. Indexing is suspended
   * and this thread is excluded from the rule engine for the whole run. The finally blocks undo
   * both in reverse order.
   */
  public static void deleteProject(Entity p) {
    String name = PrimitiveAssociationSemantics.<String>get(p, "name", String.class, "<undefined>");
    SecurityLog.info("project " + name + " scheduled for deletion");
    int bunches;
    boolean goon = true;

    final int batchSize = 20;
    final int logEvent = 50;
    try {
      TextIndexOperations.getTextIndexManager().suspendIndexing();
      try {
        RuleEngine re = (RuleEngine) ServiceLocator.getBean("ruleEngine");
        re.addIgnoreThread();
        bunches = 0;
        // goon becomes true only when the batch found something. Each phase therefore ends after
        // its first empty batch, and that empty batch is counted in bunches.
        while (goon) {
          goon = false;
          // The caller's session, if any, is suspended so the batch runs as a separate
          // transaction. It is resumed in the finally block even when the batch fails.
          TransientStoreSession outerSession = DnqUtils.getCurrentTransientSession();
          if (outerSession != null) {
            TransientStoreUtil.suspend(outerSession);
          }
          try {
            TransientStoreSession transientSession = DnqUtils.beginTransientSession("deleteProject_0", false);
            try {
              try {
                {
                  // Each issue batch takes at most 20 issues. Every batch queries again, because
                  // earlier batches have already removed their issues.
                  for (Entity issue : Sequence.fromIterable((Iterable<Entity>) QueryOperations.<Entity>take(new TreeKeepingEntityIterable(null, "Issue", new QueryTree.LinkEqual("project", p)), batchSize))) {
                    goon = true;
                    EntityOperations.remove(issue);
                  }
                }
              } catch (Throwable t) {
                TransientStoreUtil.abort(t, transientSession);
                throw new RuntimeException("Actual throws is inside about.");
              }
            } finally {
              TransientStoreUtil.commit(transientSession);
            }
          } finally {
            if (outerSession != null) {
              DnqUtils.resumeTransientSession(outerSession);
            }
          }

          bunches++;
          // With 20 issues per batch, a log line every 50 batches reports progress in steps of
          // 1000. The 50th batch, for example, logs "1000 issues deleted".
          if ((bunches % logEvent == 0)) {
            SecurityLog.info((bunches * batchSize) + " issues deleted in project " + name);
          }
        }
        bunches = 0;
        goon = true;
        while (goon) {
          goon = false;
          TransientStoreSession outerSession = DnqUtils.getCurrentTransientSession();
          if (outerSession != null) {
            TransientStoreUtil.suspend(outerSession);
          }
          try {
            TransientStoreSession transientSession = DnqUtils.beginTransientSession("deleteProject_1", false);
            try {
              try {
                {
                  // Watch folder batches hold up to 100 folders, and progress is logged every 10
                  // batches, in steps of 1000.
                  for (Entity wf : Sequence.fromIterable((Iterable<Entity>) QueryOperations.<Entity>take(new TreeKeepingEntityIterable(null, "WatchFolder", new QueryTree.LinkEqual("associatedProjects", p)), 100))) {
                    goon = true;
                    // A folder linked only to this project is removed. A folder shared with other
                    // projects just loses its link to this one.
                    if (AssociationSemantics.<Entity>getToManySize(wf, "associatedProjects") == 1) {
                      EntityOperations.remove(wf);
                    } else {
                      DirectedAssociationSemantics.removeToMany(wf, "associatedProjects", p);
                    }
                  }
                }
              } catch (Throwable t) {
                TransientStoreUtil.abort(t, transientSession);
                throw new RuntimeException("Actual throws is inside about.");
              }
            } finally {
              TransientStoreUtil.commit(transientSession);
            }
          } finally {
            if (outerSession != null) {
              DnqUtils.resumeTransientSession(outerSession);
            }
          }

          bunches++;
          if ((bunches % 10 == 0)) {
            SecurityLog.info((bunches * 100) + " watch folders deleted in project " + name);
          }
        }
        bunches = 0;
        goon = true;
        while (goon) {
          goon = false;
          TransientStoreSession outerSession = DnqUtils.getCurrentTransientSession();
          if (outerSession != null) {
            TransientStoreUtil.suspend(outerSession);
          }
          try {
            TransientStoreSession transientSession = DnqUtils.beginTransientSession("deleteProject_2", false);
            try {
              try {
                {
                  // Issue keys are removed in batches of 100, with the same logging step as watch
                  // folders.
                  for (Entity issueKey : Sequence.fromIterable((Iterable<Entity>) QueryOperations.<Entity>take(new TreeKeepingEntityIterable(null, "IssueKey", new QueryTree.LinkEqual("project", p)), 100))) {
                    goon = true;
                    EntityOperations.remove(issueKey);
                  }
                }
              } catch (Throwable t) {
                TransientStoreUtil.abort(t, transientSession);
                throw new RuntimeException("Actual throws is inside about.");
              }
            } finally {
              TransientStoreUtil.commit(transientSession);
            }
          } finally {
            if (outerSession != null) {
              DnqUtils.resumeTransientSession(outerSession);
            }
          }

          bunches++;
          if ((bunches % 10 == 0)) {
            SecurityLog.info((bunches * 100) + " issue keys deleted in project " + name);
          }
        }
        // Runs in the caller's session after all batches have committed. The final intermediate
        // commit assumes the caller has a current session.
        EntityOperations.remove(p);

        DnqUtils.getCurrentTransientSession().intermediateCommit();
      } finally {
        ((RuleEngine) ServiceLocator.getBean("ruleEngine")).removeIgnoreThread();
      }
    } finally {
      TextIndexOperations.getTextIndexManager().resumeIndexing();
    }
  }
}
