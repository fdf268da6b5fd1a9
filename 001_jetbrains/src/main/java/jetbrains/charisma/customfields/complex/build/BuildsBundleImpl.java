/*
 * Persistent class for the "BuildsBundle" entity type, which is a named bundle whose children are
 * "Build" entities with an ordinal. Once run() registers an instance under the type name, the
 * static constructor looks it up to make bundles by name. Element creation numbers each new build
 * one above the bundle's highest ordinal. The class also supplies the bundle's REST path, the name
 * of its editor template and a copy that carries copied builds.
 */
package jetbrains.charisma.customfields.complex.build;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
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

public class BuildsBundleImpl extends FieldBundleImpl<Entity> {

  private static final String __ENTITY_TYPE__ = "BuildsBundle";
  public static final String BUNDLE_PARAMETER_NAME = "buildBundle";
  /**
   * Display names are held as Callables, so the localized text is fetched from the "localizer"
   * bean each time it is asked for, not when the class loads.
   */
  private static Map<String, Callable<String>> __PROPERTY_DISPLAY_NAMES__ = MapSequence.fromMap(new HashMap<String, Callable<String>>());

  static {
    MapSequence.fromMap(__PROPERTY_DISPLAY_NAMES__).put("name", new Callable<String>() {
      public String call() {
        Localizer localizer = (Localizer)ServiceLocator.getBean("localizer");

        return localizer.localizedMsg("Bundle.name_property", new Object[]{});
      }
    });
  }

  @Override
  public void run() {
    // This must run before constructor(name) is used, because that method relies on the instance
    // registered here.
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  @Override
  protected Entity _constructor(String __name__, String _entityType_) {
    Entity __instance__ = super._constructor(_entityType_);
    PrimitiveAssociationSemantics.set(__instance__, "name", __name__, String.class);
    return __instance__;
  }

  @Override
  public Map<String, Callable<String>> getPropertyDisplayNames() {
    return __PROPERTY_DISPLAY_NAMES__;
  }

  @Override
  public Iterable<Entity> getSorted(Entity persistent) {
    Iterable<Entity> elements = getElements(persistent);
    // The bundle's builds are ordered by their "ordinal" property.
    return QueryOperations.query(elements, "Build", new SortByProperty(null, "ordinal", true));
  }

  @Override
  public UrlUtil.Url getRestUrl(Entity persistent) {
    // The result is the path admin/customfield/buildBundle/<bundle name> with no query parameters.
    // For a bundle named "Builds", the last path element is "Builds".
    return UrlUtil.getRestPathUri(new String[]{"admin", "customfield", BUNDLE_PARAMETER_NAME}).addPathElements(new String[]{(String)PrimitiveAssociationSemantics.get(persistent, "name", String.class, null)}).addQueryParameters(new QueryParameter[]{});
  }

  @Override
  public Entity createCopy(String newName, Entity bundle) {
    Entity bundleCopy = constructor(newName);
    // Each build is copied against the new bundle and attached to it through the
    // "children"/"bundle" aggregation, so the copy holds its own child entities.
    for (Entity elementOfBundle : Sequence.fromIterable(this.getElements(bundle))) {
      Entity elementCopy = ((BuildImpl)DnqUtils.getPersistentClassInstance(elementOfBundle, "Build")).createCopy(bundleCopy, elementOfBundle);
      AggregationAssociationSemantics.createOneToMany(bundleCopy, "children", "bundle", elementCopy);
    }
    return bundleCopy;
  }

  @Override
  public Iterable<Entity> getElements(Entity bundle) {
    return super.getElements(bundle);
  }

  @Override
  public Entity createElement(String target, Entity bundle) {
    // The new build's ordinal is one above the highest in the bundle. For example, if the highest
    // is 4, the new build gets 5.
    return BuildImpl.constructor(this.getHighestOrdinal(bundle) + 1, target, bundle);
  }

  public Entity findOrCreateElement(String target, Entity bundle) {
    // An existing build is matched on the "name" and "bundle" attributes. The computed ordinal
    // matters only when a new build has to be made.
    return BuildImpl.findOrCreate(this.getHighestOrdinal(bundle) + 1, target, bundle, new String[]{"name", "bundle"});
  }

  @Override
  public String getEditor(Entity bundle) {
    // Names the BuildsBundleContent template, which the controller of the same name serves, as the
    // editor for a bundle.
    return "BuildsBundleContent";
  }

  public String getBundleParameterName(Entity bundle) {
    return BUNDLE_PARAMETER_NAME;
  }

  public static Entity constructor(String name) {
    // This relies on the instance registered by run().
    return ((BuildsBundleImpl)DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(name, __ENTITY_TYPE__);
  }

  protected static BasePersistentClassImpl.QueryingEntityCreator getEntityCreator(final String _entityType_, final String __name__, final Set<String> __queried_attrs__) {
    final BasePersistentClassImpl.QueryingEntityCreator parent = BasePersistentClassImpl.getEntityCreator(_entityType_, __queried_attrs__);
    return new BasePersistentClassImpl.QueryingEntityCreator(_entityType_) {
      @Override
      public Iterable<Entity> query() {
        Iterable<Entity> __instances__ = parent.query();
        // The name filter applies only when "name" is among the queried attributes. Otherwise the
        // parent's query results pass through unchanged.
        if (__queried_attrs__.contains("name")) {
          __instances__ = QueryOperations.query(__instances__, "BuildsBundle", new PropertyEqual("name", __name__));
        }
        return __instances__;
      }

      @Override
      public void created(@NotNull Entity entity) {
        parent.created(entity);
        // The parent creator acts first, and then the name is set on the newly created entity.
        PrimitiveAssociationSemantics.set(entity, "name", __name__, String.class);
      }
    };
  }

  public static Entity findOrCreate(String __name__, String[] queriedParams) {
    // queriedParams picks which attributes are matched against existing bundles. With "name" among
    // them, candidates are narrowed to bundles of that name.
    return BuildsBundleImpl.getEntityCreator(__ENTITY_TYPE__, __name__, buildSet(queriedParams)).create();
  }
}
