/*
 * Moves each IssueLinkType's links that are not yet historical onto issue link prototypes, then
 * removes the issueLinks2 association from issues, and records the refactoring as applied. apply
 * first makes sure a link type exists. getIssueLinkTypes then takes a snapshot of every type with
 * its prototype and a progress message. Each type is migrated in batches passed to doUnit, and
 * every migrated IssueLink is flagged historical so the next batch query skips it.
 * linkIfNoAggregationCycles creates each new link unless an aggregation chain would close on
 * itself, and isInverted swaps the endpoints for two named types.
 */
package jetbrains.youtrack.links.refactoring;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.TransientSessionImpl;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistent.IssueLinkTypeAux;
import jetbrains.charisma.refactoring.Refactoring;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.internal.collections.runtime.IMapping;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.exodus.query.And;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.LinkNotNull;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.exodus.query.UnaryNot;
import jetbrains.teamsys.dnq.runtime.txn._Txn;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.links.persistent.DirectedLink;
import jetbrains.youtrack.links.persistent.IssueLinkPrototypeImpl;
import jetbrains.youtrack.links.persistent.IssueLinkPrototypeUtil;
import jetbrains.youtrack.links.persistent.LinkDirection;
import jetbrains.youtrack.workflow.ext.WorkflowIssueListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RefactoringIssueLinks extends Refactoring {

  protected static Log log = LogFactory.getLog(RefactoringIssueLinks.class);

  public RefactoringIssueLinks() {
  }

  @Override
  public void apply(Entity monitor) {
    // This runs in its own transaction and before getIssueLinkTypes, so a link type created here
    // can be part of the snapshot taken next.
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        ((IssueLinkTypeAux)ServiceLocator.getBean("issueLinkTypeAux")).createIssueLinkTypeIfNotExists();
      }
    });
    final Map<Entity, Tuples._2<Entity, String>> issueLinkTypes = getIssueLinkTypes();
    ((WorkflowIssueListener)ServiceLocator.getBean("workflowIssueListener")).addIgnoreThread();
    try {
      for (final IMapping<Entity, Tuples._2<Entity, String>> issueLinkTypePair : MapSequence.fromMap(issueLinkTypes)) {
        doUnit(issueLinkTypePair.value()._1(), new _FunctionTypes._return_P1_E0<Integer, Integer>() {
          public Integer invoke(final Integer count) {
            // The query takes at most count unmigrated links of this type. Each processed link is
            // set historical below, so a repeated call reaches the remaining links instead of the
            // same ones again.
            List<Entity> issueLinks = Sequence.fromIterable(QueryOperations.take(QueryOperations.query(null, "IssueLink", new And(new LinkEqual("linkType", issueLinkTypePair.key()), new UnaryNot(new PropertyEqual("historical", Boolean.TRUE)))), count)).toListSequence();
            boolean isInverted = RefactoringIssueLinks.isInverted(issueLinkTypePair.key());
            for (Entity issueLink : ListSequence.fromList(issueLinks)) {
              Entity issueLinkPrototype = issueLinkTypePair.value()._0();
              if (isInverted) {
                // Duplicate and Depend links are reversed: the old target becomes the source of
                // the new prototype link.
                linkIfNoAggregationCycles(issueLinkPrototype, AssociationSemantics.getToOne(issueLink, "target"), AssociationSemantics.getToOne(issueLink, "source"));
              } else {
                linkIfNoAggregationCycles(issueLinkPrototype, AssociationSemantics.getToOne(issueLink, "source"), AssociationSemantics.getToOne(issueLink, "target"));
              }
              // Marking the old link historical takes it out of this query and out of the totals
              // counted in getIssueLinkTypes.
              PrimitiveAssociationSemantics.set(issueLink, "historical", Boolean.valueOf(true), Boolean.class);
            }
            // The batch size is returned; a result smaller than count means the query ran out of
            // unmigrated links.
            return QueryOperations.getSize(issueLinks);
          }
        });
      }
      final Wrappers._int total = new Wrappers._int();
      _Txn.run(new _FunctionTypes._void_P0_E0() {
        public void invoke() {
          // The total is counted once, in its own transaction, before any issueLinks2 links are
          // deleted, so it stays fixed in the progress message.
          total.value = QueryOperations.getSize(QueryOperations.query(null, "Issue", new LinkNotNull("issueLinks2")));
        }
      });
      doUnit("%d issues with issueLink2 of " + total.value, new _FunctionTypes._return_P1_E0<Integer, Integer>() {
        public Integer invoke(final Integer count) {
          List<Entity> issuesWithLinks = Sequence.fromIterable(QueryOperations.take(QueryOperations.query(null, "Issue", new LinkNotNull("issueLinks2")), count)).toListSequence();
          // This is the changed-entities set of the current transient session; each issue whose
          // links are deleted directly through the store is added to it.
          Set<TransientEntity> tracker = ((TransientSessionImpl)DnqUtils.getCurrentTransientSession()).getTransientChangesTracker().getChangedEntities();
          for (Entity issue : ListSequence.fromList(issuesWithLinks)) {
            ((TransientEntityStore)ServiceLocator.getBean("transientEntityStore")).deleteLinksRefactoring(issue, "issueLinks2");
            tracker.add((TransientEntity)issue);
          }
          return QueryOperations.getSize(issuesWithLinks);
        }
      });
    } finally {
      ((WorkflowIssueListener)ServiceLocator.getBean("workflowIssueListener")).removeIgnoreThread();
    }
    ((ApplicationMetaDataImpl)DnqUtils.getPersistentClassInstance(monitor, "ApplicationMetaData")).saveAsAppliedRefactoring(getName(), monitor);
  }

  /**
   * Builds an insertion-ordered map from each IssueLinkType to a pair of its prototype and a
   * progress message, all read in one transaction before any link is migrated.
   */
  private Map<Entity, Tuples._2<Entity, String>> getIssueLinkTypes() {
    final Wrappers._T<String> message = new Wrappers._T<String>();
    Map<Entity, Tuples._2<Entity, String>> issueLinkTypes = MapSequence.fromMap(new LinkedHashMap<Entity, Tuples._2<Entity, String>>());
    _Txn.run(new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        for (Entity issueLinkType : Sequence.fromIterable(QueryOperations.queryGetAll("IssueLinkType")).toListSequence()) {
          // Counts the type's non-historical links, e.g. 120 gives the message "Relates %d of 120
          // processed" for a type named Relates.
          int total = QueryOperations.getSize(QueryOperations.query(null, "IssueLink", new And(new LinkEqual("linkType", issueLinkType), new UnaryNot(new PropertyEqual("historical", Boolean.TRUE)))));
          message.value = PrimitiveAssociationSemantics.get(issueLinkType, "name", String.class, null) + " %d of " + total + " processed";
          // The prototype is looked up from the type's name, outward and inward names and directed
          // flag; directed must be set, because booleanValue is called on it.
          MapSequence.fromMap(issueLinkTypes).put(issueLinkType, MultiTuple.<Entity,String>from(IssueLinkTypeAux.getIssueLinkPrototype(PrimitiveAssociationSemantics.get(issueLinkType, "name", String.class, null), PrimitiveAssociationSemantics.get(issueLinkType, "outwardName", String.class, null), PrimitiveAssociationSemantics.get(issueLinkType, "inwardName", String.class, null), PrimitiveAssociationSemantics.get(issueLinkType, "directed", Boolean.class, null).booleanValue(), false), message.value));
        }
      }
    });
    return issueLinkTypes;
  }

  /**
   * Only aggregation prototypes are checked for cycles; for any other prototype the link is
   * created straight away.
   */
  private void linkIfNoAggregationCycles(Entity linkPrototype, Entity source, Entity target) {
    if (PrimitiveAssociationSemantics.get(linkPrototype, "aggregation", Boolean.class, null).booleanValue()) {
      // Lookups follow the prototype's INWARD direction, starting from the would-be source.
      DirectedLink directedLink = ((IssueLinkPrototypeImpl)DnqUtils.getPersistentClassInstance(linkPrototype, "IssueLinkPrototype")).getDirectedLink(LinkDirection.INWARD, linkPrototype);
      // walk up the aggregation chain from source; reaching target means the new link would close a cycle
      Entity ancestor = source;
      while (!(EntityOperations.equals(ancestor, null))) {
        if (EntityOperations.equals(ancestor, target)) {
          if (log.isWarnEnabled()) {
            log.warn("Splitted aggregation link cycle between " + ((IssueImpl)DnqUtils.getPersistentClassInstance(source, "Issue")).getId(source) + " and " + ((IssueImpl)DnqUtils.getPersistentClassInstance(target, "Issue")).getId(target));
          }
          // The cycle is only logged, and this link is left out; the old link is still marked
          // historical by the caller.
          return;
        }
        // Only the first linked issue is followed, so the walk moves along one chain and stops
        // when no issue is linked.
        ancestor = QueryOperations.getFirst(IssueLinkPrototypeUtil.getLinkedIssues(ancestor, directedLink));
      }
    }
    ((IssueLinkPrototypeImpl)DnqUtils.getPersistentClassInstance(linkPrototype, "IssueLinkPrototype")).link(source, target, linkPrototype);
  }

  /**
   * The match is exact and case-sensitive: "Duplicate" and "Depend" are inverted, while "depend",
   * "Depends" or a null name are not.
   */
  private static boolean isInverted(Entity linkType) {
    return nullSafeEquals(PrimitiveAssociationSemantics.get(linkType, "name", String.class, null), "Duplicate") || nullSafeEqualsAlt(PrimitiveAssociationSemantics.get(linkType, "name", String.class, null), "Depend");
  }

  private static boolean nullSafeEquals(Object a, Object b) {
    // A null a is equal only to a null b, so two null names compare equal and no null pointer is
    // raised.
    return a != null ? a.equals(b) : a == b;
  }

  private static boolean nullSafeEqualsAlt(Object a, Object b) {
    return a != null ? a.equals(b) : a == b;
  }

}
