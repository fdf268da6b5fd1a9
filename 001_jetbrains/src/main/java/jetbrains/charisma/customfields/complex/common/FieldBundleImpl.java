/*
 * Manages a bundle entity whose "children" link holds Field entities ordered by an integer
 * "ordinal" property, and offers sorted, counted and name-based views of those children.
 * copyValuesFrom appends copies of another bundle's children whose lowercase names are not already
 * present, numbering them after the current highest ordinal. mergeTo reparents every child of a
 * copy bundle into the target, renames any clashing child, runs the registered bundle-merge
 * handlers, removes the copy and flushes, and only then merges each renamed field into its
 * same-named counterpart. createCopy and createElement throw in every case, so concrete behaviour
 * has to come from elsewhere.
 */
package jetbrains.charisma.customfields.complex.common;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import jetbrains.charisma.persistence.customfields.BundleImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.And;
import jetbrains.exodus.query.LinkEqual;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.mps.internal.collections.runtime.IMapping;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class FieldBundleImpl<T extends Entity> extends BundleImpl<T> {
  private static String __ENTITY_TYPE__ = "FieldBundle";
  /**
   * Orders by descending ordinal because it subtracts e1's ordinal from e2's: ordinals 3 and 5
   * give 5 - 3 = 2, so 3 sorts after 5. Both entities need a non-null ordinal, or unboxing throws.
   */
  private static final Comparator<Entity> CMP = new Comparator<Entity>() {
    public int compare(Entity e1, Entity e2) {
      return ((Integer) PrimitiveAssociationSemantics.get(e2, "ordinal", Integer.class, null)).intValue() - ((Integer) PrimitiveAssociationSemantics.get(e1, "ordinal", Integer.class, null)).intValue();
    }
  };

  /**
   * Registers this instance under "FieldBundle"; the static constructor() methods look it up
   * through getPersistentClassInstance, so this has to run before they are called.
   */
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(String name, String typeName) {
    Entity __this__ = super._constructor(name, typeName);

    return __this__;
  }

  protected Entity _constructor(String typeName) {
    Entity __this__ = super._constructor(typeName);

    return __this__;
  }

  /**
   * Property names map to callables, so the localizer bean is fetched and the text localized on
   * each call rather than at class load; only "name" is registered.
   */
  private static Map<String, Callable<String>> __PROPERTY_DISPLAY_NAMES__ = MapSequence.fromMap(new HashMap</*name*/String, /*displayName*/Callable<String>>());
  static  {
    MapSequence.fromMap(__PROPERTY_DISPLAY_NAMES__).put("name", new Callable<String>() {
      public String call() {
        return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Bundle.name_property");
      }
    });
  }
  public Map<String, Callable<String>> getPropertyDisplayNames() {
    return __PROPERTY_DISPLAY_NAMES__;
  }

  /**
   * Ascending ordinal order, limited to children of type "Field"; it is the reverse of the order
   * CMP gives.
   */
  public Iterable<Entity> getSorted(Entity bundle) {
    return QueryOperations.query(AssociationSemantics.getToMany(bundle, "children"), "Field", new SortByProperty(null, "ordinal", true));
  }

  public Comparator<Entity> getComparator(Entity bundle) {
    return CMP;
  }

  /**
   * An empty bundle yields -1, so that callers pre-incrementing the result, as copyValuesFrom
   * does, start numbering at 0. Otherwise children are sorted by descending ordinal and the first
   * one's ordinal is returned: ordinals 0, 2, 7 give 7.
   */
  public int getHighestOrdinal(Entity bundle) {
    if (QueryOperations.isEmpty(AssociationSemantics.getToMany(bundle, "children"))) {
      return -1;
    }
    return (Integer) PrimitiveAssociationSemantics.get(QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.getToMany(bundle, "children"), "Field", new SortByProperty(null, "ordinal", false))), "ordinal", Integer.class, null);
  }

  public boolean isEmpty(Entity bundle) {
    return QueryOperations.isEmpty(AssociationSemantics.getToMany(bundle, "children"));
  }

  public long getElementsCount(Entity bundle) {
    return AssociationSemantics.getToManySize(bundle, "children");
  }

  /**
   * A null bundle raises NullPointerException and any other bundle raises
   * UnsupportedOperationException, so this never returns.
   */
  public Entity createCopy(String name, final Entity bundle) {
    if (EntityOperations.equals(bundle, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    }
    throw new UnsupportedOperationException("Abstract method called.");
  }

  public Iterable<Entity> getElements(Entity bundle) {
    return AssociationSemantics.getToMany(bundle, "children");
  }

  /**
   * Like createCopy, this always throws: NullPointerException for a null bundle,
   * UnsupportedOperationException otherwise.
   */
  public Entity createElement(final String name, final Entity bundle) {
    if (EntityOperations.equals(bundle, null)) {
      throw new NullPointerException("Entity is null. May be it was removed? Ask support!");
    }
    throw new UnsupportedOperationException("Abstract method called.");
  }

  @Override
  public void replaceWithCopy(final Entity project, final Entity bundleCopy, final Entity bundle) {
    // The matching project fields are copied into a list before the visit, because moveToBundle
    // changes the "bundle" link that this query filters on.
    Sequence.fromIterable(QueryOperations.query(null, "BundleProjectCustomField", new And(new LinkEqual("project", project), new LinkEqual("bundle", bundle)))).toListSequence().visitAll(new IVisitor<Entity>() {
      public void visit(Entity p) {
        ((BundleProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(p, "BundleProjectCustomField")).moveToBundle(DnqUtils.cast(bundleCopy, "FieldBundle"), p);
      }
    });
  }

  /**
   * Does nothing unless copyBundle is a FieldBundle. Names are compared case-insensitively against
   * the target's existing children. Example: the target holds "High" at ordinal 4 and the source
   * holds "high" and "Low"; only "Low" is copied, with ordinal 5. existingNames is not updated
   * while copying, so two source children with the same name are both copied.
   */
  public void copyValuesFrom(Entity copyBundle, final Entity bundle) {
    if (DnqUtils._instanceOf(copyBundle, "FieldBundle")) {
      Entity otherBundle = DnqUtils.cast(copyBundle, "FieldBundle");
      final Set<String> existingNames = SetSequence.fromSetWithValues(new HashSet<String>(), Sequence.fromIterable(AssociationSemantics.getToMany(bundle, "children")).select(new ISelector<Entity, String>() {
        public String select(Entity it) {
          return ((String) PrimitiveAssociationSemantics.get(it, "name", String.class, null)).toLowerCase();
        }
      }));
      int count = getHighestOrdinal(bundle);
      for (Entity value : Sequence.fromIterable(AssociationSemantics.getToMany(otherBundle, "children")).where(new IWhereFilter<Entity>() {
        public boolean accept(Entity it) {
          return !(SetSequence.fromSet(existingNames).contains(((String) PrimitiveAssociationSemantics.get(it, "name", String.class, null)).toLowerCase()));
        }
      })) {
        Entity copy = ((FieldImpl) DnqUtils.getPersistentClassInstance(value, "Field")).createCopy(bundle, value);
        // The copy's ordinal is overwritten after createCopy, placing each copy one past the
        // previous one.
        PrimitiveAssociationSemantics.set(copy, "ordinal", Integer.valueOf(++count), Integer.class);
      }
    }
  }

  public Iterable<Entity> getUsagesInProjectFields(Entity bundle) {
    return QueryOperations.query(null, "BundleProjectCustomField", new LinkEqual("bundle", bundle));
  }

  public Iterable<Entity> getDefaultsUsages(Entity bundle) {
    return QueryOperations.query(null, "BundleCustomFieldDefaults", new LinkEqual("bundle", bundle));
  }

  /**
   * Name clashes here use exact PropertyEqual matching, unlike the lowercase comparison in
   * copyValuesFrom. Every child of bundleCopy ends up in the target, whether or not it clashed.
   */
  public Entity mergeTo(Entity bundle, final Entity bundleCopy) {
    final Entity to = DnqUtils.cast(bundle, "FieldBundle");
    final Map<Entity, Entity> fieldsToMerge = MapSequence.fromMap(new HashMap<Entity, Entity>());
    for (Entity field : Sequence.fromIterable(AssociationSemantics.getToMany(bundleCopy, "children"))) {
      Entity fieldWithSameName = QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.getToMany(to, "children"), "Field", new PropertyEqual("name", (String) PrimitiveAssociationSemantics.get(field, "name", String.class, null))));
      if (!EntityOperations.equals(fieldWithSameName, null)) {
        // The field is still a child of bundleCopy at this point, so getUniqueNameForCild always
        // finds it under its current name and adds at least one prefix.
        PrimitiveAssociationSemantics.set(field, "name", ((FieldBundleImpl) DnqUtils.getPersistentClassInstance(bundleCopy, "FieldBundle")).getUniqueNameForCild((String) PrimitiveAssociationSemantics.get(field, "name", String.class, null), (String) PrimitiveAssociationSemantics.get(bundleCopy, "name", String.class, null), bundleCopy), String.class);
        // Key is the renamed incoming field; value is the target's field that keeps the original
        // name.
        MapSequence.fromMap(fieldsToMerge).put(field, fieldWithSameName);
      }
      // Reparenting happens after renaming, so the renamed field and the original briefly share
      // the target bundle.
      AggregationAssociationSemantics.setManyToOne(to, "children", "bundle", field);
    }

    // Handlers run while bundleCopy still exists, so they can read both bundles.
    ListSequence.fromList(((MergeFieldBundleHandlers) ServiceLocator.getBean("mergeFieldBundleHandlers")).getHandlers()).visitAll(new IVisitor<MergeFieldBundleHandler>() {
      public void visit(MergeFieldBundleHandler h) {
        h.handleFieldBundleMerge(bundleCopy, to);
      }
    });

    EntityOperations.remove(bundleCopy);

    // The flush persists the reparenting and the removal of bundleCopy before any field merge
    // starts.
    DnqUtils.getCurrentTransientSession().flush();

    // Each renamed field is merged into its same-named counterpart; both now share the "to"
    // bundle, which FieldImpl.merge requires.
    for (IMapping<Entity, Entity> pair : SetSequence.fromSet(MapSequence.fromMap(fieldsToMerge).mappingsSet())) {
      ((FieldImpl) DnqUtils.getPersistentClassInstance((Entity) pair.key(), "Field")).merge((Entity) pair.value(), (Entity) pair.key());
    }

    return to;
  }

  /**
   * Prepends derivedFrom and a dot until no child of the bundle has the name. Example: item "Bug",
   * derivedFrom "Old"; if "Bug" and "Old.Bug" both exist, the result is "Old.Old.Bug".
   */
  private String getUniqueNameForCild(String item, final String derivedFrom, final Entity bundle) {
    String result = item;
    while (!QueryOperations.isEmpty(QueryOperations.query(AssociationSemantics.getToMany(bundle, "children"), "Field", new PropertyEqual("name", result)))) {
      result = derivedFrom + '.' + result;
    }
    return result;
  }

  /**
   * Names of all children, with duplicates removed.
   */
  public Iterable<String> getValuePresentations(Entity bundle) {
    return Sequence.fromIterable(AssociationSemantics.getToMany(bundle, "children")).select(new ISelector<Entity, String>() {
      public String select(Entity it) {
        return (String) PrimitiveAssociationSemantics.get(it, "name", String.class, null);
      }
    }).distinct();
  }

  /**
   * roughCount is an estimate; only more than 100 switches to lazy loading, so exactly 100 returns
   * false.
   */
  public boolean isLazyLoadElementsForDraft(Entity bundle) {
    long rawCount = QueryOperations.roughCount(AssociationSemantics.getToMany(bundle, "children"));
    return rawCount > 100;
  }

  /**
   * Exact-name match among children of type "Field", cast unchecked to T.
   */
  public T findElementByName(String elementName, Entity bundle) {
    return (T) QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.getToMany(bundle, "children"), "Field", new PropertyEqual("name", elementName)));
  }

  public static Entity constructor(String name) {
    return ((FieldBundleImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(name, __ENTITY_TYPE__);
  }

  public static Entity constructor() {
    return ((FieldBundleImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }
}
