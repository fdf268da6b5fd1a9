/*
 * Defines the persistent behaviour of issue link types. Each type entity stores a name, outward
 * and inward role names, direction and aggregation flags, and two association names built from a
 * numeric id when the entity is created. The before-flush trigger trims the names and rejects
 * invalid, duplicate or forbidden edits. link and unlink use the stored association names to join
 * or separate two issues many-to-many. Types whose stored name was "Subtask" or "Duplicate" cannot
 * be renamed, redirected or deleted. Static helpers find types by name or JIRA id and list every
 * role name.
 */
package jetbrains.youtrack.links.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Iterator;

import org.apache.commons.lang.StringUtils;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.persistent.Constraints;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.DataIntegrityViolationException;
import jetbrains.exodus.database.exceptions.SimplePropertyValidationException;
import jetbrains.exodus.database.exceptions.UserConstraintValidationException;
import jetbrains.mps.baseLanguage.closures.runtime.YieldingIterator;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ITranslator2;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Each method takes the link type entity it acts on as a parameter, so one shared instance
 * (registered in run) serves every link type entity.
 */
public class IssueLinkPrototypeImpl extends BasePersistentClassImpl {

  /**
   * Registers this instance as the handler for "IssueLinkPrototype" entities, which the static
   * constructor() and other callers then look up.
   */
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  /**
   * Gives a new link type its id and association names before any other property is set, so link
   * and unlink can use the names at once.
   */
  protected Entity _constructor(String __entity_type__) {
    Entity __entity__ = super._constructor(__entity_type__);
    // Ids come from the shared application metadata entity, so each new link type gets a separate
    // number from the same counter.
    long nextId = ((ApplicationMetaDataImpl)DnqUtils.getPersistentClassInstance((Entity)ServiceLocator.getBean("applicationMetaData"), "ApplicationMetaData")).getNextLinkId((Entity)ServiceLocator.getBean("applicationMetaData"));
    PrimitiveAssociationSemantics.set(__entity__, "id", nextId, Long.class);
    // With id 7 this stores "$l7t" here and "$l7s" below, the form isValidLinkName accepts.
    PrimitiveAssociationSemantics.set(__entity__, "targetToSourceAssociationName", ISSUE_LINK + nextId + TARGET_TO_SOURCE, String.class);
    PrimitiveAssociationSemantics.set(__entity__, "sourceToTargetAssociationName", ISSUE_LINK + nextId + SOURCE_TO_TARGET, String.class);
    return __entity__;
  }

  /**
   * The inward name is required only for directed links; for an undirected link the outward name
   * serves both ends.
   */
  public boolean isPropertyRequired(String property, Entity __entity__) {
    if (property.equals("targetToSource")) {
      return PrimitiveAssociationSemantics.get(__entity__, "directed", Boolean.class, null);
    }
    return false;
  }

  /**
   * Deleting a protected type fails before any of the base destructor's work runs.
   */
  public void destructor(Entity __entity__) {
    if (isProtectedFromEdit(__entity__)) {
      String deleteMessage = "Can't delete " + PrimitiveAssociationSemantics.getOldValue((TransientEntity)__entity__, "name", String.class, null);
      throw new ConstraintsValidationException(new DataIntegrityViolationException(deleteMessage, deleteMessage, __entity__) {
      });
    }
    super.destructor(__entity__);
  }

