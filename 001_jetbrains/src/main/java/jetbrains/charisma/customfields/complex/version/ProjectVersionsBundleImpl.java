/*
 * Implements the persistent class for bundles of project versions: creating a bundle by name,
 * finding or creating one by name, copying a bundle together with its versions, and adding new
 * versions at the end of the ordinal order. Bundle contents are filtered into unreleased and
 * released lists. Unreleased versions sort by ascending ordinal and released versions by
 * descending ordinal, and archived versions are left out of both, so the combined lists skip them.
 * Like the version class, the static constructor relies on the instance that run() registered
 * under the bundle type.
 */
package jetbrains.charisma.customfields.complex.version;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import jetbrains.charisma.customfields.complex.common.FieldBundleImpl;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.And;
import jetbrains.exodus.query.Or;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.exodus.query.SortByProperty;
import jetbrains.exodus.query.UnaryNot;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.jetbrains.annotations.NotNull;

import webr.framework.url.UrlUtil;

public class ProjectVersionsBundleImpl extends FieldBundleImpl<Entity> {
  private static String __ENTITY_TYPE__ = "ProjectVersionsBundle";

  @Override
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  @Override
  protected Entity _constructor(String name, String entityType) {
    // The parent builds the bare entity, and only then is the bundle name stored on it.
    Entity result = super._constructor(entityType);
    PrimitiveAssociationSemantics.set(result, "name", name, String.class);
    return result;
  }

  @Override
  public Map<String, Callable<String>> getPropertyDisplayNames() {
    return __PROPERTY_DISPLAY_NAMES__;
  }

  @Override
  public Iterable<Entity> getSorted(Entity _this) {
    // Returns every element of the bundle, archived ones included, sorted by ascending ordinal.
    return QueryOperations.query(getElements(_this), "ProjectVersion", new SortByProperty(null, "ordinal", true));
  }

  @Override
  public UrlUtil.Url getRestUrl(Entity _this) {
    // Builds a REST path of the form admin/customfield/versionBundle/<bundle name>, with no query
    // parameters.
    return UrlUtil.getRestPathUri(new String[]{
      "admin",
      "customfield",
      "versionBundle"
    }).addPathElements(new String[]{(String) PrimitiveAssociationSemantics.get(_this, "name", String.class, null)}).addQueryParameters(new QueryParameter[0]);
  }

  public Iterable<Entity> getUnreleasedVersionsNatural(Entity bundle) {
    Iterable<Entity> unreleaseds = getElements(bundle);
    // A version is kept only if it is neither archived nor released, so an archived version that
    // was never released is excluded as well.
    unreleaseds = QueryOperations.query(unreleaseds, "ProjectVersion", new UnaryNot(new Or(new PropertyEqual("archived", Boolean.TRUE), new PropertyEqual("released", Boolean.TRUE))));
    return QueryOperations.query(unreleaseds, "ProjectVersion", new SortByProperty(null, "ordinal", true));
  }

  public Iterable<Entity> getReleasedVersionsNatural(Entity bundle) {
    Iterable<Entity> releaseds = getElements(bundle);

    releaseds = QueryOperations.query(releaseds, "ProjectVersion", new And(new PropertyEqual("released", Boolean.TRUE), new UnaryNot(new PropertyEqual("archived", Boolean.TRUE))));
    // Keeps versions that are released and not archived, sorted by descending ordinal so the most
    // recently ordered release comes first.
    return QueryOperations.query(releaseds, "ProjectVersion", new SortByProperty(null, "ordinal", false));
  }

  public Iterable<Entity> getUnreleasedThenReleased(Entity _this) {
    // Archived versions appear in neither half, so the result can be shorter than getElements.
    return QueryOperations.concat(getUnreleasedVersionsNatural(_this), getReleasedVersionsNatural(_this));
  }

  public Iterable<Entity> getReleasedThenUnreleased(Entity _this) {
    return QueryOperations.concat(getReleasedVersionsNatural(_this), getUnreleasedVersionsNatural(_this));
  }

  @Override
  public Entity createCopy(String name, Entity bundle) {
    // The new bundle gets the given name, and each version of the source bundle is then copied
    // into it through the version class.
    Entity copyEntity = ProjectVersionsBundleImpl.constructor(name);

    for (Entity version : Sequence.fromIterable(getElements(bundle))) {
      ((ProjectVersionImpl) DnqUtils.getPersistentClassInstance(version, "ProjectVersion")).createCopy(copyEntity, version);
    }
    return copyEntity;
  }

  @Override
  public Iterable<Entity> getElements(Entity _this) {
    return super.getElements(_this);
  }

  @Override
  public Entity createElement(String name, Entity _this) {
    // The new version goes after all current ones: if the highest ordinal is 4, it gets 5.
    return ProjectVersionImpl.constructor(getHighestOrdinal(_this) + 1, name, _this);
  }

  @Override
  public String getEditor(Entity _this) {
    return "VersionsBundleContent";
  }

  @Override
  public String getBundleParameterName(Entity _this) {
    return BUNDLE_PARAMETER_NAME;
  }

  public static Entity constructor(String name) {
    return ((ProjectVersionsBundleImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(name, __ENTITY_TYPE__);
  }

  /**
   * Wraps the default creator. query() narrows the candidate bundles by name only when "name" is
   * one of the queried parameters, and created() always stores the name on a newly created bundle.
   */
  protected static BasePersistentClassImpl.QueryingEntityCreator getEntityCreator(final String entityType, final String name, Set<String> queriedParams) {
    final BasePersistentClassImpl.QueryingEntityCreator parent = BasePersistentClassImpl.getEntityCreator(entityType, queriedParams);
    final String bundleName = name;
    final Set<String> bundleQueriedParams = queriedParams;
    return new BasePersistentClassImpl.QueryingEntityCreator(entityType) {
      @Override
      public Iterable<Entity> query() {
        Iterable<Entity> bundles = parent.query();
        if (bundleQueriedParams.contains("name")) {
          bundles = QueryOperations.query(bundles, "ProjectVersionsBundle", new PropertyEqual("name", bundleName));
        }

        return bundles;
      }

      @Override
      public void created(@NotNull Entity bundle) {
        parent.created(bundle);
        PrimitiveAssociationSemantics.set(bundle, "name", bundleName, String.class);
      }
    };
  }

  public static Entity findOrCreate(String name, String[] params) {
    // Uses the wrapping creator, so the set built from params decides whether the name is used to
    // match an existing bundle.
    return getEntityCreator(__ENTITY_TYPE__, name, BasePersistentClassImpl.buildSet(params)).create();
  }

  /**
   * Each display name is a Callable that looks up the localizer bean and message each time it is
   * called, not once when the class loads.
   */
  private static Map<String, Callable<String>> __PROPERTY_DISPLAY_NAMES__ = MapSequence.fromMap(new HashMap<String, Callable<String>>());
  static {
    MapSequence.fromMap(__PROPERTY_DISPLAY_NAMES__).put("name", new Callable<String>() {
      public String call() throws Exception {
        return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("Bundle.name_property");
      }
    });
  }

  /**
   * The parameter name returned by getBundleParameterName; it matches the last fixed path element
   * of the REST URL.
   */
  public static final String BUNDLE_PARAMETER_NAME = "versionBundle";
}
