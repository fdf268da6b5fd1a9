/*
 * Stores OpenID provider endpoint URLs as OpenIdOpURL entities, each looked up by its url value.
 * getOrCreateOpURL goes through findOrCreate and a querying creator that narrows existing entities
 * by url and sets url on a new one. getOpURL only looks up and fails when nothing matches. run
 * registers the instance that the static constructor uses.
 */
package jetbrains.charisma.openid.persistence;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Set;

import jetbrains.exodus.entitystore.Entity;
import jetbrains.exodus.query.PropertyEqual;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.jetbrains.annotations.NotNull;

public class OpenIdOpURLImpl extends BasePersistentClassImpl {

  private static String __ENTITY_TYPE__ = "OpenIdOpURL";

  public OpenIdOpURLImpl() {
  }

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(final String url, final String _entityType_) {
    final Entity instance = super._constructor(_entityType_);
    PrimitiveAssociationSemantics.set(instance, "url", url, String.class);
    return instance;
  }

  private static Entity constructor(final String url) {
    return (Entity)((OpenIdOpURLImpl)DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(url, __ENTITY_TYPE__);
  }

  /**
   * Matches on url alone, so a second call with the same string yields the existing entity rather
   * than a new one.
   */
  public static Entity getOrCreateOpURL(final String URL) {

          return findOrCreate(URL, new String[]{"url"});
  }

  /**
   * Takes the first entity whose url equals the argument. getFirst yields null on an empty result,
   * which becomes an IllegalArgumentException carrying a localized message with the URL filled in.
   */
  public static Entity getOpURL(final String URL) {
  Iterable<Entity> opURLs = QueryOperations.query(null, "OpenIdOpURL", new PropertyEqual("url", URL));
  Entity foundURL = QueryOperations.getFirst(opURLs);
    if (EntityOperations.equals(foundURL, null))
      throw new IllegalArgumentException(((Localizer)ServiceLocator.getBean("localizer")).localizedMsg("OpenIdOpURL.No_OpUrl_for_endpoint_{URL}_found_in_database", new Object[]{URL}));
    return foundURL;
  }

  protected static QueryingEntityCreator getEntityCreator(final String entityType, final String url, final Set<String> queriedParams) {
    final QueryingEntityCreator parent = BasePersistentClassImpl.getEntityCreator(entityType, queriedParams);
    final String urlValue = url;
    return new QueryingEntityCreator(entityType) {

      public Iterable<Entity> query() {
        Iterable<Entity> result = parent.query();
        // Without "url" in queriedParams, the parent's result is returned unfiltered.
        if (queriedParams.contains("url")) {
          result = QueryOperations.query(result, "OpenIdOpURL", new PropertyEqual("url", urlValue));
        }
        return result;
      }

      // url is set from the captured value after the parent callback has run.
      public void created(@NotNull final Entity entity) {
        parent.created(entity);
        PrimitiveAssociationSemantics.set(entity, "url", urlValue, String.class);
      }

    };
  }

  public static Entity findOrCreate(final String url, final String[] queriedParams) {
    return getEntityCreator(__ENTITY_TYPE__, url, BasePersistentClassImpl.buildSet(queriedParams)).create();
  }

}