  /**
   * Runs on every flush of a new or changed link type; the order of checks decides which error the
   * user sees first.
   */
  public void executeBeforeFlushTrigger(Entity __entity__) {
    super.executeBeforeFlushTrigger(__entity__);
    // Trimming first means the later null, equality and uniqueness checks compare trimmed values.
    PrimitiveAssociationSemantics.set(__entity__, "name", trimName(PrimitiveAssociationSemantics.get(__entity__, "name", String.class, null)), String.class);
    // Protection is judged by the stored old name, so renaming "Duplicate" to something else is
    // still caught.
    if (isProtectedFromEdit(__entity__)) {
      DataIntegrityViolationException e = null;
      String message = "Can't rename or change direction type of " + PrimitiveAssociationSemantics.getOldValue((TransientEntity)__entity__, "name", String.class, null);
      // A direction or aggregation change is only remembered here, because a rename takes
      // precedence and is reported below as an error on the name property.
      if (EntityOperations.hasChanges((TransientEntity)__entity__, "directed") || EntityOperations.hasChanges((TransientEntity)__entity__, "aggregation")) {
        e = new DataIntegrityViolationException(message, message, __entity__) {
        };
      }
      // A rename is reported against the "name" property; otherwise a pending direction or
      // aggregation error is thrown.
      if (EntityOperations.hasChanges((TransientEntity)__entity__, "name")) {
        throw new ConstraintsValidationException(new SimplePropertyValidationException(message, message, (TransientEntity)__entity__, "name"));
      }
      if (e != null) {
        throw new ConstraintsValidationException(e);
      }
    }
    // Role names are trimmed before the ':' check and the required check, so a name of only spaces
    // trims to empty rather than null and is not rejected as missing.
    PrimitiveAssociationSemantics.set(__entity__, "sourceToTarget", trimSourceToTarget(PrimitiveAssociationSemantics.get(__entity__, "sourceToTarget", String.class, null)), String.class);
    PrimitiveAssociationSemantics.set(__entity__, "targetToSource", trimTargetToSource(PrimitiveAssociationSemantics.get(__entity__, "targetToSource", String.class, null)), String.class);
    // RESTRICTED_CHARS is ":", the same separator that getNameWithIdAndRoles puts after the id.
    Constraints.assertNoBadChars(__entity__, "sourceToTarget", "Outward name", RESTRICTED_CHARS);
    Constraints.assertNoBadChars(__entity__, "targetToSource", "Inward name", RESTRICTED_CHARS);
    // For a removed entity the error is built without the entity reference.
    if (PrimitiveAssociationSemantics.get(__entity__, "sourceToTarget", String.class, null) == null || PrimitiveAssociationSemantics.get(__entity__, "targetToSource", String.class, null) == null) {
      throw (EntityOperations.isRemoved(__entity__) ? new ConstraintsValidationException(new UserConstraintValidationException("Outward and inward names are both required")) : new ConstraintsValidationException(new UserConstraintValidationException("Outward and inward names are both required", (TransientEntity)__entity__)));
    }

    // Only directed links need distinct ends. "Blocks" and "blocks" count as equal because of
    // equalsIgnoreCase, while an undirected link may use the same text for both ends.
    if (PrimitiveAssociationSemantics.get(__entity__, "directed", Boolean.class, null) && PrimitiveAssociationSemantics.get(__entity__, "sourceToTarget", String.class, null).equalsIgnoreCase(PrimitiveAssociationSemantics.get(__entity__, "targetToSource", String.class, null))) {
      throw (EntityOperations.isRemoved(__entity__) ? new ConstraintsValidationException(new UserConstraintValidationException("inward and outward names should be different for directed links")) : new ConstraintsValidationException(new UserConstraintValidationException("inward and outward names should be different for directed links", (TransientEntity)__entity__)));
    }
    // Runs last, so it can assume both role names are non-null and trimmed.
    checkInwardAndOutwardNamesAreUnique(__entity__);
  }

