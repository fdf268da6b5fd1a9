/*
 * Reads and changes an issue's state through the issueState supplied field bean, and works out
 * whether the issue is resolved. An issue counts as resolved only when it has at least one state
 * and every state is flagged resolved. updateResolvedDateAndUntag uses that test to keep the
 * resolved timestamp in step with the states and to drop tags whose watch rule asks for it.
 * setState, isResolved and hasState run inside a transaction, while updateResolvedDateAndUntag and
 * getFixedIssues run in whatever context the caller provides. State checks and the named setters
 * identify a state by its name.
 */
package jetbrains.charisma.service;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.customfields.complex.state.SingleStateFieldType;
import jetbrains.charisma.customfields.predefined.IssueStateSuppliedField;
import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.smartui.watchFolder.RuleType;
import jetbrains.charisma.smartui.watchFolder.WatchFolderImpl;
import jetbrains.charisma.smartui.watchFolder.WatchRuleImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class IssueStateService {

  /**
   * Runs the write in its own transaction and passes create unchanged to the field's setValue.
   */
  public static void setState(final Entity issue, final String state, final boolean create) {
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      @Override
      public void invoke() {
        ((IssueStateSuppliedField) ServiceLocator.getBean("issueState")).setValue(issue, state, create);
      }
    });
  }

  public static boolean isResolved(final Entity issue) {
    return _Txn.eval(new _FunctionTypes._return_P0_E0<Boolean>() {
      @Override
      public Boolean invoke() {
        return IssueStateService.isResolved(issue, ((IssueStateSuppliedField) ServiceLocator.getBean("issueState")).getStates(issue));
      }
    });
  }

  /**
   * The result starts as false, so an empty state list counts as unresolved. The first state sets
   * it to true, and any state whose isResolved flag is false sets it back to false and ends the
   * loop. Example: states Fixed (resolved) and Open (not resolved) give false.
   */
  private static boolean isResolved(Entity issue, Iterable<Entity> states) {
    boolean r = false;
    for (Entity state : Sequence.fromIterable(states)) {
      r = true;
      boolean isResolved = PrimitiveAssociationSemantics.get(state, "isResolved", Boolean.class, null);
      if (!(isResolved)) {
        r = false;
        break;
      }
    }
    return r;
  }

  // Stamps the resolve date once and removes tags whose owner's watch rule asks to untag on resolve
  public static void updateResolvedDateAndUntag(Entity issue) {
    Iterable<Entity> states = ((IssueStateSuppliedField) ServiceLocator.getBean("issueState")).getStates(issue);
    // With no states at all the resolved date is left as it is, whereas an issue that has states
    // but is not resolved has the date cleared below.
    if (QueryOperations.isEmpty(states)) {
      return;
    }
    if (!(isResolved(issue, states))) {
      PrimitiveAssociationSemantics.set(issue, "resolved", (Comparable) null);
      return;
    }
    // An existing date is kept, so the stamping and untagging happen only on the change from
    // unresolved to resolved, not on every later update.
    if (!(DateTimeOperations.isNull((Long) PrimitiveAssociationSemantics.get(issue, "resolved", null)))) {
      return;
    }
    PrimitiveAssociationSemantics.set(issue, "resolved", System.currentTimeMillis());
    // Collects the distinct watch rules across all the issue's tags. The null check below skips
    // empty entries.
    for (Entity watchRule : Sequence.fromIterable(QueryOperations.selectManyDistinct(((Iterable<Entity>) AssociationSemantics.getToMany(issue, "tags")), "watchRules"))) {
      if (EntityOperations.equals(watchRule, null)) {
        continue;
      }
      // Only rules whose owner is the same entity as their watch folder's owner are acted on.
      if (!(EntityOperations.equals(((WatchFolderImpl) DnqUtils.getPersistentClassInstance(((Entity) AssociationSemantics.getToOne(watchRule, "watchFolder")), "WatchFolder")).getOwner(((Entity) AssociationSemantics.getToOne(watchRule, "watchFolder"))), ((Entity) AssociationSemantics.getToOne(watchRule, "owner"))))) {
        continue;
      }
      if (((WatchRuleImpl) DnqUtils.getPersistentClassInstance(watchRule, "WatchRule")).is(RuleType.UNTAG_ON_RESOLVE, watchRule)) {
        // The rule's watch folder is cast to an issue tag, and the issue is removed from it on
        // both sides of the tags/issues link.
        UndirectedAssociationSemantics.removeManyToMany(issue, "tags", "issues", DnqUtils.<Entity>cast(((Entity) AssociationSemantics.getToOne(watchRule, "watchFolder")), "IssueTag"));
      }
    }
  }

  public static boolean isDuplicate(Entity issue) {
    return hasState(issue, "Duplicate");
  }

  public static boolean isFixed(Entity issue) {
    return hasState(issue, "Fixed");
  }

  /**
   * Like the two setters below, this passes create as true to setState, which opens its own
   * transaction.
   */
  public static void setFixed(Entity issue) {
    setState(issue, "Fixed", true);
  }

  public static void setDuplicate(Entity issue) {
    setState(issue, "Duplicate", true);
  }

  public static void setCannotReproduce(Entity issue) {
    setState(issue, "Can't Reproduce", true);
  }

  // Uses the first state field whose bundle has a "Fixed" or "Verified" state
  public static Iterable<Entity> getFixedIssues(final Entity issue) {
    // The given entity is matched as the project of bundle custom fields. Only fields whose
    // prototype type is the stateFieldType bean are kept.
    Iterable<Entity> stateFields = Sequence.fromIterable(QueryOperations.query(null, "BundleProjectCustomField", new LinkEqual("project", issue))).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        return ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(((Entity) AssociationSemantics.getToOne(it, "prototype")), "AbstractCustomFieldPrototype")).getType(((Entity) AssociationSemantics.getToOne(it, "prototype"))) == ((SingleStateFieldType) ServiceLocator.getBean("stateFieldType"));
      }
    });
    for (Entity stateField : Sequence.fromIterable(stateFields)) {
      Entity fixed = DnqUtils.<Entity>cast(QueryOperations.getFirst(QueryOperations.query(((Iterable<Entity>) AssociationSemantics.getToMany(((Entity) AssociationSemantics.getToOne(stateField, "bundle")), "children")), "Field", new PropertyEqual("name", "Fixed"))), "State");
      Entity verified = DnqUtils.<Entity>cast(QueryOperations.getFirst(QueryOperations.query(((Iterable<Entity>) AssociationSemantics.getToMany(((Entity) AssociationSemantics.getToOne(stateField, "bundle")), "children")), "Field", new PropertyEqual("name", "Verified"))), "State");
      // A state field whose bundle has neither a Fixed nor a Verified state is skipped, and the
      // next field is tried.
      if (EntityOperations.equals(fixed, null) && EntityOperations.equals(verified, null)) {
        continue;
      }
      Iterable<Entity> fixedIssues = null;
      // The candidates are the entity's own issues link, filtered by the field's prototype and the
      // state value.
      Iterable<Entity> issues = ((Iterable<Entity>) AssociationSemantics.getToMany(issue, "issues"));
      if (!(EntityOperations.equals(fixed, null))) {
        fixedIssues = ((SingleStateFieldType) ServiceLocator.getBean("stateFieldType")).filterIssues(issues, ((Entity) AssociationSemantics.getToOne(stateField, "prototype")), fixed);
      }
      Iterable<Entity> verifiedIssues = null;
      if (!(EntityOperations.equals(verified, null))) {
        verifiedIssues = ((SingleStateFieldType) ServiceLocator.getBean("stateFieldType")).filterIssues(issues, ((Entity) AssociationSemantics.getToOne(stateField, "prototype")), verified);
      }
      // The method returns from the first usable field, so later state fields are never examined.
      // When no field qualifies it returns null rather than an empty sequence.
      return QueryOperations.union(fixedIssues, verifiedIssues);
    }
    return null;
  }

  private static boolean hasState(final Entity issue, final String state) {
    return _Txn.eval(new _FunctionTypes._return_P0_E0<Boolean>() {
      @Override
      public Boolean invoke() {
        // Matches by exact name: true when any of the issue's current states carries the given
        // name.
        return !(QueryOperations.isEmpty(QueryOperations.query(((IssueStateSuppliedField) ServiceLocator.getBean("issueState")).getStates(issue), "State", new PropertyEqual("name", state))));
      }
    });
  }

}
