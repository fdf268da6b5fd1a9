/*
 * Static helpers that read, change and query an issue's links, where each link type is stored as
 * named many-to-many associations on the issue entity. Most public entry points ask the
 * "linkAssociationsCache" service bean for the association names of one directed link, a direction
 * or all link types. They pass that name set or map to a private overload that reads current,
 * added or removed links, clears links, or builds a query node. New links are written through the
 * link prototype's persistent class, and clearing goes through undirected many-to-many semantics.
 * Reads of added or removed links and the cycle check cast the issue to TransientEntity.
 */
package jetbrains.youtrack.links.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import jetbrains.charisma.persistence.security.Operation;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.UserConstraintValidationException;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.entitystore.EntityId;
import jetbrains.exodus.entitystore.EntityIterable;
import jetbrains.exodus.entitystore.iterate.EntityIterableBase;
import jetbrains.exodus.entitystore.iterate.EntityIteratorWithPropId;
import jetbrains.exodus.query.And;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.LinkNotNull;
import jetbrains.exodus.query.NodeBase;
import jetbrains.exodus.query.Or;
import jetbrains.mps.internal.collections.runtime.IMapping;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ITranslator2;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.links.iterable.LinkSourceTargetIterable;
import jetbrains.youtrack.links.iterable.LinkedIssuesIterable;

import org.apache.commons.lang.StringUtils;

public class IssueLinkPrototypeUtil {

  /**
   * Resolves the directed link to its association names through the cache, then lets the private
   * set overload pick the cheapest read.
   */
  public static Iterable<Entity> getLinkedIssues(final Entity _this, DirectedLink link) {
    return getLinkedIssues(_this, ((LinkAssociationsCache) ServiceLocator.getBean("linkAssociationsCache")).getAssociationsSet(link));
  }

