/*
 * Persistent-class logic for EnumFieldsBundle entities. run() registers the instance, and the
 * static constructor fetches it to create a bundle with a name. The class orders the bundle's
 * values by ordinal, gives the bundle's REST URL, and copies a bundle together with all its
 * values. It appends new values after the highest ordinal and offers a find-or-create path whose
 * query can match by name.
 */
package jetbrains.charisma.customfields.complex.enumeration;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import jetbrains.charisma.customfields.complex.common.FieldBundleImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.jetbrains.annotations.NotNull;

import webr.framework.url.UrlUtil;

public class EnumFieldsBundleImpl extends FieldBundleImpl<Entity> {
  public static final String BUNDLE_PARAMETER_NAME = "enum";
  private static String __ENTITY_TYPE__ = "EnumFieldsBundle";
  /**
   * Display names for properties. The single "name" entry resolves its localized message each time
   * it is called, not when the class loads.
   */
  private static Map<String, Callable<String>> __PROPERTY_DISPLAY_NAMES__ = MapSequence.fromMap(new HashMap<String, Callable<String>>());

  static {
    MapSequence.fromMap(__PROPERTY_DISPLAY_NAMES__).put("name", new Callable<String>() {
      public String call() {
        return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Bundle.name_property", new Object[0]);
      }
    });
  }

  public EnumFieldsBundleImpl() {
  }

  @Override
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  @Override
  protected Entity _constructor(String name, String _entityType_) {
    // The base entity is created first, and only then is the name stored on it.
    Entity entity = super._constructor(_entityType_);
    PrimitiveAssociationSemantics.set(entity, "name", name, String.class);
    return entity;
  }

  @Override
  public Map<String, Callable<String>> getPropertyDisplayNames() {
    return __PROPERTY_DISPLAY_NAMES__;
  }

  @Override
  public Iterable<Entity> getSorted(Entity entity) {
    // The bundle's values sorted by ascending ordinal.
    return QueryOperations.query(getElements(entity), "EnumField", new SortByProperty(null, "ordinal", true));
  }

  @Override
  public UrlUtil.Url getRestUrl(Entity entity) {
    // The same /admin/customfield/bundle/<name> path that the admin REST resource serves.
    return UrlUtil.getRestPathUri(new String[]{"admin", "customfield", "bundle"}).addPathElements(new String[]{(String) PrimitiveAssociationSemantics.get(entity, "name", String.class, null)}).addQueryParameters(new QueryParameter[0]);
  }

  @Override
  public String getEditor(Entity entity) {
    return "EnumContent";
  }

  @Override
  public Entity createCopy(String name, Entity entity) {
    // The copy starts empty under the new name. Each value of the source bundle is then copied
    // into it through EnumFieldImpl.createCopy.
    Entity bundleCopy = constructor(name);
    for (Entity child : Sequence.fromIterable(getElements(entity))) {
      ((EnumFieldImpl) DnqUtils.getPersistentClassInstance(child, "EnumField")).createCopy(bundleCopy, child);
    }
    return bundleCopy;
  }

  @Override
  public Iterable<Entity> getElements(Entity entity) {
    return super.getElements(entity);
  }

  @Override
  public Entity createElement(String name, Entity entity) {
    // The new value gets one more than the bundle's highest ordinal, so it sorts last: a highest
    // ordinal of 5 gives the new value 6.
    return EnumFieldImpl.constructor(getHighestOrdinal(entity) + 1, name, entity);
  }

  @Override
  public String getBundleParameterName(Entity entity) {
    return BUNDLE_PARAMETER_NAME;
  }

  public static Entity constructor(String name) {
    return ((EnumFieldsBundleImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(name, __ENTITY_TYPE__);
  }

  protected static BasePersistentClassImpl.QueryingEntityCreator getEntityCreator(String entityType, final String name, final Set<String> queriedParams) {
    // Wraps the base creator for this entity type. The wrapper adds matching and initialization by
    // name.
    final BasePersistentClassImpl.QueryingEntityCreator parent = BasePersistentClassImpl.getEntityCreator(entityType, queriedParams);
    final String __var__name = name;
    return new BasePersistentClassImpl.QueryingEntityCreator(entityType) {
      @Override
      public Iterable<Entity> query() {
        Iterable<Entity> result = parent.query();
        // Results are narrowed by name only when "name" is among the queried parameters. Otherwise
        // the parent query is returned unchanged.
        if (queriedParams.contains("name")) {
          result = QueryOperations.query(result, "EnumFieldsBundle", new PropertyEqual("name", __var__name));
        }
        return result;
      }

      @Override
      public void created(@NotNull Entity entity) {
        // The parent hook runs before the name is set, so base initialization comes first.
        parent.created(entity);
        PrimitiveAssociationSemantics.set(entity, "name", __var__name, String.class);
      }
    };
  }

  public static Entity findOrCreate(final String name, String[] queriedParams) {
    // Builds the parameter set from the given names and runs create() on the name-aware creator.
    return getEntityCreator(__ENTITY_TYPE__, name, BasePersistentClassImpl.buildSet(queriedParams)).create();
  }
}
