/*
 * Keeps the link-type keywords in the prefix trees in step with IssueLinkPrototype entities. A
 * directed prototype yields two LinkTypeFields, outward and inward, and an undirected one yields a
 * single BOTH field. install adds every prototype, and listen subscribes to prototype events so
 * that addedAsync, updatedAsync and removedSyncBeforeFlush can add, replace or remove entries.
 * Entries are removed by role name plus a predicate on prototype and direction, so only one
 * direction's node of one prototype goes at a time.
 */
package jetbrains.charisma.smartui.parser.filterCreator;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;
import java.util.List;

import jetbrains.charisma.plugins.IPrefixTreeInstaller;
import jetbrains.charisma.smartui.keyword.LinkTypeField;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.parser.runtime.prefixTree.IPredicate;
import jetbrains.teamsys.dnq.runtime.events.EventsMultiplexer;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.links.persistent.DirectedLink;
import jetbrains.youtrack.links.persistent.IssueLinkPrototypeImpl;
import jetbrains.youtrack.links.persistent.LinkDirection;

public class LinkTypeFieldInstaller extends FieldKeyWordInstaller<LinkTypeField, LinkTypeFieldNode, Entity> implements IPrefixTreeInstaller {
  protected Iterable<LinkTypeField> toFields(Entity entity) {
    // Capacity 2 or 1 matches how many fields the branches below add.
    List<LinkTypeField> fields = ListSequence.fromList(new ArrayList<LinkTypeField>((PrimitiveAssociationSemantics.get(entity, "directed", Boolean.class, null) ? 2 : 1)));
    if (PrimitiveAssociationSemantics.get(entity, "directed", Boolean.class, null)) {
      ListSequence.fromList(fields).addElement(new LinkTypeField(((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(entity, "IssueLinkPrototype")).getDirectedLink(LinkDirection.OUTWARD, entity)));
      ListSequence.fromList(fields).addElement(new LinkTypeField(((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(entity, "IssueLinkPrototype")).getDirectedLink(LinkDirection.INWARD, entity)));
    } else {
      ListSequence.fromList(fields).addElement(new LinkTypeField(((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(entity, "IssueLinkPrototype")).getDirectedLink(LinkDirection.BOTH, entity)));
    }

    return fields;
  }

  public void installEntities(Iterable<Entity> issueLinkPrototypes) {
    Sequence.fromIterable(issueLinkPrototypes).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        // Each direction gets its own entry in the trees.
        for (LinkTypeField field : Sequence.fromIterable(toFields(it))) {
          add(field);
        }
      }
    });
  }