  public static Iterable<Entity> getLinkedIssues(final Entity _this, final Entity linkPrototype, final boolean outward) {
    // Skips the cache and reads the one association whose name the prototype gives for the
    // requested direction.
    Iterable<Entity> issues = AssociationSemantics.getToMany(_this, ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(linkPrototype, "IssueLinkPrototype")).getAssociationName(outward, linkPrototype));
    return issues;
  }

  public static Iterable<Entity> getAddedLinkedIssues(final Entity _this, DirectedLink link) {
    return getAddedLinkedIssues(_this, ((LinkAssociationsCache) ServiceLocator.getBean("linkAssociationsCache")).getAssociationsSet(link));
  }

  public static Iterable<Entity> getRemoveLinkedIssues(final Entity _this, DirectedLink link) {
    return getRemoveLinkedIssues(_this, ((LinkAssociationsCache) ServiceLocator.getBean("linkAssociationsCache")).getAssociationsSet(link));
  }

  /**
   * Walks links in both directions lazily and keeps only those whose far issue is not a draft and
   * passes the READ access check.
   */
  public static Iterable<LinkImpl> getAccessibleNonDraftLinks(final Entity _this) {
    Iterable<LinkImpl> result = new LinkedIssuesIterable(_this, LinkDirection.BOTH);
    return Sequence.fromIterable(result).where(new IWhereFilter<LinkImpl>() {
      @Override
      public boolean accept(LinkImpl it) {
        // The draft test comes first, so the access check runs only for non-draft issues.
        return !(((IssueImpl) DnqUtils.getPersistentClassInstance(it.getTo(), "Issue")).isDraft(it.getTo())) && ((IssueImpl) DnqUtils.getPersistentClassInstance(it.getTo(), "Issue")).isAccessible(Operation.READ, it.getTo());
      }
    });
  }

  public static Iterable<Entity> getAllLinkedIssues(final Entity _this) {
    Set<String> associations = ((LinkAssociationsCache) ServiceLocator.getBean("linkAssociationsCache")).getAllAssociations();
    return getLinkedIssues(_this, associations);
  }

  public static Iterable<Entity> getAllAddedLinkedIssues(final Entity _this) {
    Set<String> associations = ((LinkAssociationsCache) ServiceLocator.getBean("linkAssociationsCache")).getAllAssociations();
    return getAddedLinkedIssues(_this, associations);
  }

  public static Iterable<Entity> getAllRemovedLinkedIssues(final Entity _this) {
    Set<String> associations = ((LinkAssociationsCache) ServiceLocator.getBean("linkAssociationsCache")).getAllAssociations();
    return getRemoveLinkedIssues(_this, associations);
  }

  public static void clearAllLinks(final Entity _this, LinkDirection direction) {
    clearLinks(_this, ((LinkAssociationsCache) ServiceLocator.getBean("linkAssociationsCache")).getAssociations(direction));
  }

  public static void clearLinks(final Entity _this, DirectedLink directedLink) {
    clearLinks(_this, ((LinkAssociationsCache) ServiceLocator.getBean("linkAssociationsCache")).getAssociations(directedLink));
  }

  /**
   * Each map entry pairs this side's association name with a Link_Direction that supplies the
   * association name at the other end, and both names go to clearManyToMany.
   */
  private static void clearLinks(final Entity _this, Map<String, Link_Direction> associationNames) {
    for (IMapping<String, Link_Direction> association : MapSequence.fromMap(associationNames)) {
      Link_Direction link = association.value();
      String oppositeAssociationName = link.getOppositeAssociationName();
      UndirectedAssociationSemantics.clearManyToMany(_this, association.key(), oppositeAssociationName);
    }
  }

  /**
   * Only links added in the current transaction on inward aggregation associations are checked;
   * the map goes from association name to its link prototype.
   */
  public static void assertNoAggregationLinkCycles(final Entity _this) {
    Map<String, Entity> inwardAssociations = ((LinkAssociationsCache) ServiceLocator.getBean("linkAssociationsCache")).getInwardAggregationAssociations();
    // The cast to EntityIteratorWithPropId lets currentLinkName report which association produced
    // each added entity.
    EntityIteratorWithPropId iter = ((EntityIteratorWithPropId) AssociationSemantics.getAddedLinks((TransientEntity) _this, MapSequence.fromMap(inwardAssociations).keySet()).iterator());
    while (iter.hasNext()) {
      Entity next = iter.next();
      String associationName = iter.currentLinkName();
      // The prototype is looked up only so its name can appear in the error message.
      Entity linkPrototype = MapSequence.fromMap(inwardAssociations).get(associationName);
      assertNoAggregationLinkCycles(_this, associationName, DnqUtils.<Entity>cast(next, "Issue"), linkPrototype);
    }
  }

  /**
   * Climbs the parent chain through the same association, following only the first parent at each
   * step, until a parent is null. The path starts with this issue, and the insertion-ordered set
   * keeps the chain in walk order for the message. Example: A gains parent B, and B's parent is A.
   * The path becomes {A}, B is added to give {A, B}, then A is found in the path, so the message
   * lists A → B → A and the exception is thrown.
   */
  private static void assertNoAggregationLinkCycles(final Entity _this, String associationName, Entity parent, Entity linkPrototype) {
    Set<Entity> path = SetSequence.<Entity>fromSet(new LinkedHashSet<Entity>());
    SetSequence.fromSet(path).addElement(_this);
    while (!(EntityOperations.equals(parent, null))) {
      if (QueryOperations.contains(path, parent)) {
        // The localized prefix carries the capitalized prototype name; the issue ids are appended
        // after it.
        String msg = ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("IssueLinkPrototypeUtil.{link_name}_link_cycle_detected", new Object[]{StringUtils.capitalize(PrimitiveAssociationSemantics.<String>get(linkPrototype, "name", String.class, null))});
        StringBuilder message = new StringBuilder(msg);
        for (Entity issue : SetSequence.fromSet(path)) {
          message.append(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue)).append(" \u2192 ");
        }
        message.append(((IssueImpl) DnqUtils.getPersistentClassInstance(parent, "Issue")).getId(parent));
        throw new ConstraintsValidationException(new UserConstraintValidationException(message.toString(), (TransientEntity) _this));
      } else {
        SetSequence.fromSet(path).addElement(parent);
      }
      parent = QueryOperations.getFirst(AssociationSemantics.getToMany(parent, associationName));
    }
  }

  /**
   * For every association in both directions, each link is recreated on newIssue with its
   * orientation kept and then removed from this issue. For outward associations this issue is the
   * source, so newIssue becomes the source; for inward ones the opposite issue stays the source.
   */
  public static void moveAllLinksTo(final Entity _this, final Entity newIssue) {
    Map<String, Link_Direction> associations = ((LinkAssociationsCache) ServiceLocator.getBean("linkAssociationsCache")).getAssociations(LinkDirection.BOTH);
    for (IMapping<String, Link_Direction> p : MapSequence.fromMap(associations)) {
      Entity proto = p.value().linkPrototype();
      boolean outward = p.value().outward();
      Iterable<Entity> oppIssues = AssociationSemantics.getToMany(_this, p.key());
      // The targets are copied into a list first because link and unlink change the very
      // association being iterated.
      for (Entity oppIssue : Sequence.fromIterable(oppIssues).toListSequence()) {
        if (outward) {
          ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(proto, "IssueLinkPrototype")).link(newIssue, oppIssue, proto);
          ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(proto, "IssueLinkPrototype")).unlink(_this, oppIssue, proto);
        } else {
          ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(proto, "IssueLinkPrototype")).link(oppIssue, newIssue, proto);
          ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(proto, "IssueLinkPrototype")).unlink(oppIssue, _this, proto);
        }
      }
    }
  }

  /**
   * Works like moveAllLinksTo but leaves the original links in place, and it skips associations
   * that are both outward and marked as aggregation.
   */
  public static void copyLinksToIssue(final Entity _this, final Entity newIssue) {
    Map<String, Link_Direction> associations = ((LinkAssociationsCache) ServiceLocator.getBean("linkAssociationsCache")).getAssociations(LinkDirection.BOTH);
    for (IMapping<String, Link_Direction> p : MapSequence.fromMap(associations)) {
      Entity proto = p.value().linkPrototype();
      boolean outward = p.value().outward();
      if (PrimitiveAssociationSemantics.<Boolean>get(proto, "aggregation", Boolean.class, null) && outward) {
        // Outward aggregation links are not copied
        continue;
      }
      Iterable<Entity> oppIssues = AssociationSemantics.getToMany(_this, p.key());
      for (Entity oppIssue : Sequence.fromIterable(oppIssues).toListSequence()) {
        if (outward) {
          ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(proto, "IssueLinkPrototype")).link(newIssue, oppIssue, proto);
        } else {
          ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(proto, "IssueLinkPrototype")).link(oppIssue, newIssue, proto);
        }
      }
    }
  }

  /**
   * True when any link association gained or lost a target in the current transaction.
   */
  public static boolean hasLinksChanges(final Entity _this) {
    return !(QueryOperations.isEmpty(getAllAddedLinkedIssues(_this))) || !(QueryOperations.isEmpty(getAllRemovedLinkedIssues(_this)));
  }

  public static boolean hasLinksChanges(final Entity _this, DirectedLink link) {
    return !(QueryOperations.isEmpty(getAddedLinkedIssues(_this, link))) || !(QueryOperations.isEmpty(getRemoveLinkedIssues(_this, link)));
  }

  public static Iterable<Entity> whereHasLinks(Iterable<Entity> _this) {
    return whereHasLinks(_this, ((LinkAssociationsCache) ServiceLocator.getBean("linkAssociationsCache")).getAllAssociations());
  }

  public static Iterable<Entity> whereHasLinks(Iterable<Entity> _this, DirectedLink link) {
    return whereHasLinks(_this, ((LinkAssociationsCache) ServiceLocator.getBean("linkAssociationsCache")).getAssociationsSet(link));
  }

  public static Iterable<Entity> whereHasLinks(Iterable<Entity> _this, DirectedLink link, Entity target) {
    return whereHasLinks(_this, ((LinkAssociationsCache) ServiceLocator.getBean("linkAssociationsCache")).getAssociationsSet(link), target);
  }

  /**
   * Combines one LinkNotNull per association with Or, so the query matches issues with at least
   * one of the links. Example: for {a, b, c} the node is Or(Or(a, b), c).
   */
  static Iterable<Entity> whereHasLinks(Iterable<Entity> _this, Set<String> associations) {
    NodeBase node = null;
    for (String association : SetSequence.fromSet(associations)) {
      LinkNotNull linkNotNull = new LinkNotNull(association);
      if (node == null) {
        node = linkNotNull;
        continue;
      }
      node = new Or(node, linkNotNull);
    }
    // An empty association set gives null rather than an empty iterable, so callers must check for
    // null.
    Iterable<Entity> result = (node != null ? QueryOperations.query(_this, "Issue", node) : null);
    return result;
  }

  /**
   * Same shape as the set overload above, but each term requires the association to point at
   * target; an empty set also yields null.
   */
  static Iterable<Entity> whereHasLinks(Iterable<Entity> _this, Set<String> associations, Entity target) {
    NodeBase node = null;
    for (String association : SetSequence.fromSet(associations)) {
      LinkEqual linkEqual = new LinkEqual(association, target);
      if (node == null) {
        node = linkEqual;
        continue;
      }
      node = new Or(node, linkEqual);
    }
    Iterable<Entity> result = (node != null ? QueryOperations.query(_this, "Issue", node) : null);
    return result;
  }

  public static Iterable<Entity> whereHasNoLinks(Iterable<Entity> _this, DirectedLink link) {
    return whereHasNoLinks(_this, ((LinkAssociationsCache) ServiceLocator.getBean("linkAssociationsCache")).getAssociationsSet(link));
  }

  /**
   * Combines LinkEqual(name, null) terms with And, so only issues that have none of the
   * associations match; an empty set yields null.
   */
  static Iterable<Entity> whereHasNoLinks(Iterable<Entity> _this, Set<String> associations) {
    NodeBase node = null;
    for (String association : SetSequence.fromSet(associations)) {
      LinkEqual linkNull = new LinkEqual(association, null);
      if (node == null) {
        node = linkNull;
        continue;
      }
      node = new And(node, linkNull);
    }
    Iterable<Entity> result = (node != null ? QueryOperations.query(_this, "Issue", node) : null);
    return result;
  }

  public static Iterable<Entity> getLinkedIssuesByRole(Entity _this, String role) {
    DirectedLink directedLink = DirectedLink.find(role);
    // Returns null when the role matches no directed link.
    return (directedLink != null ? getLinkedIssues(_this, directedLink) : null);
  }

  /**
   * Uses outward associations only, so each link is reported once, from its source side. Issues
   * are first narrowed to those with such links, then each one is expanded into its
   * LinkSourceTarget pairs.
   */
  public static Iterable<LinkSourceTarget> selectLinks(Iterable<Entity> _this) {
    final Map<String, Link_Direction> associations = ((LinkAssociationsCache) ServiceLocator.getBean("linkAssociationsCache")).getAssociations(LinkDirection.OUTWARD);
    Iterable<Entity> issuesWithLinks = whereHasLinks(_this, MapSequence.fromMap(associations).keySet());
    return Sequence.fromIterable(issuesWithLinks).translate(new ITranslator2<Entity, LinkSourceTarget> () {
      @Override
      public Iterable<LinkSourceTarget> translate(Entity source) {
        return new LinkSourceTargetIterable(source, associations);
      }
    });
  }

  /**
   * Scans every linked entity over all associations and records the association names whose target
   * has the same local id as toIssue. Only local ids are compared. The names are then mapped to
   * role strings, and the LinkedHashSet drops duplicate roles while keeping scan order.
   */
  public static Iterable<String> getLinkRolesFromIssueToIssue(final Entity _this, Entity toIssue) {
    final Map<String, Link_Direction> associations = ((LinkAssociationsCache) ServiceLocator.getBean("linkAssociationsCache")).getAssociations(LinkDirection.BOTH);
    EntityIteratorWithPropId iter = (EntityIteratorWithPropId) AssociationSemantics.getToMany(_this, MapSequence.fromMap(associations).keySet()).iterator();
    EntityId toIssueId = ((EntityId) DnqUtils.toPersistentId(toIssue));
    Set<String> foundAssociations = SetSequence.<String>fromSet(new LinkedHashSet<String>());
    while (iter.hasNext()) {
      EntityId nextId = iter.nextId();
      if (nextId.getLocalId() == toIssueId.getLocalId()) {
        SetSequence.fromSet(foundAssociations).addElement(iter.currentLinkName());
      }
    }
    return SetSequence.fromSetWithValues(new LinkedHashSet<String>(), SetSequence.fromSet(foundAssociations).select(new ISelector<String, String>() {
      @Override
      public String select(String it) {
        return MapSequence.fromMap(associations).get(it).getRole();
      }
    }));
  }

  /**
   * Collects the capitalized role of every directed link that has at least one linked issue, in
   * the order the cache returns them; repeated role strings are kept once.
   */
  public static Iterable<String> getDistinguishableDirectedLinks(final Entity _this) {
    Set<String> directedLinks = SetSequence.<String>fromSet(new LinkedHashSet<String>());
    for (DirectedLink directedLink : Sequence.fromIterable(((LinkAssociationsCache) ServiceLocator.getBean("linkAssociationsCache")).getAllDirectedLinks())) {
      if (!(QueryOperations.isEmpty(getLinkedIssues(_this, directedLink)))) {
        SetSequence.fromSet(directedLinks).addElement(directedLink.getCapitalizedRole());
      }
    }
    return directedLinks;
  }

  /**
   * An empty set returns the shared empty iterable, a single name uses the single-association
   * read, and larger sets use the multi-association read.
   */
  private static Iterable<Entity> getLinkedIssues(final Entity _this, Set<String> associations) {
    Iterable<Entity> issues;
    if (SetSequence.fromSet(associations).isEmpty()) {
      issues = EntityIterableBase.EMPTY;
    } else if (SetSequence.fromSet(associations).count() == 1) {
      issues = AssociationSemantics.getToMany(_this, SetSequence.fromSet(associations).first());
    } else {
      issues = AssociationSemantics.getToMany(_this, associations);
    }
    return issues;
  }

  private static Iterable<Entity> getAddedLinkedIssues(final Entity _this, Set<String> associations) {
    EntityIterable issues = AssociationSemantics.getAddedLinks((TransientEntity) _this, associations);
    return issues;
  }

  private static Iterable<Entity> getRemoveLinkedIssues(final Entity _this, Set<String> associations) {
    EntityIterable issues = AssociationSemantics.getRemovedLinks((TransientEntity) _this, associations);
    return issues;
  }
}
