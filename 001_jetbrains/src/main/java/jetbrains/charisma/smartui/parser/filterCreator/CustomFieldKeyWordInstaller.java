/*
 * Keeps keyword prefix trees in step with stored custom field prototypes of one CustomFieldType.
 * install() adds every existing prototype of that type, and listen() subscribes to
 * CustomFieldPrototype events. The event callbacks then add, re-add or retouch entries, but only
 * once the shared "prefixTrees" bean reports it is initialised. Each alias of a field becomes its
 * own keyword entry holding a CustomFieldNode. Removal is keyed by the prototype's name, aliases
 * and localized name, and is narrowed by a predicate on the owning prototype.
 */
package jetbrains.charisma.smartui.parser.filterCreator;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.customfields.AbstractCustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.charisma.smartui.keyword.CategorizedCustomField;
import jetbrains.charisma.smartui.keyword.FieldAlias;
import jetbrains.charisma.smartui.keyword.PrefixTrees;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.parser.runtime.prefixTree.IPredicate;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.events.EventsMultiplexer;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public abstract class CustomFieldKeyWordInstaller<F extends CategorizedCustomField> extends FieldKeyWordInstaller<F, CustomFieldNode, Entity> {
  /**
   * Type this installer serves; every callback compares a prototype's type against it, so
   * prototypes of other types are ignored.
   */
  private CustomFieldType customFieldType;

  public CustomFieldKeyWordInstaller(CustomFieldType customFieldType) {
    this.customFieldType = customFieldType;
  }

  /**
   * Builds the keyword field for a prototype entity; add() relies on its getAliases() to choose
   * the tree keys.
   */
  protected abstract F toField(Entity projectCustomField);

  public void install() {
    // Does not check PrefixTrees.isInited(), unlike the event callbacks, so it can be used to fill
    // the trees in the first place.
    Sequence.fromIterable(CustomFieldPrototypeImpl.filterByType(QueryOperations.queryGetAll("CustomFieldPrototype"), this.customFieldType)).visitAll(new IVisitor<Entity>() {
      public void visit(Entity pcfp) {
        CustomFieldKeyWordInstaller.this.add(pcfp);
      }
    });
  }

  public void listen() {
    EventsMultiplexer.getInstance().addListener("CustomFieldPrototype", this);
  }

  public void addedAsync(Entity added) {
    // The null-aware comparison means a prototype with no type is picked up only by an installer
    // whose own type is null.
    if (((PrefixTrees) ServiceLocator.getBean("prefixTrees")).isInited() && equalsOrBothNull(((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(added, "AbstractCustomFieldPrototype")).getType(added), this.customFieldType)) {
      this.add(added);
    }
  }

  public void updatedAsync(Entity old, Entity current) {
    if (((PrefixTrees) ServiceLocator.getBean("prefixTrees")).isInited()) {
      CustomFieldType oldType = ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(old, "AbstractCustomFieldPrototype")).getType(old);
      CustomFieldType curType = ((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(current, "AbstractCustomFieldPrototype")).getType(current);
      // If the type changed between old and current, nothing is added or removed here.
      if (sameTypeOrBothNull(oldType, curType) && matchesTypeOrBothNull(curType, this.customFieldType)) {
        // A change to the name, the aliases or the localized name alters the keys, so the entries
        // are removed using the old values and rebuilt from the new ones; for example, a rename
        // from "Priority" to "Severity" drops the "Priority" key and adds "Severity".
        if (nameDiffers(PrimitiveAssociationSemantics.get(old, "name", String.class, null), PrimitiveAssociationSemantics.get(current, "name", String.class, null)) || aliasesDiffer(PrimitiveAssociationSemantics.get(old, "aliases", String.class, null), PrimitiveAssociationSemantics.get(current, "aliases", String.class, null)) || localizedNameDiffers(PrimitiveAssociationSemantics.get(old, "localizedName", String.class, null), PrimitiveAssociationSemantics.get(current, "localizedName", String.class, null))) {
          this.remove(old);
          this.add(current);
        } else if (ordinalDiffers(PrimitiveAssociationSemantics.get(old, "ordinal", Integer.class, null), PrimitiveAssociationSemantics.get(current, "ordinal", Integer.class, null))) {
          this.updateOrdinal(current);
        }
      }
    }
  }

  public void removedSyncBeforeFlush(Entity removed) {
    if (((PrefixTrees) ServiceLocator.getBean("prefixTrees")).isInited() && typeMatchesOrBothNull(((AbstractCustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(removed, "AbstractCustomFieldPrototype")).getType(removed), this.customFieldType)) {
      this.remove(removed);
    }
  }

  @Override
  protected CustomFieldNode createFieldValue(F field, int matchingStart) {
    // matchingStart is not used; the node always carries the field's first alias.
    return new CustomFieldNode(field, Sequence.fromIterable(field.getAliases()).first());
  }

  public void add(Entity entity) {
    F field = toField(entity);
    // One tree entry per alias, and each node records the alias it was stored under.
    for (FieldAlias alias : Sequence.fromIterable(field.getAliases())) {
      add(this.treeKey, alias.getAlias(), new CustomFieldNode(field, alias), this.plural);
    }
  }

  public void remove(Entity entity) {
    // Keys are the name followed by the alias strings; if the name is also an alias, removal runs
    // twice for that key with the same predicate.
    Iterable<String> aliases = Sequence.fromIterable(Sequence.<String>singleton(((String) PrimitiveAssociationSemantics.get(entity, "name", String.class, null))))
        .concat(Sequence.fromIterable(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(entity, "CustomFieldPrototype")).getAliases(1, entity)).select(new ISelector<FieldAlias, String>() {
          public String select(FieldAlias it) {
            return it.getAlias();
          }
        }));
    // Only nodes of this prototype are removed, so another field stored under the same key string
    // keeps its entry.
    IPredicate<BaseFieldNode> predicate = this.createParamPredicate(entity);
    for (String alias : Sequence.fromIterable(aliases)) {
      remove(this.treeKey, alias, predicate, this.plural);
    }
    if (isNotEmpty(((String) PrimitiveAssociationSemantics.get(entity, "localizedName", String.class, null)))) {
      // The localized-name key is removed with a null predicate, unlike the name and alias keys.
      remove(this.treeKey, ((String) PrimitiveAssociationSemantics.get(entity, "localizedName", String.class, null)), null, this.plural);
    }
  }

  private void updateOrdinal(Entity fieldPrototype) {
    // Looks the node up by the prototype's name; if none is found, the new ordinal is simply not
    // applied.
    CustomFieldNode node = CustomFieldNode.findKeyWord((PrefixTrees) ServiceLocator.getBean("prefixTrees"), fieldPrototype);
    if (node != null) {
      node.getField().setOrdinal((Integer) PrimitiveAssociationSemantics.get(fieldPrototype, "ordinal", Integer.class, null));
    }
  }

  protected IPredicate<BaseFieldNode> createParamPredicate(final Entity expected) {
    return new IPredicate<BaseFieldNode>() {
      public boolean matches(BaseFieldNode fieldNode) {
        // Nodes of any other BaseFieldNode type never match.
        if (!(fieldNode instanceof CustomFieldNode)) {
          return false;
        }
        CustomFieldNode customFieldNode = (CustomFieldNode) fieldNode;
        return EntityOperations.equals(customFieldNode.getField().getCustomFieldPrototype(), expected);
      }
    };
  }

  /**
   * The helpers below are null-safe comparisons: two nulls count as equal, and null against a
   * value counts as different.
   */
  private static boolean equalsOrBothNull(Object first, Object second) {
    return (first != null ?
      first.equals(second) :
      first == second
    );
  }

  private static boolean localizedNameDiffers(Object first, Object second) {
    return (first != null ?
      !(first.equals(second)) :
      first != second
    );
  }

  private static boolean nameDiffers(Object first, Object second) {
    return (first != null ?
      !(first.equals(second)) :
      first != second
    );
  }

  private static boolean aliasesDiffer(Object first, Object second) {
    return (first != null ?
      !(first.equals(second)) :
      first != second
    );
  }

  private static boolean ordinalDiffers(Object first, Object second) {
    return (first != null ?
      !(first.equals(second)) :
      first != second
    );
  }

  private static boolean sameTypeOrBothNull(Object first, Object second) {
    return (first != null ?
      first.equals(second) :
      first == second
    );
  }

  private static boolean matchesTypeOrBothNull(Object first, Object second) {
    return (first != null ?
      first.equals(second) :
      first == second
    );
  }

  private static boolean typeMatchesOrBothNull(Object first, Object second) {
    return (first != null ?
      first.equals(second) :
      first == second
    );
  }

  /**
   * Returns false for both null and "".
   */
  public static boolean isNotEmpty(String string) {
    return string != null && string.length() > 0;
  }
}