  public void addedAsync(Entity added) {
    // A newly added prototype takes the initial install's path, so both produce identical
    // entries; ignored until the prefix trees report inited, as their init installs every
    // prototype there is by then.
    if (getPrefixTrees().isInited()) {
      installEntities(Sequence.singleton(added));
    }
  }
  public void updatedAsync(Entity old, Entity current) {
    // Changes before the trees are inited are ignored, because their init installs every prototype
    // from the current data.
    if (!(getPrefixTrees().isInited())) {
      return;
    }
    // Changing the directed flag changes the number of entries (two versus one), so every old
    // entry is removed and the current prototype is reinstalled through addedAsync.
    if (PrimitiveAssociationSemantics.get(old, "directed", Boolean.class, null) != PrimitiveAssociationSemantics.get(current, "directed", Boolean.class, null)) {
      removedSyncBeforeFlush(old);
      addedAsync(current);
    } else if (PrimitiveAssociationSemantics.get(current, "directed", Boolean.class, null)) {
      // Only the outward entry depends on sourceToTarget; it is found under the old prototype's
      // role name and replaced, leaving the inward entry untouched when only this name changed.
      if (nullSafeNotEqualsSourceToTarget(PrimitiveAssociationSemantics.get(old, "sourceToTarget", String.class, null), PrimitiveAssociationSemantics.get(current, "sourceToTarget", String.class, null))) {
        remove(old, LinkDirection.OUTWARD);
        add(new LinkTypeField(((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(current, "IssueLinkPrototype")).getDirectedLink(LinkDirection.OUTWARD, current)));
      }
      // Likewise, targetToSource governs only the inward entry.
      if (nullSafeNotEqualsTargetToSource(PrimitiveAssociationSemantics.get(old, "targetToSource", String.class, null), PrimitiveAssociationSemantics.get(current, "targetToSource", String.class, null))) {
        remove(old, LinkDirection.INWARD);
        add(new LinkTypeField(((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(current, "IssueLinkPrototype")).getDirectedLink(LinkDirection.INWARD, current)));
      }
    } else {
      // An undirected prototype has just the BOTH entry, which is replaced only when
      // sourceToTarget changes.
      if (nullSafeNotEqualsSourceToTargetBoth(PrimitiveAssociationSemantics.get(old, "sourceToTarget", String.class, null), PrimitiveAssociationSemantics.get(current, "sourceToTarget", String.class, null))) {
        remove(old, LinkDirection.BOTH);
        add(new LinkTypeField(((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(current, "IssueLinkPrototype")).getDirectedLink(LinkDirection.BOTH, current)));
      }
    }
  }
  public void removedSyncBeforeFlush(Entity removed) {
    // Mirrors toFields: a directed prototype loses two entries, an undirected one loses one.
    if (PrimitiveAssociationSemantics.get(removed, "directed", Boolean.class, null)) {
      remove(removed, LinkDirection.OUTWARD);
      remove(removed, LinkDirection.INWARD);
    } else {
      remove(removed, LinkDirection.BOTH);
    }
  }

  public void listen() {
    EventsMultiplexer.getInstance().addListener("IssueLinkPrototype", this);
  }

  protected LinkTypeFieldNode createFieldValue(LinkTypeField entity, int matchingStart) {
    // matchingStart is ignored; the node is built from the field alone.
    return new LinkTypeFieldNode(entity);
  }

  private void remove(Entity linkPrototype, final LinkDirection direction) {
    // The role-name flag is true for OUTWARD and BOTH and false for INWARD, so each entry is
    // looked up under the name it was keyed by. Callers pass the old entity so the old name is
    // used.
    remove(this.treeKey, ((IssueLinkPrototypeImpl) DnqUtils.getPersistentClassInstance(linkPrototype, "IssueLinkPrototype")).getRoleName(direction != LinkDirection.INWARD, linkPrototype), createParamPredicate(linkPrototype, direction), this.plural);
  }

  protected IPredicate<BaseFieldNode> createParamPredicate(final Entity linkPrototype, final LinkDirection direction) {
    return new IPredicate<BaseFieldNode>() {
      public boolean matches(BaseFieldNode fieldNode) {
        // Other node kinds in the same tree never match.
        if (!(fieldNode instanceof LinkTypeFieldNode)) {
          return false;
        }
        LinkTypeFieldNode linkTypeFieldNode = (LinkTypeFieldNode) fieldNode;
        DirectedLink link = linkTypeFieldNode.getField().getLink();
        // Both prototype and direction must match, so removing a prototype's OUTWARD node leaves
        // its INWARD node in place.
        return nullSafeEqualsPrototype(link.getPrototype(), linkPrototype) && nullSafeEqualsDirection(link.getDirection(), direction);
      }
    };
  }

  public void install() {
    // Every existing prototype is installed; later changes arrive through the listener.
    installEntities(QueryOperations.queryGetAll("IssueLinkPrototype"));
  }
  /**
   * Null-safe inequality and equality helpers; two nulls count as equal.
   */
  private static boolean nullSafeNotEqualsSourceToTarget(Object left, Object right) {
    return left != null ? !left.equals(right) : left != right;
  }
  private static boolean nullSafeNotEqualsTargetToSource(Object left, Object right) {
    return left != null ? !left.equals(right) : left != right;
  }
  private static boolean nullSafeNotEqualsSourceToTargetBoth(Object left, Object right) {
    return left != null ? !left.equals(right) : left != right;
  }
  private static boolean nullSafeEqualsDirection(Object left, Object right) {
    return left != null ? left.equals(right) : left == right;
  }
  private static boolean nullSafeEqualsPrototype(Object left, Object right) {
    return left != null ? left.equals(right) : left == right;
  }
}