  /**
   * Compares case-insensitively against every other link type: the outward name against their
   * outward names, and for a directed type the inward name against their inward names.
   */
  private void checkInwardAndOutwardNamesAreUnique(final Entity __entity__) {
    // The filter excludes this entity, so saving it again without changes does not clash with
    // itself.
    Iterable<Entity> otherLinkPrototypes = Sequence.<Entity>fromIterable(QueryOperations.queryGetAll("IssueLinkPrototype")).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return !(EntityOperations.equals(it, __entity__));
      }
    });

    // Both sides are lower-cased, so "Relates To" clashes with another type's "relates to".
    if (Sequence.fromIterable(otherLinkPrototypes).select(new ISelector<Entity, String>() {
      public String select(Entity it) {
        return PrimitiveAssociationSemantics.get(it, "sourceToTarget", String.class, null).toLowerCase();
      }
    }).distinct().contains(PrimitiveAssociationSemantics.get(__entity__, "sourceToTarget", String.class, null).toLowerCase())) {
      throw (EntityOperations.isRemoved(__entity__) ? new ConstraintsValidationException(new UserConstraintValidationException("Outward name should be unique")) : new ConstraintsValidationException(new UserConstraintValidationException("Outward name should be unique", (TransientEntity)__entity__)));
    }
    // Undirected types skip the inward check because their inward name is not required.
    if (PrimitiveAssociationSemantics.get(__entity__, "directed", Boolean.class, null)) {
      if (Sequence.fromIterable(otherLinkPrototypes).select(new ISelector<Entity, String>() {
        public String select(Entity it) {
          return PrimitiveAssociationSemantics.get(it, "targetToSource", String.class, null).toLowerCase();
        }
      }).distinct().contains(PrimitiveAssociationSemantics.get(__entity__, "targetToSource", String.class, null).toLowerCase())) {
        throw (EntityOperations.isRemoved(__entity__) ? new ConstraintsValidationException(new UserConstraintValidationException("Inward name should be unique")) : new ConstraintsValidationException(new UserConstraintValidationException("Inward name should be unique", (TransientEntity)__entity__)));
      }
    }
  }

  /**
   * Builds text such as "Depend[2]:is required for->depends on". The arrow is "<>->" for an
   * aggregation, "->" for other directed links and "<->" for undirected ones.
   */
  public String getNameWithIdAndRoles(Entity linkPrototype) {
    StringBuilder nameBuilder = new StringBuilder();
    nameBuilder.append(PrimitiveAssociationSemantics.get(linkPrototype, "name", String.class, null));
    nameBuilder.append("[").append(PrimitiveAssociationSemantics.get(linkPrototype, "id", Long.class, null)).append("]").append(":");
    nameBuilder.append(PrimitiveAssociationSemantics.get(linkPrototype, "sourceToTarget", String.class, null));
    // Aggregation is tested only inside the directed branch, so an undirected aggregation still
    // prints "<->".
    if (PrimitiveAssociationSemantics.get(linkPrototype, "directed", Boolean.class, null)) {
      if (PrimitiveAssociationSemantics.get(linkPrototype, "aggregation", Boolean.class, null)) {
        nameBuilder.append("<>->");
      } else {
        nameBuilder.append("->");
      }
    } else {
      nameBuilder.append("<->");
    }
    nameBuilder.append(PrimitiveAssociationSemantics.get(linkPrototype, "targetToSource", String.class, null));
    return nameBuilder.toString();
  }

  /**
   * Creates the two-way association from source to target, using the type's stored association
   * names for the two ends.
   */
  public void link(Entity sourceObject, Entity targetObject, Entity linkPrototype) {
    // For an aggregation the target keeps only one parent. It is first removed from each current
    // parent's outward set, and its inward set is then cleared, before the new parent is added.
    if (PrimitiveAssociationSemantics.get(linkPrototype, "aggregation", Boolean.class, null)) {
      Iterable<Entity> parents = AssociationSemantics.getToMany(targetObject, PrimitiveAssociationSemantics.get(linkPrototype, "targetToSourceAssociationName", String.class, null));
      for (Entity parent : parents) {
        DirectedAssociationSemantics.removeToMany(parent, PrimitiveAssociationSemantics.get(linkPrototype, "sourceToTargetAssociationName", String.class, null), targetObject);
      }
      DirectedAssociationSemantics.clearToMany(targetObject, PrimitiveAssociationSemantics.get(linkPrototype, "targetToSourceAssociationName", String.class, null));
    }
    // The many-to-many link updates both ends, so the target can later be read back through the
    // inward association name.
    UndirectedAssociationSemantics.<Entity>createManyToMany(sourceObject, PrimitiveAssociationSemantics.get(linkPrototype, "sourceToTargetAssociationName", String.class, null), PrimitiveAssociationSemantics.get(linkPrototype, "targetToSourceAssociationName", String.class, null), targetObject);
  }

  /**
   * Removes both ends of the association that link created between this source and target.
   */
  public void unlink(Entity sourceObject, Entity targetObject, Entity linkPrototype) {
    UndirectedAssociationSemantics.removeManyToMany(sourceObject, PrimitiveAssociationSemantics.get(linkPrototype, "sourceToTargetAssociationName", String.class, null), PrimitiveAssociationSemantics.get(linkPrototype, "targetToSourceAssociationName", String.class, null), targetObject);
  }

  /**
   * Gives the inward name only when the issue is the inward end of a directed link. Every other
   * case, including both ends of an undirected link, gets the outward name.
   */
  public String getRoleName(boolean isIssueOutwardIssue, Entity linkPrototype) {
    return (!isIssueOutwardIssue && PrimitiveAssociationSemantics.get(linkPrototype, "directed", Boolean.class, null) ?
      PrimitiveAssociationSemantics.get(linkPrototype, "targetToSource", String.class, null) :
      PrimitiveAssociationSemantics.get(linkPrototype, "sourceToTarget", String.class, null)
    );
  }

  public String getCapitalizedRoleName(boolean isIssueOutwardIssue, Entity linkPrototype) {
    StringBuilder builder = new StringBuilder();
    String name = getRoleName(isIssueOutwardIssue, linkPrototype);
    // Upper-cases only the first character; "depends on" becomes "Depends on" and the rest keeps
    // its case.
    builder.append(StringUtils.substring(name, 0, 1).toUpperCase()).append(StringUtils.substring(name, 1));
    return builder.toString();
  }

  /**
   * The stored role names are those of the default locale.
   */
  public String getDefaultLocaleCapitalizedRoleName(boolean isIssueOutwardIssue, Entity linkPrototype) {
    return getCapitalizedRoleName(isIssueOutwardIssue, linkPrototype);
  }

  /**
   * The presentations below use the translation the localization wrote, when there is one.
   */
  public String getNamePresentation(Entity linkPrototype) {
    return presentation(PrimitiveAssociationSemantics.get(linkPrototype, "localizedName", String.class, null), PrimitiveAssociationSemantics.get(linkPrototype, "name", String.class, null));
  }

  public String getSourceToTargetPresentation(Entity linkPrototype) {
    return presentation(PrimitiveAssociationSemantics.get(linkPrototype, "localizedSourceToTarget", String.class, null), PrimitiveAssociationSemantics.get(linkPrototype, "sourceToTarget", String.class, null));
  }

  public String getTargetToSourcePresentation(Entity linkPrototype) {
    return presentation(PrimitiveAssociationSemantics.get(linkPrototype, "localizedTargetToSource", String.class, null), PrimitiveAssociationSemantics.get(linkPrototype, "targetToSource", String.class, null));
  }

  /**
   * Falls back to the stored name when the localized text is null or has length zero.
   */
  private static String presentation(String localized, String name) {
    return (localized == null || localized.length() == 0 ? name : localized);
  }

  /**
   * true selects the outward association name, false the inward one.
   */
  public String getAssociationName(boolean outward, Entity linkPrototype) {
    return (outward ? PrimitiveAssociationSemantics.get(linkPrototype, "sourceToTargetAssociationName", String.class, null) : PrimitiveAssociationSemantics.get(linkPrototype, "targetToSourceAssociationName", String.class, null));
  }

  /**
   * A link type the program supplies; its names are translated with the program.
   */
  public boolean isTranslatableLink(Entity linkPrototype) {
    return SuppliedIssueLink.getByName(PrimitiveAssociationSemantics.get(linkPrototype, "name", String.class, null)) != null;
  }

  public DirectedLink getDirectedLink(LinkDirection direction, Entity linkPrototype) {
    return new DirectedLink(linkPrototype, direction);
  }

  /**
   * Counts issues that have at least one link of this type at either end, using a BOTH-direction
   * link.
   */
  public long countUsages(Entity linkPrototype) {
    return QueryOperations.getSize(IssueLinkPrototypeUtil.whereHasLinks(QueryOperations.queryGetAll("Issue"), getDirectedLink(LinkDirection.BOTH, linkPrototype)));
  }

  /**
   * Reads the old value of name, so a pending rename within the same session does not lift or add
   * protection.
   */
  public boolean isProtectedFromEdit(Entity linkPrototype) {
    return (nullSafeEqualsAlt(PrimitiveAssociationSemantics.getOldValue((TransientEntity)linkPrototype, "name", String.class, null), "Subtask") || nullSafeEquals(PrimitiveAssociationSemantics.getOldValue((TransientEntity)linkPrototype, "name", String.class, null), "Duplicate"));
  }

  /**
   * Creates a link type through the registered instance, so _constructor assigns the id and
   * association names.
   */
  public static Entity constructor() {
    return ((IssueLinkPrototypeImpl)DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }

  public static String trimName(String s) {
    return (s == null ? null : s.trim());
  }

  public static String trimSourceToTarget(String s) {
    return (s == null ? null : s.trim());
  }

  public static String trimTargetToSource(String s) {
    return (s == null ? null : s.trim());
  }

  /**
   * Looks a type up by exact name and returns the first match, or whatever getFirst gives when
   * none matches.
   */
  public static Entity find(String name) {
    // The argument is trimmed the same way names are trimmed at flush, so " Duplicate " finds
    // "Duplicate".
    name = trimName(name);
    return QueryOperations.getFirst(QueryOperations.query(null, "IssueLinkPrototype", new PropertyEqual("name", name)));
  }

  /**
   * True for the name of an issue link association (see the association names set in _constructor).
   */
  public static boolean isValidLinkName(String name) {
    // The prefix is quoted and the match covers the whole string. "$l12s" and "$l3t" pass; "$l12",
    // "$l12x" and "$lts" fail.
    return name.matches(java.util.regex.Pattern.quote(ISSUE_LINK) + "\\d+(" + SOURCE_TO_TARGET + "|" + TARGET_TO_SOURCE + ")");
  }

  public static Entity getJIRALinkPrototype(String jiraId) {
    return QueryOperations.getFirst(QueryOperations.query(null, "IssueLinkPrototype", new PropertyEqual("jiraId", jiraId)));
  }

  /**
   * Resolves a link type for imported data in three steps: by JIRA id, then by name, then by
   * creating a new one with the given role names.
   */
  public static Entity getJIRALinkPrototype(final String name, final String outwardName, final String inwardName, final String jiraId) {
    Entity result = getJIRALinkPrototype(jiraId);
    // The JIRA id is set and the session committed only when the id lookup fails; a type found by
    // id is returned unchanged.
    if (EntityOperations.equals(result, null)) {
      result = find(name);
      if (EntityOperations.equals(result, null)) {
        result = constructor();
        PrimitiveAssociationSemantics.set(result, "name", name, String.class);
        PrimitiveAssociationSemantics.set(result, "sourceToTarget", outwardName, String.class);
        PrimitiveAssociationSemantics.set(result, "targetToSource", inwardName, String.class);
      }
      // A type found by name is tagged with the JIRA id too, so later calls take the first lookup.
      PrimitiveAssociationSemantics.set(result, "jiraId", jiraId, String.class);
      // The intermediate commit flushes the new or tagged type before returning, so the
      // before-flush checks run on it at this point.
      DnqUtils.getCurrentTransientSession().intermediateCommit();
    }
    return result;
  }

  private static boolean nullSafeEquals(Object o1, Object o2) {
    return (o1 != null ? o1.equals(o2) : o1 == o2);
  }

  private static boolean nullSafeEqualsAlt(Object o1, Object o2) {
    return (o1 != null ? o1.equals(o2) : o1 == o2);
  }

  /**
   * Produces every link type's outward name, followed by its inward name only when the type is
   * directed.
   */
  public static Iterable<String> getLinkRoles() {
    return Sequence.<Entity>fromIterable(QueryOperations.queryGetAll("IssueLinkPrototype")).translate(new ITranslator2<Entity, String>() {
      public Iterable<String> translate(final Entity it) {
        return new Iterable<String>() {
          public Iterator<String> iterator() {
            return new YieldingIterator<String>() {
              private int __CP__ = 0;

              protected boolean moveToNext() {
                again:
                while (true) {
                  // A small state machine: state 2 yields the outward name, state 3 goes to state
                  // 5 (yield the inward name) for directed types and otherwise to state 1, and
                  // state 1 ends the sequence for this type.
                  switch (this.__CP__) {
                    case 0:
                      this.__CP__ = 2;
                      continue again;
                    case 2:
                      this.yield(PrimitiveAssociationSemantics.get(it, "sourceToTarget", String.class, null));
                      this.__CP__ = 3;
                      return true;
                    case 3:
                      if (PrimitiveAssociationSemantics.get(it, "directed", Boolean.class, null)) {
                        this.__CP__ = 5;
                        continue again;
                      }
                      this.__CP__ = 1;
                      continue again;
                    case 5:
                      this.yield(PrimitiveAssociationSemantics.get(it, "targetToSource", String.class, null));
                      this.__CP__ = 1;
                      return true;
                    case 1:
                      break again;
                    case -1:
                      assert false : "Internal error";
                      return false;
                    default:
                      return false;
                  }
                }
                return false;
              }
            };
          }
        };
      }
    });
  }

  /**
   * Characters forbidden in either role name, checked at flush.
   */
  public static final String RESTRICTED_CHARS = ":";
  private static String __ENTITY_TYPE__ = "IssueLinkPrototype";

  /**
   * Prefix and suffixes of the generated association names; changing them would make the names of
   * existing types no longer match isValidLinkName.
   */
  private static String ISSUE_LINK = "$l";
  private static String SOURCE_TO_TARGET = "s";
  private static String TARGET_TO_SOURCE = "t";
}
